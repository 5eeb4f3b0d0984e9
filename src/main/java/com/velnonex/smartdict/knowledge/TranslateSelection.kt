package com.velnonex.smartdict.knowledge

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * 翻译选中的文本片段，并在 [responseCard] 中展示原文与译文。
 */
internal suspend fun translateSelection(
    text: String,
    onResult: (String) -> Unit,
    responseCard: TextView,
    dialog: AlertDialog
) {
    val result = ArticleTranslator.translate(text)
    // On success the translation is handed to onResult so the caller's copy button can use it.
    result.onSuccess {
        onResult(it.translation)
        responseCard.text = "【原文】\n${it.sourceText}\n\n【译文】\n${it.translation}"
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.visibility = View.VISIBLE
    }
    result.onFailure {
        // A null exception message falls back to a generic retry hint.
        responseCard.text = "翻译失败：${it.message ?: "请稍后再试"}"
    }
}
