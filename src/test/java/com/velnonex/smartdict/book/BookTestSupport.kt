package com.velnonex.smartdict.book

import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.account.UserServiceImpl
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.WordChangeBus
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.api.SmartDictWordApi
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.model.MarkMasteredReq
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** The replacement server (one per JVM) and a fresh signed-in user for each test. */
object BookTestSupport {
    /** Signs a new WeChat user in and stores the session as the login screen does. */
    fun signInNewUser(): Int {
        TestServer.start()
        PropertyStorage.init(RuntimeEnvironment.getApplication() as SmartDictApplication)
        ServiceManager.registerService(IUserService::class.java, UserServiceImpl)
        val dto = runBlocking { AuthRepository.weixinAppLogin("book-test-${System.nanoTime()}") }.getOrThrow()
        return AccountTestSupport.storeSession(dto)
    }

    /** What the word screens do after a session: report mastered words, then flag the book pages. */
    fun masterWords(bookCode: String, count: Int) = runBlocking {
        val batch = ServiceFactory.create(SmartDictWordApi::class.java).getStudyWordBatch(bookCode, count, null).data!!
        val records = ServiceFactory.create(SmartDictWordRecordApi::class.java)
        batch.words.take(count).forEach { records.markMastered(MarkMasteredReq(it.wordId, true, bookCode)) }
        WordChangeBus.markRefreshPending()
    }

    fun waitUntil(done: () -> Boolean) = AccountTestSupport.waitUntil(done)
}
