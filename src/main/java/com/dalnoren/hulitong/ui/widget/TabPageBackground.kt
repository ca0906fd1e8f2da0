/*
 * Returns a new FrameLayout holding a full-size background view with the given drawable, and the
 * content on top of it.
 */
package com.dalnoren.hulitong.ui.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DrawableRes

/** 标签页背景：FrameLayout，第 0 个子 View 是背景，第 1 个是页面内容。 */
object TabPageBackground {

    fun wrap(content: View, @DrawableRes bg: Int): View {
        val frame = FrameLayout(content.context)
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        // It is added first because FrameLayout draws later children over earlier ones, so the
        // background stays behind the content.
        frame.addView(View(content.context).apply { setBackgroundResource(bg) }, match, match)
        frame.addView(content, match, match)
        return frame
    }
}
