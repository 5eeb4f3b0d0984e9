/*
 * Tests the pronunciation-evaluation overlay on the learning screen. Setup signs a user in, runs
 * the app bootstrap, grants the microphone permission and feeds ShadowAudioRecord a synthetic
 * voice. Each test opens the learning screen, waits until the card and the overlay are up, and
 * taps the floating ball to show the result box. It then records through the box's button or seeds
 * rounds straight into PronEvalRepository. Saved rounds are read back through PageCacheStore's
 * DAO, keyed by the spell trimmed and lowercased, and compared with the box's round lines.
 */
package com.velnonex.smartdict.word.pron

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.velnonex.smartdict.R
import com.velnonex.smartdict.profile.ProfileExtrasRepository
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.WordLearnActivity
import com.velnonex.smartdict.word.WordTestSupport
import com.velnonex.smartdict.word.WordTestSupport.currentCard
import com.velnonex.smartdict.word.WordTestSupport.waitUntil
import com.velnonex.smartdict.word.ise.PronEvalResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class PronEvalControllerTest {

    /**
     * Kept so the web-scoring test can wait for this user's cached platform info.
     */
    private var userId = 0

    @Before
    fun setUp() {
        userId = WordTestSupport.signInNewUser()
        AppBootstrapRegistry.initialize(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        speak()
    }

    @After
    fun tearDown() {
        // The audio source set through ShadowAudioRecord is static, so it is cleared to keep one
        // test's source from reaching the next.
        ShadowAudioRecord.clearSource()
    }

    /** The microphone hears a 0.8 s tone between 0.4 s and 1.2 s, then silence. */
    private fun speak() {
        var pos = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Writes 16-bit little-endian PCM at 16 kHz, two bytes per sample, low byte first.
                // pos counts samples across calls, so the tone runs from sample 6400 (0.4 s) to
                // 19200 (1.2 s) whatever the read sizes.
                for (i in 0 until sizeInBytes / 2) {
                    val t = pos++ / 16000.0
                    val s = if (t in 0.4..1.2) (8000 * sin(2 * PI * 220 * t)).toInt() else 0
                    audioData[offsetInBytes + 2 * i] = s.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
                }
                // Reports every requested byte as filled.
                return sizeInBytes
            }
        })
    }

    private fun openLoaded(): WordLearnActivity {
        val activity = WordTestSupport.open().get()
        // The overlay is added to the content view only once the card is shown, so all three
        // conditions are awaited together.
        waitUntil { activity.adapter.itemCount > 0 && currentCard(activity)?.view != null && overlay(activity)?.visibility == View.VISIBLE }
        return activity
    }

    private fun overlay(activity: WordLearnActivity): PronEvalOverlayView? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<PronEvalOverlayView>().firstOrNull()
    }

    private fun tapBall(view: PronEvalOverlayView) {
        val now = SystemClock.uptimeMillis()
        // Down and up at the same point 50 ms apart make a tap rather than a drag.
        view.ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    private fun lines(view: PronEvalOverlayView): List<String> {
        val list = view.box.findViewById<LinearLayout>(R.id.pron_rounds)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun spell(activity: WordLearnActivity) = activity.words[activity.findViewById<ViewPager2>(R.id.pager_words).currentItem].spell

    private fun rounds(word: String) = runBlocking { PageCacheStore.pronEvalDao.getRoundsDescending(word.trim().lowercase()) }

    private fun record(view: PronEvalOverlayView) {
        val button = view.box.findViewById<View>(R.id.pron_btn_record)
        // The record button is not enabled at once, so the click waits for it.
        waitUntil { button.isEnabled }
        button.performClick()
    }

    private fun seed(word: String, round: Int, dir: File): String {
        // A 2048-byte file stands in for each round's audio, so the tests can check that removing
        // a round deletes its file.
        val path = File(dir, "$round.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }.absolutePath
        // The first score is 50 plus the round, so round 1 shows 总分 51 and round 2 shows 总分 52.
        runBlocking { PronEvalRepository.save(word, round, PronEvalResult(50 + round, 60, 70, 80, 90, "tip $round", null, ""), path) }
        return path
    }

    @Test
    fun aRoundIsRecordedScoredThroughTheEngineAndSaved() {
        val activity = openLoaded()
        val view = overlay(activity)!!
        assertEquals(View.VISIBLE, view.tooltip.visibility)
        tapBall(view)
        assertTrue(view.isBoxVisible())
        // Opening the box hides the tooltip and stores that it was dismissed for a non-VIP user.
        assertEquals(View.GONE, view.tooltip.visibility)
        assertTrue(PropertyStorage.getBoolean("pron_eval_tooltip_dismissed_non_vip"))

        record(view)
        val word = spell(activity)
        waitUntil { lines(view).any { it.contains("总分") } }
        val saved = rounds(word).single()
        assertEquals(1, saved.roundIndex)
        assertTrue(saved.rawXml.contains("total_score"))
        // 44 bytes is a standard WAV header, and 16000 × 2 × 4 = 128000 bytes is four seconds of
        // 16-bit mono. A longer file means more than four seconds were recorded.
        assertTrue(File(saved.audioPath).length() > 44 + 16000 * 2 * 4)
        assertTrue(lines(view).single().startsWith("第 1 次  总分 ${saved.overall}"))
        assertTrue(view.box.findViewById<View>(R.id.pron_btn_record).isEnabled)
    }

    @Test
    fun theEleventhRoundRemovesTheOldest() {
        val activity = openLoaded()
        val word = spell(activity)
        val dir = File(activity.filesDir, "seeded")
        val first = seed(word, 1, dir)
        // Rounds 1 to 10 fill the word's history before the new recording.
        for (round in 2..10) seed(word, round, dir)
        val view = overlay(activity)!!
        tapBall(view)
        waitUntil { lines(view).size == 10 }

        record(view)
        // Waits for round 11 to be saved, the list to be back at ten lines and no line still
        // showing 评分中.
        waitUntil { rounds(word).any { it.roundIndex == 11 } && lines(view).size == 10 && lines(view).none { it.contains("评分中") } }
        // The eleventh round pushes out round 1 together with its audio file. The list stays
        // oldest first and now starts at round 2.
        assertEquals((2..11).toList(), rounds(word).map { it.roundIndex }.sorted())
        assertFalse(File(first).exists())
        assertTrue(lines(view).first().startsWith("第 2 次"))
    }

    @Test
    fun forcedWebScoringSendsTheRecordingToTheServer() {
        val activity = openLoaded()
        // The platform info that the VIP check fetches sets the flag; forced here once that fetch is in.
        waitUntil { ProfileExtrasRepository.getCachedPlatformInfo(userId) != null }
        Thread.sleep(100)
        PropertyStorage.putBoolean("pron_eval_force_webapi", true)
        val view = overlay(activity)!!
        tapBall(view)
        record(view)
        val word = spell(activity)
        waitUntil { rounds(word).isNotEmpty() && lines(view).any { it.contains("总分") } }
        val saved = rounds(word).single()
        // Web scoring stores no raw XML, unlike the engine round in the first test, whose XML
        // holds total_score.
        assertEquals("", saved.rawXml)
        assertTrue(saved.overall > 0)
        assertTrue(lines(view).single().contains(saved.tip!!))
    }

    @Test
    fun aMicrophoneFailureFallsBackToTheWebAndShowsItsError() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read returns a negative count instead of audio, so recording cannot start.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = -3
        })
        val activity = openLoaded()
        val view = overlay(activity)!!
        tapBall(view)
        record(view)
        waitUntil { lines(view).any { it.contains("评测失败") } }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("录音启动失败"))
        // A failed round is shown in the box but never saved, and the button is enabled again.
        assertTrue(rounds(spell(activity)).isEmpty())
        assertTrue(view.box.findViewById<View>(R.id.pron_btn_record).isEnabled)
    }

    @Test
    fun changingWordShowsThatWordsRounds() {
        val activity = openLoaded()
        val dir = File(activity.filesDir, "seeded")
        val firstWord = spell(activity)
        seed(firstWord, 1, dir)
        // The word on the second pager page, which the test later switches to.
        val secondWord = activity.words[1].spell
        seed(secondWord, 1, dir)
        seed(secondWord, 2, dir)
        val view = overlay(activity)!!
        tapBall(view)
        waitUntil { lines(view).size == 1 }

        activity.findViewById<ViewPager2>(R.id.pager_words).currentItem = 1
        waitUntil { lines(view).size == 2 }
        // Each line's first text line holds the round and the total; the rest follows after the
        // line break.
        assertEquals(listOf("第 1 次  总分 51", "第 2 次  总分 52"), lines(view).map { it.substringBefore("\n") })
    }

    @Test
    fun pastTheGlobalLimitTheLeastRecentlyUsedWordGoesFirst() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "seeded")
        // A limit of two saved rounds across all words.
        PropertyStorage.putInt(2, "pron_eval_max_records")
        seed("apple", 1, File(dir, "apple"))
        // The short pauses keep each save and touch at a distinct time, so their order of use is
        // unambiguous.
        Thread.sleep(5)
        val pear = seed("pear", 1, File(dir, "pear"))
        Thread.sleep(5)
        // Touching " Apple " marks apple as used, which leaves pear as the least recently used
        // word. Saving kiwi, the third round over the limit of two, removes pear and its file.
        runBlocking { PronEvalRepository.touchWord(" Apple ") }
        Thread.sleep(5)
        seed("kiwi", 1, File(dir, "kiwi"))
        assertEquals(1, rounds("apple").size)
        assertTrue(rounds("pear").isEmpty())
        assertFalse(File(pear).exists())
        assertEquals(1, rounds("kiwi").size)
    }
}
