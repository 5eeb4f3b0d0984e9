/*
 * Runs WordLearnActivity against the test server for a newly signed-in user, in both learning and
 * review modes. Tests click through the current card in the ViewPager2 and wait with waitUntil
 * while requests complete on other threads. Results are checked twice: on screen, and on the
 * server through serverWord. Some tests change shared state (the stored token, the default time
 * zone, the media info provider, the app bootstrap); the token and time-zone tests put their
 * values back when they finish.
 */
package com.velnonex.smartdict.word

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.WordTestSupport.currentCard
import com.velnonex.smartdict.word.WordTestSupport.open
import com.velnonex.smartdict.word.WordTestSupport.serverWord
import com.velnonex.smartdict.word.WordTestSupport.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WordLearnActivityTest {

    @Before
    fun signIn() {
        WordTestSupport.signInNewUser()
    }

    private fun text(activity: WordLearnActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The pager attaches the card fragment after the adapter has items, so waiting for both keeps
     * currentCard's view non-null.
     */
    private fun loaded(activity: WordLearnActivity) = waitUntil { activity.adapter.itemCount > 0 && currentCard(activity)?.view != null }

    @Test
    fun learnBatchAndMarkOneMasteredAfterConfirm() {
        val activity = open().get()
        loaded(activity)
        // A learning session loads a batch of 10 words.
        assertEquals(10, activity.adapter.itemCount)
        val first = activity.adapter.getItemId(0).toInt()
        assertEquals(serverWord(first).spell, currentCard(activity)!!.requireView().findViewById<TextView>(R.id.tv_spell).text.toString())
        assertEquals("今日已背 0 个单词", text(activity, R.id.tv_learned_today))

        activity.findViewById<TextView>(R.id.btn_mastered).performClick()
        // The mastered action asks for confirmation first, through a dialog with this tag.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("MasteredConfirmDialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("MasteredConfirmDialog") as DialogFragment
        dialog.requireView().findViewById<TextView>(R.id.btn_ok).performClick()

        // Waiting on the server flag rather than the UI shows the confirmed mark was sent before
        // the counter and page are checked.
        waitUntil { serverWord(first).mastered }
        assertEquals("今日已背 1 个单词", text(activity, R.id.tv_learned_today))
        // After marking, the pager has moved on to the second word.
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.pager_words).currentItem)
    }

    @Test
    fun wrongSpellingIsRecordedAndCountsAnEncounter() {
        val activity = open().get()
        loaded(activity)
        val wordId = activity.adapter.getItemId(0).toInt()
        val input = currentCard(activity)!!.requireView().findViewById<EditText>(R.id.et_spell)
        input.setText("zzz")
        // IME_ACTION_DONE submits the spelling, as the keyboard's Done key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)

        // A wrong spelling is recorded on the server and counts as the first encounter with the
        // word.
        waitUntil { serverWord(wordId).encounterCount == 1 }
        assertEquals("✗ 正确拼写：${serverWord(wordId).spell}",
            currentCard(activity)!!.requireView().findViewById<TextView>(R.id.tv_spell_result).text.toString())
        assertEquals("✦ 第 1 次与这个词相遇 ✦", text(activity, R.id.tv_encounter))
    }

    @Test
    fun refusedFavoriteIsRolledBack() {
        val activity = open().get()
        loaded(activity)
        val wordId = activity.adapter.getItemId(0).toInt()
        val favorite = currentCard(activity)!!.requireView().findViewById<TextView>(R.id.btn_favorite)
        val token = PropertyStorage.getString("token", "")
        // An invalid token makes the favorite request fail.
        PropertyStorage.putString("token", "expired-token")
        favorite.performClick()
        // The button flips at once, before any reply arrives.
        assertEquals("★ 已收藏", favorite.text.toString())

        waitUntil { ShadowToast.getTextOfLatestToast() == "收藏失败" }
        // After the failure toast, the card shows the unfavorited label again.
        assertEquals("☆ 收藏", currentCard(activity)!!.requireView().findViewById<TextView>(R.id.btn_favorite).text.toString())
        // The real token is restored before the final check on the server.
        PropertyStorage.putString("token", token)
        assertEquals(false, serverWord(wordId).favorite)
    }

    @Test
    fun reviewModeMarksDueWordsReviewed() {
        val zone = TimeZone.getDefault()
        try {
            // Words studied "yesterday" (a zone 26 hours behind) are due today in the app's zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
            // The default zone is changed first, and refreshTimezone then lets ClientContext pick
            // it up.
            ClientContext.refreshTimezone()
            val learn = open().get()
            loaded(learn)
            val due = (0 until 2).map { learn.adapter.getItemId(it).toInt() }
            // Recording each word as "wrong" in the earlier zone makes it due for review once the
            // clock moves to the later zone.
            due.forEach { runBlocking { WordRepository.recordStudy(it, "wrong", WordTestSupport.BOOK, null, false) } }
            // Pacific/Kiritimati is UTC+14 and Etc/GMT+12 is UTC−12, so the two days differ.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
            ClientContext.refreshTimezone()

            val controller = open(review = true)
            val activity = controller.get()
            loaded(activity)
            // Review mode lists exactly the two words studied above, in any order.
            assertEquals(due.toSet(), (0 until activity.adapter.itemCount).map { activity.adapter.getItemId(it).toInt() }.toSet())
            assertEquals("✓ 已复习", text(activity, R.id.btn_mastered))
            val first = activity.adapter.getItemId(0).toInt()
            activity.findViewById<TextView>(R.id.btn_mastered).performClick()

            // The first encounter came from the recorded study; reviewing adds the second.
            waitUntil { serverWord(first).encounterCount == 2 }
            waitUntil { text(activity, R.id.tv_learned_today) == "今日已复习 1 个单词" }
            assertEquals(1, activity.findViewById<ViewPager2>(R.id.pager_words).currentItem)

            // The review info shown for the current word is shown again when the screen is recreated.
            activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_failure, 0)
            fun info(screen: WordLearnActivity) = (screen.supportFragmentManager.findFragmentByTag("WordReviewInfoDialog") as DialogFragment?)
                ?.view?.let { view -> listOf(R.id.tvDialogWord, R.id.tvDialogInterval).map { view.findViewById<TextView>(it).text.toString() } }
            waitUntil { info(activity) != null }
            val shown = info(activity)!!
            assertNotEquals("", shown[0])
            // recreate() builds a new activity; the dialog must show the same word and interval
            // text.
            assertEquals(shown, info(controller.recreate().get()))
        } finally {
            // The finally block restores the zone even when an assertion fails, so later tests run
            // in the original zone.
            TimeZone.setDefault(zone)
            ClientContext.refreshTimezone()
        }
    }

    @Test
    fun reportWithRefetchReplacesTheAdvancedContent() {
        val activity = open().get()
        loaded(activity)
        val card = { currentCard(activity)!!.requireView() }
        card().findViewById<TextView>(R.id.btn_advanced).performClick() // unlock, within the daily quota
        // The label change shows the unlock finished and the same button now generates content.
        waitUntil { card().findViewById<TextView>(R.id.btn_advanced).text.toString() == "生成进阶内容" }
        card().findViewById<TextView>(R.id.btn_advanced).performClick() // generate
        waitUntil { activity.words[0].advanced != null }
        // The reference is kept so the identity check below can tell a new object apart from an
        // updated one.
        val before = activity.words[0].advanced

        card().findViewById<TextView>(R.id.btn_report).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("ReportDialog") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("ReportDialog") as DialogFragment).requireDialog()
        // Marks the error as etymology before confirming the report.
        dialog.findViewById<TextView>(R.id.btn_err_etymology).performClick()
        dialog.findViewById<TextView>(R.id.btn_report_ok).performClick()

        waitUntil { ShadowToast.getTextOfLatestToast() == "进阶内容已更新" }
        // !== compares identity, so this proves the report replaced the object and did not just
        // leave it in place.
        assertTrue(activity.words[0].advanced !== before)
        assertEquals(false, activity.words[0].advancedLocked)
    }

    @Test
    fun tappingTheWordPlaysTheAudioItJustDownloaded() {
        val sources = mutableListOf<DataSource>()
        // Every data source the player is given is recorded, and each one gets 300 ms of duration
        // and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { sources += it; ShadowMediaPlayer.MediaInfo(300, 0) }
        // After the consent the splash runs the bootstrap, which sets up the audio cache.
        AppBootstrapRegistry.initialize(RuntimeEnvironment.getApplication())
        val activity = open().get()
        loaded(activity)
        currentCard(activity)!!.requireView().findViewById<View>(R.id.tv_spell).performClick()
        waitUntil { sources.isNotEmpty() }
        // The downloaded file plays, not the URL that the error path falls back to.
        val url = serverWord(activity.adapter.getItemId(0).toInt()).ukAudioUrl!!
        // The first source played differs from the word's UK audio URL, so the downloaded file was
        // used.
        assertNotEquals(DataSource.toDataSource(url), sources.first())
    }

    @Test
    fun studyTimeReachesTheServerOnPause() {
        val controller = open()
        loaded(controller.get())
        // Waits 31 seconds of real time on the word screen before pausing.
        Thread.sleep(31_000)
        controller.pause()

        val api = NetworkModule.create(SmartDictWordRecordApi::class.java)
        // The pause sends the study time, and the report's text is expected to show durationMin=1
        // for those 31 seconds.
        waitUntil { runBlocking { api.studyReport(7).data }.toString().contains("durationMin=1") }
    }
}
