/*
 * Does the start-up work that may run before consent, in an order where later steps read what
 * earlier ones set up. PropertyStorage comes first because the ClientContext values and the stored
 * API domains are read from storage. Services are registered before any activity starts, so the
 * later ServiceManager.getService lookups in MainActivity and AppBootstrap can find them.
 * AppBootstrap is only registered here; its work runs when AppBootstrapRegistry.initialize is
 * called.
 */
package com.velnonex.smartdict

import android.app.Application
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.account.IWeChatService
import com.velnonex.smartdict.account.UserServiceImpl
import com.velnonex.smartdict.account.WeChatServiceImpl
import com.velnonex.smartdict.analytics.UmengAnalytics
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.buddy.BuddyServiceImpl
import com.velnonex.smartdict.buddy.IBuddyService
import com.velnonex.smartdict.home.HomeServiceImpl
import com.velnonex.smartdict.home.IHomeService
import com.velnonex.smartdict.book.BookServiceImpl
import com.velnonex.smartdict.book.IBookService
import com.velnonex.smartdict.browser.BrowserServiceImpl
import com.velnonex.smartdict.browser.IBrowserService
import com.velnonex.smartdict.knowledge.IKnowledgeService
import com.velnonex.smartdict.knowledge.KnowledgeServiceImpl
import com.velnonex.smartdict.network.DomainStore
import com.velnonex.smartdict.search.ISearchService
import com.velnonex.smartdict.search.SearchServiceImpl
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.splash.ISplashService
import com.velnonex.smartdict.splash.SplashServiceImpl
import com.velnonex.smartdict.storage.JsonStorage
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.IWordService
import com.velnonex.smartdict.word.WordServiceImpl
import com.velnonex.smartdict.analytics.AnalyticsActivityCallbacks

/**
 * Runs before the privacy consent, so only cheap local set-up happens here: storage, client context,
 * API domains, service registration and the Umeng pre-init. The rest waits for AppBootstrap.
 */
class SmartDictApplication : Application() {

    /**
     * saveApiDomains is kept as a static function so it can be passed as a callback reference
     * without holding the Application instance.
     */
    companion object {
        /** DomainStore's persist callback: keeps the server's domain list for the next start. */
        @JvmStatic
        fun saveApiDomains(domains: List<String>) {
            JsonStorage.save(domains, DomainStore.STORAGE_KEY)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must come first, since the ClientContext and domain steps below read from storage.
        PropertyStorage.init(this)

        // If the package has no versionName, "1.0.0" is used instead.
        ClientContext.init(packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0")
        ClientContext.refreshTimezone()
        ClientContext.initIflytekAppId()
        // The current ClientContext.isp is passed as the fallback, so when nothing is stored the
        // existing value stays.
        ClientContext.isp = PropertyStorage.getString(ClientContext.ISP_STORAGE_KEY, ClientContext.isp)
        ClientContext.setBlockVipPurchase(PropertyStorage.getBoolean(ClientContext.BLOCK_VIP_PURCHASE_STORAGE_KEY))

        // With nothing stored, load gives null and the safe call passes null to DomainStore.load.
        // Domain updates are saved back under the same STORAGE_KEY through saveApiDomains.
        val storedDomains = JsonStorage.load(Array<String>::class.java, DomainStore.STORAGE_KEY)
        DomainStore.load(storedDomains?.toList(), ::saveApiDomains)

        // Each implementation is registered as a single object, so every getService call for an
        // interface returns the same instance.
        ServiceManager.registerService(IUserService::class.java, UserServiceImpl)
        ServiceManager.registerService(IWeChatService::class.java, WeChatServiceImpl)
        ServiceManager.registerService(ISplashService::class.java, SplashServiceImpl)
        ServiceManager.registerService(IBuddyService::class.java, BuddyServiceImpl)
        ServiceManager.registerService(IHomeService::class.java, HomeServiceImpl)
        ServiceManager.registerService(IBookService::class.java, BookServiceImpl)
        ServiceManager.registerService(IKnowledgeService::class.java, KnowledgeServiceImpl)
        ServiceManager.registerService(IBrowserService::class.java, BrowserServiceImpl)
        ServiceManager.registerService(IWordService::class.java, WordServiceImpl)
        ServiceManager.registerService(ISearchService::class.java, SearchServiceImpl)

        // Registered here but not run. MainActivity calls AppBootstrapRegistry.initialize once the
        // privacy consent has been accepted.
        AppBootstrapRegistry.register(AppBootstrap())
        UmengAnalytics.install(this)
        AnalyticsTracker.preInit()
        // Activities created from this point on are reported through these callbacks.
        registerActivityLifecycleCallbacks(AnalyticsActivityCallbacks())
    }
}
