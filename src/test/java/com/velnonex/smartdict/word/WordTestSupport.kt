package com.velnonex.smartdict.word

import android.content.Intent
import com.velnonex.smartdict.R
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.api.SmartDictWordApi
import com.velnonex.smartdict.network.model.StudyWordDto
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The replacement server (one per JVM), a fresh signed-in user, and the learning screen as the service opens it. */
object WordTestSupport {
    const val BOOK = "cet4_core"

    /** Signs a new WeChat user in and stores the session as the login screen does. */
    fun signInNewUser(): Int {
        TestServer.start()
        val dto = runBlocking { AuthRepository.weixinAppLogin("word-test-${System.nanoTime()}") }.getOrThrow()
        return AccountTestSupport.storeSession(dto)
    }

    /** The extras WordServiceImpl.openWordBook / openWordHome put. */
    fun open(bookCode: String = BOOK, wordId: Int = 0, review: Boolean = false): ActivityController<WordLearnActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), WordLearnActivity::class.java)
        if (review) intent.putExtra("reviewMode", true).putExtra("bookName", "复习")
        else intent.putExtra("bookCode", bookCode).putExtra("bookName", "四级").putExtra("wordId", wordId).putExtra("titleOverride", "")
        return Robolectric.buildActivity(WordLearnActivity::class.java, intent).setup()
    }

    fun currentCard(activity: WordLearnActivity): WordCardFragment? {
        val pager = activity.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.pager_words)
        return activity.supportFragmentManager.findFragmentByTag("f${activity.adapter.getItemId(pager.currentItem)}") as? WordCardFragment
    }

    /** The word as the server now has it for this user. */
    fun serverWord(wordId: Int): StudyWordDto = runBlocking {
        NetworkModule.create(SmartDictWordApi::class.java).getWordDetail(wordId).data!!.word
    }

    fun waitUntil(done: () -> Boolean) = AccountTestSupport.waitUntil(done)
}
