/*
 * Captures a view as a JPEG with another view hidden, then shares it through the WeChat service as
 * a mini program. If WeChat is missing or unavailable, or the share returns false, it falls back
 * to a system text chooser with the title.
 */
package com.velnonex.smartdict.buddy

import android.content.Intent
import android.view.View
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IWeChatService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ViewShareCapture

class BuddyShareAction(
    private val hideView: View,
    private val sheet: BuddyDetailBottomSheet,
    private val captureView: View,
    private val title: String
) : Function0<Unit> {
    override fun invoke() {
        hideView.visibility = View.GONE
        // When the width is known, the view is re-measured at exactly that width with unbounded
        // height and laid out at its measured height, so the capture covers its full content. A
        // zero width skips this step.
        val w = captureView.width.takeIf { it > 0 }
        if (w != null) {
            captureView.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            captureView.layout(
                captureView.left,
                captureView.top,
                captureView.left + w,
                captureView.top + captureView.measuredHeight
            )
        }
        val bytes = ViewShareCapture.captureViewAsJpeg(captureView, null)
        hideView.visibility = View.VISIBLE
        // requestLayout returns the view to normal layout after the manual measure and layout
        // above.
        captureView.requestLayout()
        val ctx = sheet.requireContext()
        val wechat = ServiceManager.getService(
            IWeChatService::class.java
        )
        if (wechat != null &&
            wechat.isInstalled &&
            wechat.isApiAvailable &&
            wechat.shareMiniProgram(title, "", "pages/home/home", "", bytes)
        ) {
            return
        }
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, title)
        }
        ctx.startActivity(Intent.createChooser(share, ctx.getString(R.string.share_title)))
    }
}
