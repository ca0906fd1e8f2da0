/*
 * Open base ring. setProgress clamps the percent and requests a redraw. onDraw fits a square as
 * large as the smaller side, centres it, draws the full track, then draws the arc clockwise from
 * twelve o'clock. Subclasses reuse the stroke width, both paints and the current percent.
 */
package com.dalnoren.hulitong.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R

/** 圆环进度：底环 + 按百分比（0–100）画出的弧。 */
open class RingProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * 8 dp shared by the track and the arc, so the arc exactly covers the track.
     */
    protected val stroke = 8 * resources.displayMetrics.density
    protected val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = ContextCompat.getColor(context, R.color.divider)
    }
    protected val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.colorPrimary)
    }
    private val oval = RectF()
    protected var percent = 0f

    fun setProgress(percent: Float) {
        // For example, 150 becomes 100 and -5 becomes 0, so the arc never sweeps past a full
        // circle or backwards.
        this.percent = percent.coerceIn(0f, 100f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height).toFloat()
        // Insetting by half the stroke keeps the stroke, which is centred on the oval's edge,
        // inside the square.
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2)
        // This centres the square in the view. For example, a 200x100 view gives size 100 and
        // shifts the oval 50 px to the right.
        oval.offset((width - size) / 2, (height - size) / 2)
        canvas.drawOval(oval, trackPaint)
        // The arc starts at -90°, the top, and sweeps 360 × percent / 100, so 25% draws a quarter
        // circle.
        canvas.drawArc(oval, -90f, 360f * percent / 100f, false, arcPaint)
    }
}
