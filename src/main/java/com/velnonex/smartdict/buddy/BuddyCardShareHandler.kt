package com.velnonex.smartdict.buddy

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IWeChatService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ViewShareCapture

/**
 * Shares the detail sheet's status card: the captured card as a WeChat mini-program card
 * (pages/home/home), or the title through the text chooser when WeChat can't (as BuddyShareAction).
 */
object BuddyCardShareHandler {
    fun handleShare(activity: FragmentActivity, captureView: View, title: String) {
        val bytes = ViewShareCapture.captureViewAsJpeg(captureView, null)
        val wechat = ServiceManager.getService(IWeChatService::class.java)
        if (wechat != null && wechat.isInstalled && wechat.isApiAvailable &&
            wechat.shareMiniProgram(title, "", "pages/home/home", "", bytes)
        ) {
            return
        }
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, title)
        }
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_title)))
    }
}
