/*
 * Implements IBrowserService by normalizing the URL and starting BrowserActivity with it; input
 * that normalizes to null is dropped silently.
 */
package com.velnonex.smartdict.browser

import android.content.Context
import android.content.Intent

object BrowserServiceImpl : IBrowserService {

    override fun openUrl(context: Context, url: String) {
        val normalized = BrowserUrlUtils.normalizeUrl(url) ?: return
        context.startActivity(
            Intent(context, BrowserActivity::class.java).putExtra("url", normalized)
        )
    }
}
