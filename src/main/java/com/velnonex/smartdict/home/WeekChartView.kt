/*
 * Custom view that draws one week of study counts as a bar chart: a y axis with five labelled
 * gridlines, one gradient bar per Day, a dashed goal mark across each bar, the count above it and
 * the day label below. setData stores the days, derives maxScale and invalidates, and onDraw reads
 * both. The paints are created once and reused, and onDraw changes the shader, colour and typeface
 * on some of them for each bar.
 */
package com.velnonex.smartdict.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat
import com.velnonex.smartdict.R

/**
 * Bar chart visualization for weekly study data.
 */
class WeekChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * One bar: value sets its height and the number above it, goal sets the dashed mark and the
     * colour, and isToday highlights the label.
     */
    data class Day(val label: String, val value: Int, val goal: Int, val isToday: Boolean = false)

    private val days = mutableListOf<Day>()
    /**
     * Top of the y axis. setData keeps it a multiple of 10 and at least 10, and the starting 40 is
     * never drawn because onDraw returns early while days is empty.
     */
    private var maxScale = 40

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 9f * resources.displayMetrics.scaledDensity
        color = 0xFF94A3B8.toInt()
        textAlign = Paint.Align.RIGHT
    }
    private val dayLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 9f * resources.displayMetrics.scaledDensity
        color = 0xFF94A3B8.toInt()
        textAlign = Paint.Align.CENTER
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 8f * resources.displayMetrics.scaledDensity
        color = ContextCompat.getColor(context, R.color.primary)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF1F5F9.toInt()
        strokeWidth = dpToPx(0.5f)
        style = Paint.Style.STROKE
    }
    private val goalLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCBD5E1.toInt()
        strokeWidth = dpToPx(1f)
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(dpToPx(4f), dpToPx(3f)), 0f)
    }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val rectF = RectF()

    /**
     * The entries are copied into the view's own list, so later changes to the caller's list do
     * not reach the chart until setData is called again.
     */
    fun setData(days: List<Day>) {
        this.days.clear()
        this.days.addAll(days)
        val maxVal = days.maxOfOrNull { it.value } ?: 0
        // The highest goal of the week feeds the scale, so every goal line fits. An empty list
        // falls back to 30.
        val maxGoal = days.maxOfOrNull { it.goal } ?: 30
        // This rounds up to the next multiple of 10: a top value of 42 with a top goal of 35 gives
        // (42+9)/10*10 = 50, and exactly 40 stays 40. The 1 keeps an all-zero week above zero.
        maxScale = ((maxOf(maxGoal, maxVal, 1) + 9) / 10) * 10
        maxScale = maxOf(maxScale, 10)
        invalidate()
    }

    /**
     * Sizes are scaled by density, while text sizes use scaledDensity so the labels follow the
     * user's font scale.
     */
    fun dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        if (days.isEmpty()) return
        val w = width.toFloat()
        val h = height.toFloat()
        val paddingLeft = dpToPx(28f)
        val paddingRight = dpToPx(8f)
        val paddingTop = dpToPx(12f)
        val paddingBottom = dpToPx(20f)
        val chartLeft = paddingLeft + dpToPx(4f)
        val chartRight = w - paddingRight
        val chartTop = paddingTop
        val chartBottom = h - paddingBottom
        val chartH = chartBottom - chartTop

        // Y-axis labels + grid
        val steps = 4
        for (i in 0..steps) {
            // Labels run from top to bottom and use integer division, so a maxScale of 50 gives
            // 50, 37, 25, 12 and 0.
            val value = (steps - i) * maxScale / steps
            val y = chartTop + chartH * i.toFloat() / steps
            // The labels are right-aligned 4dp left of paddingLeft, and the baseline is lowered by
            // 3 scaled pixels so each label sits roughly centred on its gridline.
            canvas.drawText(
                value.toString(),
                paddingLeft - dpToPx(4f),
                y + 3f * resources.displayMetrics.scaledDensity,
                labelPaint
            )
            canvas.drawLine(chartLeft, y, chartRight, y, gridPaint)
        }

        // Bars
        val barW = (chartRight - paddingLeft - dpToPx(16f)) / days.size
        // The bar fills 55% of its slot and is centred on cx, which leaves equal gaps on both
        // sides.
        val barInner = barW * 0.55f
        val barGap = dpToPx(8f)

        days.forEachIndexed { i, day ->
            val cx = paddingLeft + barGap + barW * (i + 0.5f)
            val barLeft = cx - barInner / 2
            val barRight = cx + barInner / 2

            // Goal line
            if (day.goal in 1..maxScale) {
                // Reached only for goals in 1..maxScale; the scale covers the week's highest goal.
                val goalFrac = day.goal.toFloat() / maxScale
                val goalY = chartBottom - goalFrac * chartH
                canvas.drawLine(barLeft, goalY, barRight, goalY, goalLinePaint)
            }

            // Determine if goal was not met
            val valueFrac = (day.value.toFloat() / maxScale).coerceIn(0f, 1f)
            val barH = valueFrac * chartH
            val barTop = chartBottom - barH
            // A day counts as met when the value reaches the goal, or when the value is zero or
            // less. Value 12 with goal 20 is drawn amber, while value 0 with goal 20 keeps the
            // primary gradient.
            val metGoal = day.value <= 0 || day.value >= day.goal

            // Bar gradient
            val (gradStart, gradEnd) = if (!metGoal) {
                0xFFF59E0B.toInt() to 0xFFFBBF24.toInt()
            } else {
                0xFF4F6AF0.toInt() to 0xFFA78BFA.toInt()
            }
            // The gradient runs from the bar's top-left corner to its bottom-right corner, so its
            // span follows each bar's own height.
            barPaint.shader = LinearGradient(
                barLeft, barTop, barRight, chartBottom,
                gradStart, gradEnd, Shader.TileMode.CLAMP
            )
            rectF.set(barLeft, barTop, barRight, chartBottom)
            canvas.drawRoundRect(rectF, dpToPx(4f), dpToPx(4f), barPaint)
            // The shader is cleared so that barPaint holds no gradient between bars.
            barPaint.shader = null

            // Value above bar
            valuePaint.color = if (!metGoal) 0xFFF59E0B.toInt() else ContextCompat.getColor(context, R.color.primary)
            canvas.drawText(day.value.toString(), cx, barTop - dpToPx(4f), valuePaint)

            // Day label
            dayLabelPaint.color = if (day.isToday) 0xFFF59E0B.toInt() else 0xFF94A3B8.toInt()
            dayLabelPaint.typeface = if (day.isToday) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // The label baseline sits 14dp below the chart, inside the 20dp bottom padding.
            canvas.drawText(
                day.label,
                cx,
                chartBottom + dpToPx(14f),
                dayLabelPaint
            )
        }
    }
}
