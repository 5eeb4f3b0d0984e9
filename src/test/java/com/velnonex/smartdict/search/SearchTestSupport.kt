package com.velnonex.smartdict.search

import android.app.Activity
import android.os.Looper
import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.IWordService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

/** A signed-in user on the replacement server, screens opened as the app opens them, and a looper pump. */
object SearchTestSupport {
    /** The word screens are another area's: records what search asks of them (openWordBook's arguments after the context). */
    fun registerWordCalls(): MutableList<List<Any?>> {
        val calls = mutableListOf<List<Any?>>()
        val service = Proxy.newProxyInstance(IWordService::class.java.classLoader, arrayOf(IWordService::class.java)) { _, m, args ->
            if (m.name == "openWordBook") calls += args.drop(1)
            null
        } as IWordService
        ServiceManager.registerService(IWordService::class.java, service)
        return calls
    }

    /** Drops the fakes registered above, so later tests in this JVM get the app's own services. */
    fun dropFakeServices() {
        @Suppress("UNCHECKED_CAST")
        val services = ServiceManager::class.java.getDeclaredField("services").apply { isAccessible = true }.get(null) as MutableMap<Class<*>, Any>
        services.values.removeIf { Proxy.isProxyClass(it.javaClass) }
    }

    fun signInNewUser(): Int {
        TestServer.start()
        PropertyStorage.init(RuntimeEnvironment.getApplication() as SmartDictApplication)
        val dto = runBlocking { AuthRepository.weixinAppLogin("search-test-${System.nanoTime()}") }.getOrThrow()
        return AccountTestSupport.storeSession(dto)
    }

    /** Opens the search screen through the registered ISearchService, from another screen. */
    fun openSearch(keyword: String? = null): SearchActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val service = ServiceManager.getService(ISearchService::class.java)!!
        if (keyword == null) service.openSearch(host) else service.startSearch(host, keyword)
        return Robolectric.buildActivity(SearchActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /** Runs the main looper, with its clock, until [done] holds; requests finish on their own threads meanwhile. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }
}
