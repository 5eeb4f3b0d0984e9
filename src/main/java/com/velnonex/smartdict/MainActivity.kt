package com.velnonex.smartdict

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.book.IBookService
import com.velnonex.smartdict.buddy.IBuddyService
import com.velnonex.smartdict.home.IHomeService
import com.velnonex.smartdict.knowledge.ArticlePushDeepLink
import com.velnonex.smartdict.knowledge.IKnowledgeService
import com.velnonex.smartdict.profile.IProfileService
import com.velnonex.smartdict.profile.StudyReminderNotifier
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.splash.PrivacyConsentStore
import com.velnonex.smartdict.word.IWordService

/**
 * The main screen: Home, Books and Knowledge tabs, each the fragment its area's service creates (an
 * area whose service is not registered leaves its tab empty), and the incoming links.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private val TAB_IDS = intArrayOf(R.id.nav_home, R.id.nav_books, R.id.nav_knowledge)

        /** The bottom navigation's selection, through NavigationSelectionHandler. */
        @JvmStatic
        fun selectNavigationItem(activity: MainActivity, item: MenuItem): Boolean {
            val index = TAB_IDS.indexOf(item.itemId)
            if (index < 0) return false
            activity.showTabFragment(index)
            return true
        }
    }

    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A push click or a process restore comes here without the splash.
        if (PrivacyConsentStore.hasAccepted) AppBootstrapRegistry.initialize(application)
        setContentView(R.layout.activity_main)
        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav.setOnItemSelectedListener(NavigationSelectionHandler(this))
        // After a restore the fragment manager brings the tabs back itself.
        if (savedInstanceState == null) {
            showTab(0)
            handleLink(intent)
            ServiceManager.getService(IProfileService::class.java)?.checkAppUpdate(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLink(intent)
    }

    /** Switches to the tab at index (0 Home, 1 Books, 2 Knowledge). */
    fun showTab(index: Int) {
        bottomNav.selectedItemId = TAB_IDS[index]
    }

    private fun showTabFragment(index: Int) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        TAB_IDS.indices.forEach { i ->
            val fragment = fm.findFragmentByTag(tabTag(i)) ?: return@forEach
            if (i == index) tx.show(fragment) else tx.hide(fragment)
        }
        if (fm.findFragmentByTag(tabTag(index)) == null) {
            createTabFragment(index)?.let { tx.add(R.id.main_container, it, tabTag(index)) }
        }
        tx.commit()
    }

    /**
     * The tab's fragment, from its area's service: Home IHomeService.createHomeFragment, Books
     * IBookService.createFragment, Knowledge IKnowledgeService.getListFragment. Each comes in with its
     * area; until then the tab stays empty.
     */
    private fun createTabFragment(index: Int): Fragment? = when (index) {
        0 -> ServiceManager.getService(IHomeService::class.java)?.createHomeFragment()
        1 -> ServiceManager.getService(IBookService::class.java)?.createFragment()
        2 -> ServiceManager.getService(IKnowledgeService::class.java)?.getListFragment()
        else -> null
    }

    private fun tabTag(index: Int) = "main_tab_$index"

    /** Study reminders open the word; buddy invite links go to the buddy area (smartdict://knowledge comes in with the knowledge area). */
    private fun handleLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // A study reminder or widget tap (smartdict://study-reminder?wordId&bookName&bookCode) opens
        // its word, or its book, in the study screen; with neither it only opens the app.
        if (uri.scheme == StudyReminderNotifier.DEEPLINK_SCHEME && uri.host == StudyReminderNotifier.DEEPLINK_HOST) {
            val wordId = uri.getQueryParameter(StudyReminderNotifier.PARAM_WORD_ID)?.toIntOrNull() ?: 0
            val bookCode = uri.getQueryParameter(StudyReminderNotifier.PARAM_BOOK_CODE).orEmpty()
            val bookName = uri.getQueryParameter(StudyReminderNotifier.PARAM_BOOK_NAME).orEmpty()
            if (wordId > 0 || bookCode.isNotBlank()) {
                ServiceManager.getService(IWordService::class.java)?.openWordBook(this, bookCode, bookName, wordId)
            }
            return
        }
        ServiceManager.getService(IBuddyService::class.java)?.handleDeepLink(this, uri)
        // An article push (smartdict://knowledge?articleId=N) opens the knowledge tab and the article.
        val articleId = ArticlePushDeepLink.parseArticleId(uri) ?: return
        ServiceManager.getService(IKnowledgeService::class.java)?.run {
            showTab(this@MainActivity, 2)
            openDetail(this@MainActivity, articleId)
        }
    }
}
