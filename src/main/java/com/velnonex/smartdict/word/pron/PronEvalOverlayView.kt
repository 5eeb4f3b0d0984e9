/*
 * A floating overlay that stacks a draggable round button at its top-end corner, a hint bubble to
 * the button's left and an inflated panel below it. Dragging the button moves the whole overlay by
 * translation, clamped to the parent. A touch that never passes the touch slop counts as a tap and
 * calls onBallTap. Whether the hint has been seen is stored per VIP tier in PropertyStorage:
 * updateTooltipVisibility reads it and dismissTooltip writes it.
 */
package com.velnonex.smartdict.word.pron

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.velnonex.smartdict.R
import com.velnonex.smartdict.storage.PropertyStorage

@SuppressLint("ClickableViewAccessibility")
class PronEvalOverlayView(context: Context) : FrameLayout(context) {

    /**
     * This is declared before the init block, so the margins there can offset the hint and panel
     * by the button's size.
     */
    private val ballSize = dpToPx(40)

    val ball = ImageView(context).apply {
        setImageResource(R.drawable.ic_pron_eval_text)
        setBackgroundResource(R.drawable.bg_pron_eval_fab)
        val pad = dpToPx(10)
        setPadding(pad, pad, pad, pad)
        elevation = dpToPx(6).toFloat()
    }

    val tooltip = TextView(context).apply {
        text = context.getString(R.string.pron_eval_chat_guide)
        setTextColor(android.graphics.Color.WHITE)
        textSize = 10f
        setBackgroundResource(R.drawable.bg_pron_eval_tooltip)
        setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5))
    }

    val box: View = LayoutInflater.from(context)
        .inflate(R.layout.item_pron_eval_live_line, this, false)

    /** 点击球（未拖动）时回调 */
    var onBallTap: (() -> Unit)? = null

    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * This is the pixel distance the finger must move before a press becomes a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    init {
        addView(tooltip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = dpToPx(14)
            marginEnd = ballSize + dpToPx(6)
        })
        // If the inflated root already has FrameLayout params they are kept, otherwise
        // wrap-content is used. Either way the panel is pinned top-end with a 6dp gap under the
        // button.
        val boxParams = (box.layoutParams as? LayoutParams ?: LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = ballSize + dpToPx(6)
        }
        addView(box, boxParams)
        // 球放在最后，保证 TopEnd 角落命中测试优先落到可拖动球
        addView(ball, LayoutParams(ballSize, ballSize, Gravity.TOP or Gravity.END))
        updateTooltipVisibility(false)
        ball.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // This stores the finger's offset from the current translation, so later moves
                    // keep the same grab point instead of jumping the overlay's corner to the
                    // finger.
                    downX = ev.rawX - translationX
                    downY = ev.rawY - translationY
                    dragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val targetX = ev.rawX - downX
                    val targetY = ev.rawY - downY
                    // With a 16px slop, a target 10px away stays a tap, while one 20px away
                    // becomes a drag and stays one until the next down.
                    if (!dragging && (
                            kotlin.math.abs(targetX - translationX) > touchSlop ||
                            kotlin.math.abs(targetY - translationY) > touchSlop
                            )
                    ) {
                        dragging = true
                    }
                    if (dragging) {
                        // 限制在父容器内
                        val parentW = (parent as? android.view.View)?.width ?: 0
                        val parentH = (parent as? android.view.View)?.height ?: 0
                        // Translation is relative to the laid-out left and top, so the range runs
                        // from -left (touching the parent's left edge) to parentW - width - left
                        // (touching its right edge). coerceAtLeast keeps the upper bound from
                        // falling below the lower one when the overlay is wider than its parent.
                        val maxX = (parentW - width - left).toFloat()
                        val maxY = (parentH - height - top).toFloat()
                        translationX = targetX.coerceIn(-left.toFloat(), maxX.coerceAtLeast(-left.toFloat()))
                        translationY = targetY.coerceIn(-top.toFloat(), maxY.coerceAtLeast(-top.toFloat()))
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragging) {
                        onBallTap?.invoke()
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The result is truncated, so at density 2.625, 10dp gives 26px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    fun isBoxVisible(): Boolean = box.visibility == View.VISIBLE

    fun dismissTooltip(isVip: Boolean) {
        // Separate keys mean a hint dismissed as non-VIP shows once more under the VIP tier.
        val key = if (isVip) "pron_eval_tooltip_dismissed_vip" else "pron_eval_tooltip_dismissed_non_vip"
        PropertyStorage.putBoolean(key, true)
        tooltip.visibility = View.GONE
    }

    fun showBox() {
        box.visibility = View.VISIBLE
        tooltip.visibility = View.GONE
    }

    fun updateTooltipVisibility(isVip: Boolean) {
        // 评测指南固定一次性提示：
        // - VIP 用户只提示一次
        // - 非 VIP 用户只提示一次
        box.visibility = View.GONE
        tooltip.visibility = if (isVip) {
            if (PropertyStorage.getBoolean("pron_eval_tooltip_dismissed_vip")) View.GONE else View.VISIBLE
        } else {
            if (PropertyStorage.getBoolean("pron_eval_tooltip_dismissed_non_vip")) View.GONE else View.VISIBLE
        }
    }
}
