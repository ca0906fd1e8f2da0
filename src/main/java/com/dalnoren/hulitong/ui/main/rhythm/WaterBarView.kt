/*
 * setData stores parallel lists of values and labels, the index to highlight and the target, then
 * redraws. onDraw divides the width into one equal slot per value. Each bar is half a slot wide
 * and centred in its slot. Bar heights are scaled against the larger of the target, the biggest
 * value and 1. Labels go in a 16 dp strip under the bars, and a dashed target line crosses the
 * whole width.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R

/** 饮水柱状图：每天一根柱，对照目标线；今天的柱子高亮（todayIndex 为 -1 时不标）。 */
class WaterBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var values: List<Int> = emptyList()
    private var labels: List<String> = emptyList()
    /**
     * -1 matches no index, so no bar gets the highlight colour until setData supplies one.
     */
    private var todayIndex = -1
    private var target = 0
    private val density = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = ContextCompat.getColor(context, R.color.colorAccent)
        pathEffect = DashPathEffect(floatArrayOf(4 * density, 4 * density), 0f)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 10 * density
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }
    private val barColor = ContextCompat.getColor(context, R.color.dot_inactive)
    private val todayColor = ContextCompat.getColor(context, R.color.colorPrimary)

    fun setData(values: List<Int>, labels: List<String>, todayIndex: Int, target: Int) {
        this.values = values
        this.labels = labels
        this.todayIndex = todayIndex
        this.target = target
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (values.isEmpty()) return
        val labelH = 16 * density
        val chartH = height - labelH
        // Including the target keeps the target line inside the chart, and the floor of 1 avoids
        // dividing by zero when data and target are all zero. For example, with target 2000 and
        // largest value 2500, top is 2500 and the target line sits 80% of the way up.
        val top = maxOf(target, values.max(), 1).toFloat()
        // For example, a width of 700 px with 7 values gives slots of 100 px, so each bar spans
        // from cx - 25 to cx + 25.
        val slot = width.toFloat() / values.size
        values.forEachIndexed { i, v ->
            val cx = slot * i + slot / 2
            barPaint.color = if (i == todayIndex) todayColor else barColor
            // v is an Int divided by the Float top, so this is float division. The bar rises from
            // the chart bottom by v / top of the chart height.
            canvas.drawRect(cx - slot / 4, chartH - v / top * chartH, cx + slot / 4, chartH, barPaint)
            // getOrNull lets a labels list shorter than values leave the extra bars unlabeled
            // instead of throwing.
            labels.getOrNull(i)?.let { canvas.drawText(it, cx, height - 4 * density, labelPaint) }
        }
        // The target uses the same scale as the bars, so a bar that meets the target just touches
        // the dashed line.
        val ty = chartH - target / top * chartH
        canvas.drawLine(0f, ty, width.toFloat(), ty, targetPaint)
    }
}
