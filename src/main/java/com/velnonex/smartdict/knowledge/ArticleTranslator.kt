/*
 * Translates article text through the recognize API's text translation call. It returns a
 * kotlin.Result that holds either the trimmed source text with its translation or an
 * IllegalStateException.
 */
package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.api.SmartDictRecognizeApi
import com.velnonex.smartdict.network.model.TextTranslateReq

/** 文章文本翻译（复用识词接口）。 */
object ArticleTranslator {
    private val recognizeApi: SmartDictRecognizeApi by lazy { ServiceFactory.create(SmartDictRecognizeApi::class.java) }

    data class Result(
        val sourceText: String,
        val translation: String,
    )

    suspend fun translate(text: String): kotlin.Result<Result> {
        val source = text.trim()
        /**
         * Input that is blank after trimming fails before any network call.
         */
        if (source.isEmpty()) {
            return kotlin.Result.failure(IllegalStateException("待翻译文本为空"))
        }
        return suspendRunCatching {
            val response =
                recognizeApi.translateText(
                    TextTranslateReq(text = source),
                )
            val payload = if (response.isSuccess) response.data else null
            // A successful response with a blank translation also counts as a failure. The
            // server's msg becomes the error message when it is not blank; otherwise a default
            // message is used.
            if (payload == null || payload.translation.isBlank()) {
                throw IllegalStateException(
                    response.msg?.takeIf { it.isNotBlank() } ?: "翻译失败，请稍后再试",
                )
            }
            Result(
                sourceText = source,
                translation = payload.translation,
            )
        }
    }
}
