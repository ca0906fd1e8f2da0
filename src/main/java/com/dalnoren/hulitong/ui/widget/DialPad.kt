/*
 * Clears the grid, then fills it with twelve TextView keys in three columns. Each visible key
 * passes its own text to onKey, so backspace arrives as the string in KEYS. Because the grid is
 * cleared first, calling bind again replaces the keys instead of adding more.
 */
package com.dalnoren.hulitong.ui.widget

import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R

/** 数字键盘：1–9、小数点（允许时）、0、退格，点按回调所按的键。 */
object DialPad {

    /**
     * This order gives the rows 1-2-3, 4-5-6, 7-8-9, then dot, 0 and backspace.
     */
    private val KEYS = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", "\u232b")

    fun bind(grid: GridLayout, allowDot: Boolean, onKey: (String) -> Unit) {
        grid.removeAllViews()
        grid.columnCount = 3
        val height = (56 * grid.resources.displayMetrics.density).toInt()
        for (key in KEYS) {
            val cell = TextView(grid.context).apply {
                text = key
                textSize = 22f
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                setBackgroundResource(R.drawable.bg_dial_key)
                // Without the dot its cell stays empty, so 0 and ⌫ keep their places.
                if (key == "." && !allowDot) visibility = View.INVISIBLE else setOnClickListener { onKey(key) }
            }
            // Width 0 with a column weight of 1 splits the grid width equally among the three
            // columns. Every row has the same fixed height of 56 dp.
            grid.addView(cell, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply { width = 0; this.height = height })
        }
    }
}
