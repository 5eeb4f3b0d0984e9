/*
 * Turns activity resume and pause into page start and end analytics events for a fixed set of
 * activities. On resume the activity's class name is looked up, the page is recorded under the
 * instance's identity hash, and a start is reported. On pause that entry is removed and an end is
 * reported. The other lifecycle callbacks do nothing.
 */
package com.velnonex.smartdict.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.velnonex.smartdict.RecognizeActivity
import com.velnonex.smartdict.account.LoginActivity
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.book.BookDetailActivity
import com.velnonex.smartdict.browser.BrowserActivity
import com.velnonex.smartdict.buddy.BuddyActivity
import com.velnonex.smartdict.knowledge.KnowledgeDetailActivity
import com.velnonex.smartdict.profile.PayHistoryActivity
import com.velnonex.smartdict.profile.ProfileActivity
import com.velnonex.smartdict.profile.ProfilePanelActivity
import com.velnonex.smartdict.search.SearchActivity
import com.velnonex.smartdict.splash.SplashActivity
import com.velnonex.smartdict.word.WordLearnActivity
import com.velnonex.smartdict.word.WordListActivity

internal class AnalyticsActivityCallbacks : Application.ActivityLifecycleCallbacks {

    /**
     * Keys are fully qualified class names. Any activity not listed here is ignored on resume.
     */
    private val pageByClass = mapOf(
        SplashActivity::class.java.name to "page_splash",
        LoginActivity::class.java.name to "page_login",
        ProfileActivity::class.java.name to "page_profile",
        ProfilePanelActivity::class.java.name to "page_profile_panel",
        PayHistoryActivity::class.java.name to "page_pay_history",
        WordLearnActivity::class.java.name to "page_word_learn",
        WordListActivity::class.java.name to "page_word_list",
        BookDetailActivity::class.java.name to "page_book_detail",
        KnowledgeDetailActivity::class.java.name to "page_knowledge_detail",
        SearchActivity::class.java.name to "page_search",
        RecognizeActivity::class.java.name to "page_recognize",
        BuddyActivity::class.java.name to "page_buddy",
        BrowserActivity::class.java.name to "page_browser"
    )

    /**
     * Keyed by System.identityHashCode so that two live instances of the same activity class are
     * tracked separately. The map is unsynchronized and relies on the lifecycle callbacks arriving
     * on the main thread.
     */
    private val activePages = LinkedHashMap<Int, String>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        val page = pageByClass[activity.javaClass.name] ?: return
        activePages[System.identityHashCode(activity)] = page
        // Page starts are sent with an empty property map.
        AnalyticsTracker.onPageStart(page, emptyMap())
    }

    override fun onActivityPaused(activity: Activity) {
        val key = System.identityHashCode(activity)
        // If nothing was recorded for this instance, the class map is used instead, so a listed
        // activity still reports an end. An unlisted one returns without reporting.
        val page = activePages.remove(key) ?: pageByClass[activity.javaClass.name] ?: return
        AnalyticsTracker.onPageEnd(page)
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
