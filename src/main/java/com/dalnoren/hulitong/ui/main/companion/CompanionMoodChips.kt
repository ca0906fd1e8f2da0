/*
 * Builds a row of fixed mood label chips inside a host layout, highlighting the label equal to the
 * selected string. Each bind() clears the host and rebuilds every chip, and a tap only reports the
 * label through onPick, so the caller must call bind() again with the new selection to move the
 * highlight.
 */
package com.dalnoren.hulitong.ui.main.companion

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R

object CompanionMoodChips {
    val labels = listOf("一般", "开心", "疲惫", "焦虑")

    fun bind(
        context: Context,
        host: LinearLayout,
        selected: String,
        onPick: (String) -> Unit
    ) {
        host.removeAllViews()
        val density = context.resources.displayMetrics.density
        labels.forEach { label ->
            val active = label == selected
            val chip = TextView(context).apply {
                text = label
                textSize = 14f
                // Padding of 16 by 10 density-independent pixels, converted from dp with the
                // screen density.
                setPadding((16 * density).toInt(), (10 * density).toInt(), (16 * density).toInt(), (10 * density).toInt())
                setBackgroundResource(
                    if (active) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_unselected
                )
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (active) R.color.white else R.color.text_dark
                    )
                )
                setOnClickListener { onPick(label) }
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (8 * density).toInt() }
            host.addView(chip, lp)
        }
    }
}
