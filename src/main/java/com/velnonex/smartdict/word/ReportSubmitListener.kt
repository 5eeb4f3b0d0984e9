package com.velnonex.smartdict.word

import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.baselib.util.ToastUtils
import kotlinx.coroutines.launch

/** 提交反馈：先弹出提示，再在协程中提交。 */
class ReportSubmitListener(
    private val activity: WordLearnActivity,
    private val view: WordView,
    private val position: Int,
) : ReportDialog.Listener {
    override fun onReportSubmitted(reportType: List<String>, text: String, refetch: Boolean) {
        // The toast text depends on refetch and appears before submitting, without waiting for the
        // result.
        val hintRes = if (refetch) 2131821134 else 2131821133
        ToastUtils.showToast(activity, activity.getString(hintRes))
        // Runs in lifecycleScope, so the submit is cancelled if the activity is destroyed.
        activity.lifecycleScope.launch {
            activity.applyReportResult(view, reportType, text, refetch, position)
        }
    }
}
