/*
 * Builds its icon and label in code inside a vertically centred LinearLayout. Both children are
 * tinted from one colour state list. Because a ViewGroup passes its selected state down to its
 * children, setting isSelected on the tab recolours icon and text together. bind only swaps the
 * content and can be called again.
 */
package com.dalnoren.hulitong.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R

/** 底部导航的一个标签：图标 + 文字，选中态（isSelected）由颜色选择器显示。 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val label = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        // One state list drives both the icon tint and the text colour, so they never disagree
        // about the selected state.
        val colors = ContextCompat.getColorStateList(context, R.color.nav_tab_tint)
        // 24 dp in pixels, for example 48 px at density 2.
        val size = (24 * resources.displayMetrics.density).toInt()
        icon.imageTintList = colors
        label.setTextColor(colors)
        label.textSize = 12f
        addView(icon, LayoutParams(size, size))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(@DrawableRes iconRes: Int, label: String) {
        icon.setImageResource(iconRes)
        // this.label is needed because the parameter shadows the field.
        this.label.text = label
    }
}
