/*
 * Opens an about-page entry's URL in another app, or shows the entry's title and message in a
 * dialog.
 */
package com.velnonex.smartdict.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

// ── LinkClickListener — 处理关于页条目点击 ──
// 有外链 URL 就 Intent.ACTION_VIEW；没有 url 或打开失败就展示 message
internal class LinkClickListener(
    private val ctx: Context,
    private val title: String,
    private val url: String?,
    private val message: String?
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (url.isNullOrBlank()) return AboutPlatformBinder.showInfoDialog(ctx, title, message)

        // Any exception from startActivity, for example when no app can handle the URI, is caught
        // and answered with the same dialog.
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            AboutPlatformBinder.showInfoDialog(ctx, title, message)
        }
    }
}
