/*
 * Scores a recorded file through the repository's web API. A null result logs the failure, marks
 * the newest pending round as an error, returns to idle and shows a toast; otherwise it logs,
 * sends an analytics event and saves through saveResultAndReload.
 */
package com.velnonex.smartdict.word.pron

import android.util.Log
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.util.ToastUtils

/** WebAPI 评分、落库并回写 UI。 */
internal suspend fun PronEvalController.runWebApiScoring(
    word: String,
    path: String,
    fromSdkErrorMessage: String?,
    forced: Boolean,
    round: Int
) {
    val webResult = PronEvalRepository.evaluateViaWebApi(path, word)
    if (webResult == null) {
        // A non-blank SDK error message is preferred; otherwise the generic error string is used.
        val msg = fromSdkErrorMessage?.takeIf { it.isNotBlank() } ?: activity.getString(R.string.pron_err_generic)
        val tag = if (forced) "（强制）" else " 兜底"
        Log.e("PronEval", "评测失败：WebAPI${tag}失败 word=$word round=$round msg=$msg")
        state = PronEvalController.State.IDLE
        // indexOfLast picks the newest pending round; if no round is pending, the list is left
        // unchanged.
        val idx = rounds.indexOfLast { it.state == PronEvalController.RoundState.Pending }
        if (idx >= 0) rounds[idx] = rounds[idx].copy(state = PronEvalController.RoundState.Error(msg))
        renderRounds()
        updateButtons()
        ToastUtils.showToast(activity, msg)
        return
    }
    val sourceLabel = if (forced) "强制" else "兜底"
    Log.i("PronEval", "评测来源：WebAPI $sourceLabel ✅ word=$word round=$round overall=${webResult.overall}")
    AnalyticsTracker.trackEvent(
        "pron_eval_send",
        addWordIdParam(mapOf("source" to "webapi"))
    )
    saveResultAndReload(word, round, path, webResult)
}
