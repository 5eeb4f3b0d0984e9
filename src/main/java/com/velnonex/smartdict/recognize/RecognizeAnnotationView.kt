/*
 * Draws a bitmap scaled to the view's width, with the height following the bitmap's aspect ratio.
 * Over it, a rounded label is drawn for each object whose word is not blank. labels() computes
 * each box from the current paint and the view size. It is called both by onDraw and on touch, so
 * drawing and hit testing use the same geometry. styleText sets the shared textPaint for each
 * object before it is measured or drawn.
 */
package com.velnonex.smartdict.recognize

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.velnonex.smartdict.network.model.RecognizedObjectDto

/**
 * The photo, as wide as the view, with each recognized object's label drawn where the server placed it
 * (x and y as fractions of the image). Tapping a label reports its word.
 */
class RecognizeAnnotationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var image: Bitmap? = null
    private var objects: List<RecognizedObjectDto> = emptyList()
    private var onWordClick: ((String) -> Unit)? = null
    private val imageRect = RectF()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A translucent black backing drawn behind every label.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun setImage(bitmap: Bitmap) {
        image = bitmap
        // A layout pass is requested because the view's height depends on the new bitmap's aspect
        // ratio.
        requestLayout()
        invalidate()
    }

    fun setObjects(list: List<RecognizedObjectDto>) {
        objects = list
        invalidate()
    }

    fun setOnWordClick(listener: (String) -> Unit) {
        onWordClick = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val img = image
        // Example: width 1080 with a 4000×3000 bitmap gives 1080 × 3000 / 4000 = 810. Without a
        // bitmap the view has no height, and the height spec is ignored in both cases.
        setMeasuredDimension(w, if (img == null || img.width == 0) 0 else w * img.height / img.width)
    }

    override fun onDraw(canvas: Canvas) {
        val img = image ?: return
        imageRect.set(0f, 0f, width.toFloat(), height.toFloat())
        // A null source rect draws the whole bitmap, stretched to the view's bounds.
        canvas.drawBitmap(img, null, imageRect, null)
        for ((rect, o) in labels()) {
            styleText(o)
            canvas.drawRoundRect(rect, dp(4f), dp(4f), fillPaint)
            if (o.hasBorder) {
                borderPaint.color = parse(o.borderColor, Color.WHITE)
                borderPaint.strokeWidth = dp(2f)
                canvas.drawRoundRect(rect, dp(4f), dp(4f), borderPaint)
            }
            // The baseline is 4dp above the box bottom, less the descent, which matches the 4dp
            // vertical padding that labels() adds.
            canvas.drawText(label(o), rect.left + dp(6f), rect.bottom - dp(4f) - textPaint.descent(), textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (image == null) return false
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // When boxes overlap, lastOrNull picks the label drawn last, which is the one on top.
            // An UP outside every label is consumed without a click.
            val hit = labels().lastOrNull { it.first.contains(event.x, event.y) } ?: return true
            performClick()
            onWordClick?.invoke(hit.second.word)
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /** Each label's box, centred on its object's point. */
    private fun labels(): List<Pair<RectF, RecognizedObjectDto>> = objects.filter { it.word.isNotBlank() }.map { o ->
        styleText(o)
        // Example: text 80px wide and 40px tall at density 2 gives halfW 52 and halfH 28, so a
        // 104×56 box around the point. Boxes are not clamped, so a point near an edge can push
        // part of a label outside the view.
        val halfW = textPaint.measureText(label(o)) / 2 + dp(6f)
        val halfH = (textPaint.descent() - textPaint.ascent()) / 2 + dp(4f)
        // x and y are fractions, so x = 0.5 at width 1080 puts the centre at 540.
        val cx = (o.x * width).toFloat()
        val cy = (o.y * height).toFloat()
        RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH) to o
    }

    private fun label(o: RecognizedObjectDto) =
        if (o.labelZh.isNullOrBlank()) o.word else "${o.word} ${o.labelZh}"

    private fun styleText(o: RecognizedObjectDto) {
        textPaint.color = parse(o.color, Color.WHITE)
        // A fontSize of 0 or less falls back to 14sp.
        textPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, (if (o.fontSize > 0) o.fontSize else 14).toFloat(), resources.displayMetrics,
        )
    }

    /**
     * A null or malformed color string makes parseColor throw, and the fallback is used instead.
     */
    private fun parse(color: String?, fallback: Int) =
        runCatching { Color.parseColor(color) }.getOrDefault(fallback)

    private fun dp(v: Float) = v * resources.displayMetrics.density
}
