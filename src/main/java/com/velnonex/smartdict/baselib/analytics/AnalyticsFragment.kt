/*
 * Reports a fragment's screen as a page start and page end, driven by the onStart and onStop of
 * its view lifecycle.
 */
package com.velnonex.smartdict.baselib.analytics

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

fun Fragment.trackAnalyticsPage(pageName: String, paramsProvider: () -> Map<String, String> = { emptyMap() }) {
    if (pageName.isBlank()) return
    // This needs a created view, because viewLifecycleOwner throws otherwise. paramsProvider is
    // evaluated at each onStart, so the params reflect current values.
    viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            AnalyticsTracker.onPageStart(pageName, paramsProvider())
        }

        override fun onStop(owner: LifecycleOwner) {
            AnalyticsTracker.onPageEnd(pageName)
        }
    })
}
