/*
 * A ViewGroup that places children left to right and starts a new row when the next child would
 * overflow the content width. It also turns a finger drag across the children into a stream of
 * child indexes. onMeasure and onLayout walk the children with the same wrapping rule, so the
 * measured size and the final placement agree. The touch methods share the down point and the
 * dragging flag. Once a drag passes the touch slop, selectAt reports the child under the finger.
 */
package com.velnonex.smartdict.recognize

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.hypot

/**
 * Lays its children (word chips) out in rows that wrap; dragging a finger across them reports the
 * index of each chip passed over.
 */
class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    /**
     * Receives a child index. It can fire many times for the same chip while the finger moves
     * inside it, because selectAt keeps no record of the last index.
     */
    private var onDragSelect: ((Int) -> Unit)? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    fun setOnDragSelect(listener: (Int) -> Unit) {
        onDragSelect = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The row width available to children. With an UNSPECIFIED spec the size can be 0, and
        // then every child after the first wraps onto its own row.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The x > 0 test means a child wider than the row still takes a row of its own instead
            // of leaving an empty one. Example: maxWidth 300 and chips 120, 120, 100. The third
            // chip gives 240 + 100 > 300, so it starts row two, at y equal to the first row's
            // tallest height.
            if (x > 0 && x + w > maxWidth) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            x += w
            // widest keeps the farthest right edge of any row, so the measured width fits the
            // content when the spec allows.
            widest = maxOf(widest, x)
            rowHeight = maxOf(rowHeight, h)
        }
        // resolveSize keeps the wanted size within an AT_MOST limit and takes an EXACTLY size as
        // given.
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Wraps against the actual laid-out width, so rows match onMeasure when the view received
        // the width it measured for.
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            if (x > 0 && x + w > maxWidth) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            // Margins offset the child inside its slot. w and h include the margins, so the next
            // chip and the next row start after them.
            val left = paddingLeft + x + lp.leftMargin
            val top = paddingTop + y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
    }

    /**
     * Clickable chips normally get the touches. The group takes over the gesture only after
     * movement beyond the slop, so a plain tap still reaches the chip.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!dragging && hypot(ev.x - downX, ev.y - downY) > touchSlop) startDrag(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    /**
     * Returning true for every event keeps the stream coming here even when no child consumed the
     * down. A drag that starts in empty space between chips therefore still works.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (dragging) selectAt(ev.x, ev.y)
                else if (hypot(ev.x - downX, ev.y - downY) > touchSlop) startDrag(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    /** The drag takes the gesture from the chips and the scrolling parent, and selects from where it began. */
    private fun startDrag(ev: MotionEvent) {
        dragging = true
        parent?.requestDisallowInterceptTouchEvent(true)
        // The chip under the first touch is selected too, because the movement that crossed the
        // slop may already have left it.
        selectAt(downX, downY)
        selectAt(ev.x, ev.y)
    }

    private fun selectAt(x: Float, y: Float) {
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            // The hit test uses each child's layout bounds in this view's coordinates and reports
            // only the first visible child that contains the point.
            if (c.visibility == View.VISIBLE && x >= c.left && x < c.right && y >= c.top && y < c.bottom) {
                onDragSelect?.invoke(i)
                return
            }
        }
    }

    /**
     * These overrides, together with checkLayoutParams, make every child carry MarginLayoutParams.
     * The casts in onMeasure and onLayout depend on that.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
