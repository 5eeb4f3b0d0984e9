/*
 * Drives the search screen end to end under Robolectric for a newly signed-in user on the test
 * server. Each test opens SearchActivity through the registered search service, types or taps, and
 * pumps the main looper with waitUntil while requests finish on other threads. It then checks the
 * views and the history that SearchHistoryStore persisted. setUp signs in before every test, and
 * tearDown removes any proxy services a test registered.
 */
package com.velnonex.smartdict.search

import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.search.SearchTestSupport.dropFakeServices
import com.velnonex.smartdict.search.SearchTestSupport.openSearch
import com.velnonex.smartdict.search.SearchTestSupport.registerWordCalls
import com.velnonex.smartdict.search.SearchTestSupport.signInNewUser
import com.velnonex.smartdict.search.SearchTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {

    @Before
    fun setUp() {
        // The login name carries System.nanoTime(), so each test signs in as a different account
        // on the test server.
        signInNewUser()
    }

    /**
     * JUnit runs this even after a failed test, so an IWordService proxy from registerWordCalls
     * never reaches a later test.
     */
    @After
    fun tearDown() = dropFakeServices()

    private fun SearchActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SearchActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * A RecyclerView creates no view holders until it is measured and laid out, so this forces a
     * 1080×1920 layout before findViewHolderForAdapterPosition is called.
     */
    private fun SearchActivity.rows() = findViewById<RecyclerView>(R.id.list).also { it.measure(0, 0); it.layout(0, 0, 1080, 1920) }
    /**
     * Every child of the chip row is cast to TextView; a child of another type would throw
     * ClassCastException.
     */
    private fun SearchActivity.chips(id: Int) = findViewById<LinearLayout>(id).let { l -> (0 until l.childCount).map { l.getChildAt(it) as TextView } }
    /**
     * Reads the persisted list rather than the chips, so assertions see what the store kept.
     */
    private fun SearchActivity.history() = SearchHistoryStore.loadHistory(this)

    @Test
    fun typingSearchesAfterTheDebounceWithoutHistory_searchKeyAndHistoryChipSaveTheWord() {
        val screen = openSearch()
        // With the box still empty, the recognize entry row is visible.
        assertTrue(screen.shown(R.id.ll_recognize_entry))
        screen.findViewById<EditText>(R.id.et_keyword).setText("ABAND")

        // Nothing is asked before 250 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // After 200 ms of looper time, which is below the 250 ms debounce, a 300 ms real sleep and
        // idle() let the typed search start. The status therefore shows the loading text before
        // any result arrives.
        assertEquals("加载中…", screen.text(R.id.tv_status))
        waitUntil { screen.shown(R.id.list) }

        assertEquals("共 1 个结果", screen.text(R.id.tv_result_header))
        val row = screen.rows().findViewHolderForAdapterPosition(0)!!.itemView
        val spell = row.findViewById<TextView>(R.id.tv_item_spell).text as Spanned
        val span = spell.getSpans(0, spell.length, ForegroundColorSpan::class.java).single()
        // The match is highlighted with a single ForegroundColorSpan over indices 0 until 5, which
        // is the length of "ABAND". The highlight appears although the typed text was upper case
        // and the spelling is lower case.
        assertEquals("abandon" to (0 until 5), spell.toString() to (spell.getSpanStart(span) until spell.getSpanEnd(span)))
        assertEquals("v. 放弃；抛弃", row.findViewById<TextView>(R.id.tv_item_def).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.tv_item_book_tag).text.startsWith("📖 "))
        assertEquals("★ 新词", row.findViewById<TextView>(R.id.tv_item_status).text.toString())
        // A search started only by typing writes nothing to history.
        assertEquals(emptyList<String>(), screen.history())

        // The keyboard's Search key searches at once and keeps the word.
        screen.findViewById<EditText>(R.id.et_keyword).setText("absorb")
        screen.findViewById<EditText>(R.id.et_keyword).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Requiring itemCount == 1 as well keeps the wait from passing on the list still shown
        // from the "ABAND" search.
        waitUntil { screen.shown(R.id.list) && screen.rows().adapter!!.itemCount == 1 }
        assertEquals(listOf("absorb"), screen.history())

        // Clearing the box shows the history; its chip searches again and moves the word to the front.
        SearchHistoryStore.addHistory(screen, "adapt")
        screen.findViewById<View>(R.id.btn_clear).performClick()
        // "adapt" was added last, so its chip comes first.
        assertEquals(listOf("adapt", "absorb"), screen.chips(R.id.ll_history_chips).map { it.text.toString() })
        // Index 1 is the "absorb" chip; tapping it fills the box, searches, and moves "absorb"
        // ahead of "adapt".
        screen.chips(R.id.ll_history_chips)[1].performClick()
        waitUntil { screen.shown(R.id.list) }
        assertEquals("absorb", screen.text(R.id.et_keyword))
        assertEquals(listOf("absorb", "adapt"), screen.history())

        screen.findViewById<View>(R.id.btn_show_history).performClick()
        // Clearing the history empties the store, hides ll_history, and puts the hint back in the
        // status line.
        screen.findViewById<View>(R.id.btn_clear_history).performClick()
        assertEquals(emptyList<String>(), screen.history())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_history).visibility)
        assertEquals(screen.getString(R.string.search_hint), screen.text(R.id.tv_status))
    }

    @Test
    fun historyKeepsTenWordsNewestFirstAndIgnoresCase() {
        val screen = openSearch()
        for (i in 1..11) SearchHistoryStore.addHistory(screen, "word$i")
        SearchHistoryStore.addHistory(screen, "WORD5")
        // Worked case: after word1..word11, the cap of ten has dropped word1. "WORD5" then
        // replaces word5 regardless of case, keeps its own casing and goes to the front, so word6
        // is followed directly by word4.
        val expected = listOf("WORD5", "word11", "word10", "word9", "word8", "word7", "word6", "word4", "word3", "word2")
        assertEquals(expected, screen.history())
    }

    @Test
    fun pendingFollowUpOffersSuggestions_aReadyAnswerGoesOnTop_nothingSaysNoResults() {
        // Typed, then the keyboard's Search key at once: the typed search's debounce doesn't come after it.
        val screen = openSearch()
        screen.findViewById<EditText>(R.id.et_keyword).setText("abandn")
        screen.findViewById<EditText>(R.id.et_keyword).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { screen.shown(R.id.sv_suggestions) }
        // Advancing the looper past the 250 ms debounce and checking again shows that no late
        // typed search replaces the suggestions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(screen.shown(R.id.sv_suggestions))
        assertEquals("你是不是要找：", screen.text(R.id.tv_deepseek_text))
        val chip = screen.chips(R.id.ll_suggestions).single()
        assertEquals("abandon", chip.text.toString())
        chip.performClick()
        waitUntil { screen.shown(R.id.list) }
        assertEquals("abandon", screen.text(R.id.et_keyword))
        // Both the chosen suggestion and the misspelling are kept, with the chosen word newest.
        assertEquals(listOf("abandon", "abandn"), screen.history())

        // An inflected form has no hit of its own; the follow-up answers with its base word.
        val ready = openSearch("abandoned")
        waitUntil { ready.shown(R.id.list) }
        assertEquals("共 1 个结果", ready.text(R.id.tv_result_header))
        // When the follow-up returns a ready result, its panel stays hidden and the result is
        // listed instead.
        assertEquals(View.GONE, ready.findViewById<View>(R.id.ll_deepseek).visibility)
        val row = ready.rows().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("abandon", row.findViewById<TextView>(R.id.tv_item_spell).text.toString())

        val none = openSearch("qqqqqqqq")
        // With no hit and no follow-up answer, the no-results text shows and the follow-up panel
        // stays hidden.
        waitUntil { none.text(R.id.tv_status) == "没有找到相关单词" && none.shown(R.id.tv_status) && !none.shown(R.id.ll_deepseek) }
    }

    @Test
    fun openingAResultOpensItsWordThroughTheWordService() {
        // Registered before openSearch, so the screen's lookup of IWordService gets this recording
        // proxy.
        val calls = registerWordCalls()
        val screen = openSearch("achieve")
        waitUntil { screen.shown(R.id.list) }
        screen.rows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        // Each recorded call holds openWordBook's arguments after the context, destructured here
        // as book code, book name and word id.
        val (bookCode, bookName, wordId) = calls.single()
        assertEquals("", bookCode)
        assertTrue((bookName as String).isNotBlank())
        assertTrue(wordId as Int > 0)
        // Opening a result also saves the searched word to history.
        assertEquals(listOf("achieve"), screen.history())
        // No toast appeared on the way to the word screen.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
