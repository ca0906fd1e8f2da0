/*
 * Draws every series on one shared vertical scale, taken from the smallest and largest non-null
 * value across all series. Each series spreads its own points evenly across the full width, so
 * series of different lengths are each stretched edge to edge. setSeries replaces the list and
 * requests a redraw. onDraw reuses one line paint and one dot paint, changing their colour and
 * dash per series.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** 小折线图：每个序列一条线，null 处断开；dashed 序列画成虚线（如 7.0 参考线）。 */
class SparkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * values are indexed by position. A null marks a gap rather than a zero, and label is not used
     * when drawing.
     */
    data class Series(val values: List<Float?>, val label: String, val color: Int, val dashed: Boolean = false)

    private var series: List<Series> = emptyList()
    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dash = DashPathEffect(floatArrayOf(6 * density, 4 * density), 0f)

    fun setSeries(series: List<Series>) {
        this.series = series
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Pooling all series into one range keeps a dashed reference line aligned with the data it
        // is compared to.
        val all = series.flatMap { it.values }.filterNotNull()
        if (all.isEmpty()) return
        val min = all.min()
        val max = all.max()
        // When all values are equal, for example all 5.0, the span becomes 1 to avoid dividing by
        // zero, and every point sits on the bottom edge.
        val span = if (max > min) max - min else 1f
        val pad = 6 * density
        val h = height - 2 * pad
        // The minimum maps to the bottom at pad + h and the maximum to the top at pad. For
        // example, with min 6, max 8, pad 6 and h 100, a value of 7 lands at y = 56.
        fun y(v: Float) = pad + h - (v - min) / span * h
        for (s in series) {
            // A series with a single value gets stepX 0, so its only point is placed at x = pad.
            val stepX = if (s.values.size > 1) (width - 2 * pad) / (s.values.size - 1) else 0f
            linePaint.color = s.color
            linePaint.pathEffect = if (s.dashed) dash else null
            dotPaint.color = s.color
            val path = Path()
            var open = false
            s.values.forEachIndexed { i, v ->
                if (v == null) {
                    // Clearing open makes the next non-null value start a new subpath with moveTo,
                    // which leaves a visible gap.
                    open = false
                    return@forEachIndexed
                }
                val x = pad + i * stepX
                if (open) path.lineTo(x, y(v)) else path.moveTo(x, y(v))
                open = true
                // Dots are drawn only for solid series, so a dashed reference line shows no
                // markers.
                if (!s.dashed) canvas.drawCircle(x, y(v), 2.5f * density, dotPaint)
            }
            canvas.drawPath(path, linePaint)
        }
    }
}
