/*
 * Renders a view to a bitmap and turns it into a share-sized JPEG. captureViewAsJpeg runs the
 * pipeline: captureView draws the view on white, cropToAspectRatio optionally crops or pads it, it
 * is scaled to at most 400 px wide, and compressToLimit lowers quality and then size until the
 * JPEG fits in 128 KB. At each step an intermediate bitmap is recycled only when the step returned
 * a different object, so the identity checks must be kept.
 */
package com.velnonex.smartdict.baselib.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

import kotlin.math.roundToInt

import java.io.ByteArrayOutputStream

object ViewShareCapture {

    const val WECHAT_HD_MAX_BYTES = 128 * 1024

    const val WECHAT_THUMB_MAX_BYTES = 32 * 1024

    /** 小程序分享卡片长宽比 5:4 */
    const val MINI_PROGRAM_ASPECT_RATIO = 5f / 4f

    private const val TARGET_WIDTH = 400

    /**
     * 128 * 1024 = 131072 bytes is the size ceiling compressToLimit aims for.
     */
    private const val CAPTURE_MAX_BYTES = WECHAT_HD_MAX_BYTES

    fun captureView(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) {
            // A view that has not been laid out is measured here at up to 1080 px wide with
            // unconstrained height, then laid out at its measured size, which is at least 1x1.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(widthSpec, heightSpec)
            view.layout(0, 0, Math.max(1, view.measuredWidth), Math.max(1, view.measuredHeight))
        }
        val bitmap = Bitmap.createBitmap(Math.max(1, view.width), Math.max(1, view.height), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The white fill makes transparent areas white, since JPEG has no alpha channel.
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    /**
     * 截取视图为 JPEG：可选裁剪为指定长宽比，宽度缩至 400 以内，压缩至 128KB 以内
     */
    fun captureViewAsJpeg(view: View?, aspectRatio: Float? = null): ByteArray? {
        if (view == null) return null
        return try {
            var bitmap = captureView(view) ?: return null
            val ratioCropped = aspectRatio?.let { cropToAspectRatio(bitmap, it) } ?: bitmap
            // A non-null ratio that already matches returns the same bitmap, so it must not be
            // recycled here.
            if (ratioCropped != bitmap) bitmap.recycle()
            bitmap = ratioCropped

            // Example: a 1080x864 capture gets ratio 400/1080 ≈ 0.37 and becomes 400x320.
            val scaled = if (bitmap.width > TARGET_WIDTH) {
                val ratio = TARGET_WIDTH.toFloat() / bitmap.width
                val targetHeight = bitmap.height * ratio
                val h = Math.max(1, targetHeight.roundToInt())
                val s = Bitmap.createScaledBitmap(bitmap, TARGET_WIDTH, h, true)
                if (s != bitmap) bitmap.recycle()
                bitmap = s
                bitmap
            } else {
                bitmap
            }

            // compressToLimit never recycles its input, so the scaled bitmap is freed here. Any
            // exception in the pipeline makes the result null.
            compressToLimit(scaled).also { scaled.recycle() }
        } catch (t: Throwable) {
            null
        }
    }

    fun compressToLimit(bitmap: Bitmap): ByteArray {
        // Quality goes 85, 75, 65, 55, 45, 35, 25. After 25 the bitmap shrinks to 85% of its
        // width, at least 200 px, and quality restarts at 75.
        var quality = 85
        var current = bitmap
        while (true) {
            val out = ByteArrayOutputStream()
            current.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val bytes = out.toByteArray()
            if (bytes.size <= CAPTURE_MAX_BYTES) {
                if (current != bitmap) current.recycle()
                return bytes
            }

            if (quality >= 35) {
                quality -= 10
            } else {
                val targetWidth = Math.max(200, (current.width * 0.85f).roundToInt())
                // At 200 px wide, 0.85 × 200 rounds to 170 and is raised to 200, so nothing
                // shrinks and the last bytes are returned even though they are still over the
                // limit.
                if (targetWidth >= current.width) {
                    if (current != bitmap) current.recycle()
                    return bytes
                }
                val ratio = targetWidth.toFloat() / current.width
                val targetHeight = current.height * ratio
                val h = Math.max(1, targetHeight.roundToInt())
                val newBitmap = Bitmap.createScaledBitmap(current, targetWidth, h, true)
                if (current != bitmap) current.recycle()
                current = newBitmap
                quality = 75
            }
        }
    }

    /**
     * 裁剪/填充至目标长宽比，保留顶部内容，不足部分以白色填充
     */
    fun cropToAspectRatio(bitmap: Bitmap, aspectRatio: Float): Bitmap {
        // aspectRatio is width divided by height. For 5:4, a 400 px wide bitmap targets 400 / 1.25
        // = 320 px of height.
        if (aspectRatio <= 0f) return bitmap
        val targetHeight = Math.max(1, (bitmap.width / aspectRatio).roundToInt())
        if (targetHeight == bitmap.height) return bitmap
        // A taller bitmap keeps its top rows. A shorter one is drawn at the top of a white canvas
        // of the target height.
        return if (bitmap.height > targetHeight) {
            Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                targetHeight
            )
        } else {
            val result = Bitmap.createBitmap(
                bitmap.width,
                targetHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(result)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            result
        }
    }
}
