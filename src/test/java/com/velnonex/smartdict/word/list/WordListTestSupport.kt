/*
 * Supports the word-list tests. It signs a fresh user in on the replacement server and shapes that
 * user's study records through the record API. It opens WordListActivity through the registered
 * IWordService, as the app does. It then reads the screen back by binding each adapter position
 * into a new holder. A list counts as loaded once its loading panel is gone, and every wait goes
 * through AccountTestSupport.waitUntil.
 */
package com.velnonex.smartdict.word.list

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.network.api.SmartDictWordApi
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.model.MarkMasteredReq
import com.velnonex.smartdict.network.model.RecordStudyReq
import com.velnonex.smartdict.network.model.ToggleFavoriteReq
import com.velnonex.smartdict.word.WordListActivity
import com.velnonex.smartdict.word.WordListLaunch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.word.IWordService

/** A signed-in user who has studied words on the replacement server, and the list screen as the word service opens it. */
object WordListTestSupport {
    /**
     * The getter builds a new API object from NetworkModule on each use, so calls made after
     * sign-in go out with the stored session.
     */
    private val records get() = NetworkModule.create(SmartDictWordRecordApi::class.java)

    /** The splash's bootstrap after consent (the page cache's database among it), then a new user's session. */
    fun signInNewUser() {
        TestServer.start()
        AppBootstrapRegistry.initialize(RuntimeEnvironment.getApplication())
        // The nanoTime suffix gives each call a different login code.
        val dto = runBlocking { AuthRepository.weixinAppLogin("wordlist-${System.nanoTime()}") }.getOrThrow()
        AccountTestSupport.storeSession(dto)
    }

    /** The book's words (id to spell) in book order. */
    fun bookWords(code: String): List<Pair<Int, String>> = runBlocking {
        // Reads page 1 with a page size of 200 only, so it returns at most 200 words. The tests
        // use it for cet4_core, which fits.
        NetworkModule.create(SmartDictWordApi::class.java).getPlatformWordList(code, 1, 200, "", "").data!!.list.map { it.id to it.spell }
    }

    fun study(wordId: Int, correct: Boolean, times: Int = 1) = runBlocking {
        // check throws IllegalStateException when the server refuses a record, so a broken setup
        // fails in @Before rather than in later asserts.
        repeat(times) { check(records.recordStudy(RecordStudyReq(wordId, if (correct) "correct" else "wrong")).isSuccess) }
    }

    fun favorite(wordId: Int) = runBlocking { check(records.toggleFavorite(ToggleFavoriteReq(wordId, true)).isSuccess) }

    fun master(wordId: Int) = runBlocking { check(records.markMastered(MarkMasteredReq(wordId, true)).isSuccess) }

    /** Opens the list through IWordService.openWordList, as the app's buttons do, then waits for the first page. */
    fun open(launch: WordListLaunch): WordListActivity {
        // A plain activity serves as the caller. Robolectric only records the intent that
        // openWordList starts, so that intent is taken from the host's shadow and built into a
        // real WordListActivity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ServiceManager.getService(IWordService::class.java)!!.openWordList(host, launch)
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(WordListActivity::class.java, intent).setup().get()
        waitLoaded(activity)
        return activity
    }

    fun waitLoaded(activity: WordListActivity) =
        waitUntil { activity.findViewById<View>(com.velnonex.smartdict.R.id.panel_loading).visibility == View.GONE }

    fun waitUntil(done: () -> Boolean) = AccountTestSupport.waitUntil(done)

    fun list(activity: WordListActivity): RecyclerView = activity.findViewById(com.velnonex.smartdict.R.id.list)

    /** Each row as the adapter binds it: the texts of its visible TextViews joined by "|". */
    fun rows(activity: WordListActivity): List<String> {
        val list = list(activity)
        val adapter = list.adapter!!
        // A day header, for example, reads like "今天|…|10个单词|▾".
        return (0 until adapter.itemCount).map { pos -> bind(list, pos).let { texts(it.itemView).joinToString("|") } }
    }

    fun bind(list: RecyclerView, pos: Int): RecyclerView.ViewHolder {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder is created and bound for each call, apart from what the RecyclerView has
        // laid out. rows and spells therefore see every position, even ones off screen.
        return adapter.createViewHolder(list, adapter.getItemViewType(pos)).also { adapter.bindViewHolder(it, pos) }
    }

    private fun texts(v: View): List<String> = when {
        // A view that is not VISIBLE drops out with all its children, so hidden badges or labels
        // never reach the joined row.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The spells of the word rows, in order. */
    fun spells(activity: WordListActivity): List<String> {
        val list = list(activity)
        // Rows without a wlwSpell view, such as headers and footers, give null and are dropped by
        // mapNotNull.
        return (0 until list.adapter!!.itemCount).mapNotNull { pos ->
            bind(list, pos).itemView.findViewById<TextView?>(com.velnonex.smartdict.R.id.wlwSpell)?.text?.toString()
        }
    }

    fun text(activity: WordListActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
}
