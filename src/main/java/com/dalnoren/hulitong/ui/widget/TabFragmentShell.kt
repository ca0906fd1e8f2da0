/*
 * inflateWrapped inflates a tab's layout and puts it inside a background frame. attachPromo then
 * inserts a promo card into the ViewGroup with id tab_shell_content found under the given root.
 * The root must therefore already contain that view.
 */
package com.dalnoren.hulitong.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.dalnoren.hulitong.R

/** 标签页外壳：填充布局并包上背景，再把推广卡片放进 tab_shell_content。 */
object TabFragmentShell {

    /**
     * Inflating with attachToRoot false uses container only for layout params. The wrapping frame
     * is returned for the caller to attach.
     */
    fun inflateWrapped(inflater: LayoutInflater, container: ViewGroup?, @LayoutRes layout: Int, @DrawableRes bg: Int): View =
        TabPageBackground.wrap(inflater.inflate(layout, container, false), bg)

    fun attachPromo(root: View, @DrawableRes image: Int, @StringRes title: Int, @StringRes subtitle: Int) {
        TabPromoCard.attach(root.findViewById(R.id.tab_shell_content), image, title, subtitle)
    }
}
