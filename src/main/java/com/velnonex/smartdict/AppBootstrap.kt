/*
 * Runs the start-up work that waits for consent, once per process. Initialization goes in a fixed
 * order: analytics and APM first, then user status and the login listener, then each feature
 * initializer. initialize is synchronized, so a second caller waits and then returns at the flag
 * check. The Volatile flag lets isInitialized read it without taking the lock.
 */
package com.velnonex.smartdict

import android.app.Application
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.account.WeChatAuthManager
import com.velnonex.smartdict.apm.UmengApm
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.apm.ApmTracker
import com.velnonex.smartdict.network.PronunciationAudioCache
import com.velnonex.smartdict.network.RegionRefreshCoordinator
import com.velnonex.smartdict.profile.ProfileServiceImpl
import com.velnonex.smartdict.push.FcmPush
import com.velnonex.smartdict.push.UmengPush
import com.velnonex.smartdict.splash.IAppBootstrap
import com.velnonex.smartdict.storage.PageCacheStore

/**
 * The start-up work that must wait for the privacy consent. Runs on every splash and on a cold start
 * into MainActivity, so only the first call does the work. It never calls IUserService.init, which
 * opens the login screen.
 */
class AppBootstrap : IAppBootstrap {

    @Volatile
    private var initialized = false

    override fun isInitialized(): Boolean = initialized

    @Synchronized
    override fun initialize(application: Application) {
        if (initialized) return
        val app = application as SmartDictApplication
        AnalyticsTracker.initializeTracker()
        UmengApm.install()

        val user = ServiceManager.getService(IUserService::class.java)
        // The user id is set only for a logged-in user. With no IUserService registered, both this
        // step and the listener are skipped.
        if (user?.isLoggedIn == true) AnalyticsTracker.setUserId(user.userId)
        UmengApm.reportUserStatus()
        // On each login change the status is reported again, and on logout the active book keys
        // are cleared.
        user?.addListener { loggedIn ->
            UmengApm.reportUserStatus()
            if (!loggedIn) {
                ApmTracker.clearKey("active_book_code")
                ApmTracker.clearKey("active_book_name")
            }
        }

        PageCacheStore.initDatabase(app)
        ProfileServiceImpl.initialize(app)
        PronunciationAudioCache.initialize(app)
        WeChatAuthManager.init(app)
        RegionRefreshCoordinator.install(app)
        FcmPush.initialize(app)
        UmengPush.register(app)
        // The flag is set only at the end, so if an initializer throws it stays false and the next
        // call runs the whole sequence again, including the steps that already finished.
        initialized = true
    }
}
