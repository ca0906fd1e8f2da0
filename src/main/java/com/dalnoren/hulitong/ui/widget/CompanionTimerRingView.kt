/*
 * Extends the progress ring with centred text. setCountdown shows one large number over an empty
 * arc. setElapsed shows mm:ss and sets the arc to the share of the target time. setPausedState
 * only swaps the arc colour. onDraw lets the base class draw the ring, then draws the text on top.
 */
package com.dalnoren.hulitong.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R

/** 陪伴计时环：倒数 3/2/1，随后显示 mm:ss 与目标时长的占比；暂停时弧变灰。 */
class CompanionTimerRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : RingProgressView(context, attrs) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.text_primary)
        isFakeBoldText = true
    }
    /**
     * This captures the base arc colour at construction, so leaving the paused state restores
     * exactly that colour.
     */
    private val runningColor = arcPaint.color
    private val pausedColor = ContextCompat.getColor(context, R.color.text_secondary)
    private var text = ""
    private var countdown = false

    fun setCountdown(n: Int) {
        countdown = true
        text = n.toString()
        // setProgress also invalidates, which is what redraws the new text.
        setProgress(0f)
    }

    fun setElapsed(elapsedSec: Int, targetMin: Int) {
        countdown = false
        // For example, 125 s is shown as "02:05".
        text = "%02d:%02d".format(elapsedSec / 60, elapsedSec % 60)
        // For example, 300 s against a 10-minute target gives 50%. Going past the target is capped
        // at 100 by setProgress, and a target of 0 or less shows an empty arc.
        setProgress(if (targetMin > 0) elapsedSec * 100f / (targetMin * 60) else 0f)
    }

    fun setPausedState(paused: Boolean) {
        arcPaint.color = if (paused) pausedColor else runningColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height)
        // Text size follows the smaller side: 40% for the countdown digit and 22% for the longer
        // mm:ss.
        textPaint.textSize = size * if (countdown) 0.4f else 0.22f
        // Subtracting the average of ascent and descent centres the glyphs vertically on the
        // view's middle rather than on the baseline.
        canvas.drawText(text, width / 2f, height / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }
}
