package com.velnonex.smartdict.home

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.account.UserServiceImpl
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.network.api.SmartDictUserBookApi
import com.velnonex.smartdict.network.api.SmartDictWordApi
import com.velnonex.smartdict.network.model.BookCodeReq
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.IWordService
import com.velnonex.smartdict.word.WordListLaunch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** A fresh signed-in user on the replacement server, and the home tab hosted as MainActivity hosts it. */
object HomeTestSupport {
    /** The word screens are another area's; this records what home asks of them. */
    class WordCalls : IWordService {
        val calls = mutableListOf<String>()
        override fun openWordBook(context: Context, bookCode: String, bookName: String, wordId: Int, titleOverride: String) {
            calls += "book:$bookCode:$bookName:$wordId"
        }
        override fun openWordList(context: Context, launch: WordListLaunch) {
            calls += "list:${launch.bookCode}:${launch.filter}"
        }
        override fun openWordHome(context: Context) {
            calls += "review"
        }
    }

    /** Signs a new WeChat user in and stores the session as the login screen does; returns the user id. */
    fun signInNewUser(): Int {
        TestServer.start()
        PropertyStorage.init(RuntimeEnvironment.getApplication() as SmartDictApplication)
        ServiceManager.registerService(IUserService::class.java, UserServiceImpl)
        ServiceManager.registerService(IHomeService::class.java, HomeServiceImpl)
        val dto = runBlocking { AuthRepository.weixinAppLogin("home-test-${System.nanoTime()}") }.getOrThrow()
        return AccountTestSupport.storeSession(dto)
    }

    /** Makes [bookCode] the current book and returns the ids of its first [count] study words. */
    fun startBook(bookCode: String, count: Int): List<Int> = runBlocking {
        ServiceFactory.create(SmartDictUserBookApi::class.java).setCurrentPlatformBook(BookCodeReq(bookCode))
        ServiceFactory.create(SmartDictWordApi::class.java).getStudyWordBatch(bookCode, count, null).data!!
            .words.take(count).map { it.wordId }
    }

    fun registerWordCalls(): WordCalls = WordCalls().also { ServiceManager.registerService(IWordService::class.java, it) }

    private lateinit var controller: ActivityController<FragmentActivity>

    /** The home tab in an activity, created through IHomeService as MainActivity's first tab is. */
    fun launchHome(): Pair<FragmentActivity, HomeFragment> {
        controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(com.google.android.material.R.style.Theme_Material3_Light_NoActionBar)
        val activity = controller.setup().get()
        val fragment = ServiceManager.getService(IHomeService::class.java)!!.createHomeFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity to fragment
    }

    /** Recreates the last launched home activity, as a rotation does, and returns the restored home tab. */
    fun recreateHome(): HomeFragment =
        controller.recreate().get().supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()

    fun waitUntil(done: () -> Boolean) = AccountTestSupport.waitUntil(done)
}
