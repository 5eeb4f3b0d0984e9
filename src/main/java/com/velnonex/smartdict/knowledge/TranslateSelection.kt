package com.velnonex.smartdict.knowledge

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * 翻译选中的文本片段，并在 [responseCard] 中展示原文与译文。
 */
private suspend fun translateSelection(
    text: String,
    resultRef: Ref.ObjectRef<String>,
    responseCard: TextView,
    dialog: h.f_2
) {
    val result = ArticleTranslator.translate(text)
    // On success the translation is stored in resultRef so the caller can read it after this
    // suspend call returns.
    result.onSuccess {
        resultRef.element = it.translation
        responseCard.text = "【原文】\n${it.sourceText}\n\n【译文】\n${it.translation}"
        dialog.f.o?.visibility = View.VISIBLE
    }
    result.onFailure {
        // A null exception message falls back to a generic retry hint.
        responseCard.text = "翻译失败：${it.message ?: "请稍后再试"}"
    }
}
