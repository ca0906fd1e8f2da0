/*
 * Inflates the promo card layout, fills its image, title and subtitle from resource ids, and
 * places it as the first child of the container.
 */
package com.dalnoren.hulitong.ui.widget

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dalnoren.hulitong.R

/** 标签页顶部的推广卡片：插图 + 标题 + 副标题，插在容器最前。 */
object TabPromoCard {

    fun attach(container: ViewGroup, @DrawableRes image: Int, @StringRes title: Int, @StringRes subtitle: Int) {
        // container supplies layout params only. The card is added explicitly below so its
        // position can be chosen.
        val card = LayoutInflater.from(container.context).inflate(R.layout.view_tab_promo_card, container, false)
        card.findViewById<ImageView>(R.id.promo_image).setImageResource(image)
        card.findViewById<TextView>(R.id.promo_title).setText(title)
        card.findViewById<TextView>(R.id.promo_subtitle).setText(subtitle)
        // Index 0 puts the card above the container's existing children. Each call adds another
        // card.
        container.addView(card, 0)
    }
}
