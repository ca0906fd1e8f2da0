/*
 * Builds one capsule TextView per mood stamp into two rows of three and styles them from
 * MoodStampStore. Each tap toggles its stamp, reads today's stamp back, repaints both rows and
 * calls onToggle, so the highlight always follows the store and not the clicked view. At most one
 * capsule is highlighted, or none when today() returns null.
 */
package com.dalnoren.hulitong.ui.main

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.MoodStampStore

/** 心情印章：心情词做成胶囊按钮，点一下即切换今天的心情（[MoodStampStore]）。 */
object MoodCapsuleBinder {

    fun bind(root: View, onToggle: () -> Unit = {}) {
        val row1 = root.findViewById<LinearLayout>(R.id.mood_capsule_row_1)
        val row2 = root.findViewById<LinearLayout>(R.id.mood_capsule_row_2)
        // Clearing the rows first lets bind run again on the same root without duplicating
        // capsules.
        row1.removeAllViews()
        row2.removeAllViews()

        val stamps = MoodStampStore.Stamp.values().toList()
        val ctx = root.context
        val density = ctx.resources.displayMetrics.density
        // Converts dp to px; at density 2.0 the padding is 24 px across and 16 px down.
        val hPad = (12 * density).toInt()
        val vPad = (8 * density).toInt()

        stamps.forEachIndexed { i, stamp ->
            val row = if (i < 3) row1 else row2
            val tv = TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    // Zero width with weight 1 splits each row evenly. Every capsule except the
                    // first in its row gets a start gap equal to the vertical padding.
                    if (i % 3 != 0) marginStart = vPad
                }
                gravity = Gravity.CENTER
                textSize = 14f
                setPadding(hPad, vPad, hPad, vPad)
                text = ctx.getString(stamp.wordRes)
                setOnClickListener {
                    MoodStampStore.toggle(stamp)
                    refreshSelection(row1, row2)
                    onToggle()
                    // The toast appears only when the tap set a stamp, not when it cleared one.
                    if (MoodStampStore.today() == stamp) {
                        Toast.makeText(ctx, R.string.mood_saved_toast, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            row.addView(tv)
        }
        refreshSelection(row1, row2)
    }

    /** 高亮今日点的那个心情，其余保持默认描边样式。 */
    private fun refreshSelection(row1: LinearLayout, row2: LinearLayout) {
        val selected = MoodStampStore.today()
        val stamps = MoodStampStore.Stamp.values().toList()
        styleRow(stamps, selected, row1, 0)
        // Offset 3 matches the split in bind: child i of row2 is stamp 3 + i.
        styleRow(stamps, selected, row2, 3)
    }

    private fun styleRow(stamps: List<MoodStampStore.Stamp>, selected: MoodStampStore.Stamp?,
                         row: LinearLayout, offset: Int) {
        for (i in 0 until row.childCount) {
            // A child with no matching stamp is left unstyled.
            val stamp = stamps.getOrNull(offset + i) ?: continue
            styleCapsule(row.getChildAt(i) as TextView, stamp == selected)
        }
    }

    private fun styleCapsule(tv: TextView, picked: Boolean) {
        val ctx = tv.context
        if (picked) {
            tv.setBackgroundResource(R.drawable.bg_chip_filter_selected)
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.white))
        } else {
            tv.setBackgroundResource(R.drawable.bg_chip_outline)
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.text_dark))
        }
    }
}
