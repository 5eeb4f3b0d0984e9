/*
 * Routes one value from the detail screen to a search, a translation, an audio seek or a browser
 * action, as chosen by the kind fixed at construction.
 */
package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.browser.IBrowserService
import com.velnonex.smartdict.search.ISearchService

// `kind` selects the action: 0 search text, 1 show translation, 2 seek, otherwise open a link.
class KnowledgeDetailDispatcher(private val activity: KnowledgeDetailActivity, private val kind: Int) : (Any?) -> Unit {

    override fun invoke(state: Any?) {
        when (kind) {
            0 -> {
                // Kind 0 and the link branch cast the state to String, so a value of another type
                // throws ClassCastException.
                val q = (state as String).trim()
                // Whitespace-only text such as "  " trims to empty and starts no search.
                if (q.isEmpty()) return
                val svc = ServiceManager.getService(ISearchService::class.java)
                // When no search service is registered, the user gets a toast instead.
                if (svc != null) svc.startSearch(activity, q) else ToastUtils.showToast(activity, "无法打开搜索")
            }
            1 -> (state as String?)?.let { activity.translateSelection(it) }
            // A null position, or a missing audio service or engine, makes the seek a no-op.
            2 -> (state as Int?)?.let { activity.audioService?.engine?.seekTo(it) }
            else -> {
                val url = state as String
                val svc = ServiceManager.getService(IBrowserService::class.java)
                if (svc != null) svc.openUrl(activity, url) else ToastUtils.showToast(activity, "无法打开链接")
            }
        }
    }
}
