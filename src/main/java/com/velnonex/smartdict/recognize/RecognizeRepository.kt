/*
 * Scales a bitmap so its longest side is at most 1280px, re-encodes it as JPEG at falling quality
 * until it fits the size target, uploads it as one multipart part, and maps the reply to a sealed
 * result. Translation and quota calls share the same lazily built API, and every call runs on the
 * IO dispatcher. Failures become an Error result, an empty string or null rather than exceptions.
 */
package com.velnonex.smartdict.recognize

import android.graphics.Bitmap
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.api.SmartDictRecognizeApi
import com.velnonex.smartdict.network.model.RecognizeImageResp
import com.velnonex.smartdict.network.model.RecognizeQuotaResp
import com.velnonex.smartdict.network.model.RecognizeTranslateReq
import com.velnonex.smartdict.network.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

/**
 * 识别 + 翻译 仓库：图片压缩 → 调服务端视觉接口。
 */
object RecognizeRepository {

    /**
     * Locked wraps the same response type as Success and is chosen only when the returned data has
     * its locked flag set.
     */
    sealed class RecognizeResult {
        data class Success(val resp: RecognizeImageResp) : RecognizeResult()
        data class Locked(val resp: RecognizeImageResp) : RecognizeResult()
        data class Error(val message: String) : RecognizeResult()
    }

    /** 上传前目标大小：~800KB（JPEG）；最大边长 1280px。 */
    private const val MAX_DIMENSION = 1280
    private const val TARGET_BYTES = 800 * 1024

    /**
     * Built on first use, so the network module is not touched until a call is made.
     */
    private val api: SmartDictRecognizeApi by lazy { NetworkModule.create(SmartDictRecognizeApi::class.java) }

    /** 压缩并识别；返回 [RecognizeResult.Success]、[RecognizeResult.Locked] 或 [RecognizeResult.Error]。 */
    suspend fun recognize(bitmap: Bitmap): RecognizeResult = withContext(Dispatchers.IO) {
        val scaled = scaleBitmap(bitmap)
        // 超过目标大小时逐步降低质量（每次 10，最低 30）
        var quality = 80
        var bytes = compressToJpeg(scaled, quality = quality)
        // Starting at 80, the loop re-encodes at most five times (70, 60, 50, 40, 30) and then
        // stops at 30 even if the bytes still exceed TARGET_BYTES.
        while (bytes.size > TARGET_BYTES && quality > 30) {
            quality -= 10
            bytes = compressToJpeg(scaled, quality = quality)
        }
        if (bytes.isEmpty()) return@withContext RecognizeResult.Error("图片处理失败，请换一张试试")

        val body = bytes.toRequestBody("image/jpeg".toMediaType())
        // The form field name and the file name are both "recognize.jpg".
        val part = MultipartBody.Part.createFormData("recognize.jpg", "recognize.jpg", body)
        try {
            val response = api.recognize(part)
            val data = response.data
            when {
                // Success needs both the success flag and non-null data; otherwise the server
                // message is shown if it is not blank.
                response.isSuccess && data != null -> {
                    if (data.locked) RecognizeResult.Locked(data) else RecognizeResult.Success(data)
                }
                else -> RecognizeResult.Error(response.msg?.takeIf { it.isNotBlank() } ?: "识别失败，请稍后再试")
            }
        } catch (e: CancellationException) { throw e } catch (t: Throwable) {
            RecognizeResult.Error(t.message ?: "识别失败，请稍后再试")
        }
    }

    /** 独立翻译：识别出的句子翻译，失败返回空串。 */
    suspend fun translate(text: String): String = withContext(Dispatchers.IO) {
        try {
            // Null data and a null translation both give an empty string.
            api.translate(RecognizeTranslateReq(text)).data?.translation ?: ""
        } catch (e: CancellationException) { throw e } catch (_: Throwable) {
            ""
        }
    }

    suspend fun quota(): RecognizeQuotaResp? = withContext(Dispatchers.IO) {
        suspendRunCatching {
            val resp = api.quota()
            // A failed response yields null, the same as a thrown exception does through
            // getOrNull.
            if (resp.isSuccess) resp.data else null
        }.getOrNull()
    }

    /** 按最大边 [MAX_DIMENSION] 缩放；小图不放大。 */
    private fun scaleBitmap(src: Bitmap): Bitmap {
        val maxSide = max(src.width, src.height)
        if (maxSide <= MAX_DIMENSION) return src
        // Example: 4000x3000 gives ratio 0.32 and a 1280x960 result.
        val ratio = MAX_DIMENSION.toFloat() / maxSide
        // coerceAtLeast(1) keeps a very thin image from scaling to a zero width or height.
        val w = (src.width * ratio).toInt().coerceAtLeast(1)
        val h = (src.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    private fun compressToJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        // The bytes written so far are returned whether or not compress reports success.
        return ByteArrayOutputStream().use { sink ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, sink)
            sink.toByteArray()
        }
    }

}
