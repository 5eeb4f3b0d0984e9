/*
 * Checks that the home tab shows what the test server holds for a newly signed-in user: the study
 * counts, the week chart, recent words, the review reminder, the buddy strip and notifications.
 * Each test first calls signInNewUser, which starts the server and stores a session, then seeds
 * data through the real API clients. After that it launches the fragment and polls with waitUntil,
 * because the tab loads its data asynchronously. Taps that would leave home land in the WordCalls
 * recorder, so registerWordCalls must run before the clicks that are checked.
 */
package com.velnonex.smartdict.home

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.home.HomeTestSupport.launchHome
import com.velnonex.smartdict.home.HomeTestSupport.recreateHome
import com.velnonex.smartdict.home.HomeTestSupport.registerWordCalls
import com.velnonex.smartdict.home.HomeTestSupport.signInNewUser
import com.velnonex.smartdict.home.HomeTestSupport.startBook
import com.velnonex.smartdict.home.HomeTestSupport.waitUntil
import com.velnonex.smartdict.network.api.SmartDictBuddyRecordApi
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.api.SmartUserProfileApi
import com.velnonex.smartdict.network.model.BuddyActionReq
import com.velnonex.smartdict.network.model.BuddyInviteFromShareReq
import com.velnonex.smartdict.network.model.MarkMasteredReq
import com.velnonex.smartdict.network.model.RecordStudyReq
import com.velnonex.smartdict.network.model.ToggleFavoriteReq
import com.velnonex.smartdict.storage.PropertyStorage
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SmartDictApplication::class)
class HomeTabTest {

    /**
     * Both properties are getters, so each use builds a client at call time, after signInNewUser
     * has stored the session.
     */
    private val records get() = ServiceFactory.create(SmartDictWordRecordApi::class.java)
    private val buddyApi get() = ServiceFactory.create(SmartDictBuddyRecordApi::class.java)

    /**
     * Returns the text of the TextView with the given id as a plain String, for equality checks.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the chart's private days field through reflection, so renaming that field breaks this
     * at run time rather than at compile time.
     */
    @Suppress("UNCHECKED_CAST")
    private fun chartDays(chart: WeekChartView) =
        WeekChartView::class.java.getDeclaredField("days").apply { isAccessible = true }.get(chart) as List<WeekChartView.Day>

    @Test
    fun studiedUserSeesTheServersCountsAndChart_recentWordAndQuickCountOpenTheirWords() {
        signInNewUser()
        // The three returned word ids are the first study words of the book that was just made
        // current.
        val words = startBook("cet6", 3)
        runBlocking {
            // words[0] is studied and favourited, words[1] fails three times, and words[2] is
            // studied and marked mastered.
            records.recordStudy(RecordStudyReq(words[0], "correct", "cet6"))
            // Three misses make a mistake word at the default threshold.
            repeat(3) { records.recordStudy(RecordStudyReq(words[1], "wrong", "cet6")) }
            records.recordStudy(RecordStudyReq(words[2], "correct", "cet6"))
            records.toggleFavorite(ToggleFavoriteReq(words[0], true))
            records.markMastered(MarkMasteredReq(words[2], true, "cet6"))
        }
        // The summary comes from the server before launch, so values such as duration and daily
        // stats are compared against it rather than hard-coded.
        val summary = runBlocking { records.homeSummary().data!! }
        val goal = runBlocking { ServiceFactory.create(SmartUserProfileApi::class.java).getStudySettings().data!!.dailyGoal }
        // Five study records over three distinct words give a week total of 3, with one mistake,
        // one favourite and one mastered word.
        assertEquals(listOf(1, 1, 1, 3), listOf(summary.mistakeCount, summary.favoriteCount, summary.masteredCount, summary.weekWordsTotal))
        // Registered before launch so that every tap from home is recorded.
        val wordCalls = registerWordCalls()

        val root = launchHome().second.requireView()
        val grid = root.findViewById<LinearLayout>(R.id.gridRecentWords)
        // Waits for both the book name and the recent-word grid, since they fill in separately.
        waitUntil { root.text(R.id.tvBookName) == "大学英语六级高频词" && grid.childCount > 0 }

        assertEquals(View.GONE, root.findViewById<View>(R.id.tvLoginHint).visibility)
        assertEquals(listOf("1", "1", "1"), listOf(R.id.tvQuickMistake, R.id.tvQuickFavorite, R.id.tvQuickMastered).map { root.text(it) })
        assertEquals("本周 3 词 · ${summary.weekDurationMin} 分钟", root.text(R.id.tvChartSummary))
        val days = chartDays(root.findViewById(R.id.weekChart))
        assertEquals(summary.weeklyStats.map { it.value }, days.map { it.value })
        // The daily goal from the study settings is drawn on all seven days.
        assertEquals(List(7) { goal }, days.map { it.goal })
        // Today is the last of the seven days.
        assertEquals(listOf(false, false, false, false, false, false, true), days.map { it.isToday })

        assertEquals(summary.recentWords.size, grid.childCount)
        val first = grid.getChildAt(0) as LinearLayout
        assertEquals(summary.recentWords[0].spell, (first.getChildAt(0) as TextView).text.toString())
        // The recent-word tap must open the book at that word's id, and the quick mistake entry
        // must open the mistake list with the "all" filter.
        first.performClick()
        root.findViewById<View>(R.id.quickMistake).performClick()
        assertEquals(
            listOf("book::大学英语六级高频词:${summary.recentWords[0].wordId}", "list:__mistake__:all"),
            wordCalls.calls,
        )
    }

    @Test
    fun continueWithReviewsDue_remindsTwiceADay_reviewOpensReviewMode_learnNewOpensTheBook_snoozeIsStored() {
        signInNewUser()
        // Clears the stored snooze and the per-day popup date and count, so that state from
        // earlier runs cannot hide or skip the reminder.
        listOf("review_reminder_snooze_until_ms", "review_reminder_popup_date", "review_reminder_popup_count")
            .forEach(PropertyStorage::remove)
        val zone = TimeZone.getDefault()
        // Changes the default zone and refreshes ClientContext so that the next requests carry the
        // new zone.
        fun deviceZone(zone: TimeZone) {
            TimeZone.setDefault(zone)
            ClientContext.refreshTimezone()
        }
        try {
            // Studied "yesterday": the server's day follows the device zone each request carries.
            deviceZone(TimeZone.getTimeZone("Etc/GMT+12"))
            val words = startBook("cet6", 2)
            runBlocking { words.forEach { records.recordStudy(RecordStudyReq(it, "correct", "cet6")) } }
            deviceZone(TimeZone.getTimeZone("Etc/GMT-14"))
            // Both words studied under the earlier zone are now due for review.
            assertEquals(2, runBlocking { records.homeSummary().data!!.reviewDueCount })
            val wordCalls = registerWordCalls()
            var fragment = launchHome().second
            var root = fragment.requireView()
            waitUntil { root.text(R.id.tvBookName) == "大学英语六级高频词" }
            // Looks the dialog up by tag in whichever fragment is current, and returns null once
            // it is dismissed.
            fun reminder() = fragment.childFragmentManager.findFragmentByTag("ReviewReminderDialog") as ReviewReminderDialog?
            fun continueAndWait() {
                root.findViewById<View>(R.id.btnHomeContinue).performClick()
                // Idling the main looper lets the click's posted work run, so the dialog is
                // attached before it is looked up.
                shadowOf(Looper.getMainLooper()).idle()
            }

            continueAndWait()
            val firstView = reminder()!!.requireView()
            assertEquals("有 2 个单词需要复习，先复习一下吧", firstView.text(R.id.tvMessage))
            // Choosing review opens the word home and must leave the snooze unset.
            firstView.findViewById<View>(R.id.btnReviewDue).performClick()
            waitUntil { reminder() == null }
            assertEquals(listOf("review"), wordCalls.calls)
            assertEquals(0L, PropertyStorage.getLong("review_reminder_snooze_until_ms"))

            // The second Continue shows the reminder again, and the snooze row is ticked before
            // the rotation.
            continueAndWait()
            reminder()!!.requireView().findViewById<View>(R.id.rowSnooze).performClick()
            // A rotation with the reminder open: the restored one keeps the tick and still opens the book.
            fragment = recreateHome()
            root = fragment.requireView()
            waitUntil { root.text(R.id.tvBookName) == "大学英语六级高频词" }
            reminder()!!.requireView().findViewById<View>(R.id.btnLearnNew).performClick()
            waitUntil { reminder() == null }
            // After the rotation, learning new words opens the current book at word 0.
            assertEquals(listOf("review", "book:cet6:大学英语六级高频词:0"), wordCalls.calls)
            // One week is 604,800,000 ms; the one-minute slack allows for the time between storing
            // the snooze and this check.
            val week = 7L * 24 * 60 * 60 * 1000
            assertTrue(PropertyStorage.getLong("review_reminder_snooze_until_ms") > System.currentTimeMillis() + week - 60_000)

            // Without the snooze, the third Continue of the day still opens the book directly.
            PropertyStorage.remove("review_reminder_snooze_until_ms")
            continueAndWait()
            assertNull(reminder())
            assertEquals("book:cet6:大学英语六级高频词:0", wordCalls.calls.last())
            // Three calls in total show that the third Continue added only the book call.
            assertEquals(3, wordCalls.calls.size)
        } finally {
            // Restores the saved zone so that later tests see the device zone unchanged.
            deviceZone(zone)
        }
    }

    @Test
    fun buddyStripShowsTheBuddy_aBuddyRemovedInTheSheetLeavesTheStripAndTheCache() {
        // The second sign-in leaves that user as the current session, which the cache checks use.
        val inviter = signInNewUser()
        val me = signInNewUser()
        // The current user is invited through the first user's share, then accepts the invitation.
        val record = runBlocking { buddyApi.inviteFromShare(BuddyInviteFromShareReq(inviter)).data!! }
        runBlocking { buddyApi.acceptInvite(BuddyActionReq(record.id)) }
        val (activity, fragment) = launchHome()
        val root = fragment.requireView()
        val strip = root.findViewById<RecyclerView>(R.id.rvBuddies)
        // Waits for both the strip and the cached dashboard, which are updated separately.
        waitUntil { strip.adapter!!.itemCount == 1 && HomeRepository.readCachedDashboard(me)?.buddies?.size == 1 }
        assertEquals(View.VISIBLE, strip.visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.tvBuddies).visibility)

        // What the buddy detail sheet does on remove.
        runBlocking { buddyApi.removeBuddy(BuddyActionReq(record.id)) }
        // Removes the record on the server, drops it from the home cache, and posts the removal
        // result with the record id.
        ServiceManager.getService(IHomeService::class.java)!!.removeBuddyFromCache(record.id)
        activity.supportFragmentManager.setFragmentResult("smartdict_buddy_removed", bundleOf("record_id" to record.id))
        waitUntil { strip.adapter!!.itemCount == 0 }

        // With no buddies the strip is hidden and the text prompt to add one appears in its place.
        assertEquals(View.GONE, strip.visibility)
        assertEquals("还没有学习搭子，点此添加", root.text(R.id.tvBuddies))
        assertEquals(emptyList<Any>(), HomeRepository.readCachedDashboard(me)!!.buddies)
    }

    @Test
    fun notificationButtonListsTheUsersNotifications() {
        // Creating an invitation gives the current user a notification to list next to the welcome
        // message.
        val inviter = signInNewUser()
        signInNewUser()
        runBlocking { buddyApi.inviteFromShare(BuddyInviteFromShareReq(inviter)) }
        val (_, fragment) = launchHome()
        fragment.requireView().findViewById<View>(R.id.btnNotification).performClick()
        // Waits first for the dialog's view and then for its rows, since the list fills after the
        // dialog opens.
        waitUntil { fragment.childFragmentManager.findFragmentByTag("NotificationDialog")?.view != null }
        val list = fragment.childFragmentManager.findFragmentByTag("NotificationDialog")!!
            .requireView().findViewById<LinearLayout>(R.id.notifyList)
        waitUntil { list.childCount > 0 }

        // Each row's first child holds its title, and titles are matched by prefix.
        val titles = (0 until list.childCount).map {
            ((list.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text.toString()
        }
        // The title list is passed as the message, so a failure shows what was actually listed.
        assertTrue(titles.toString(), titles.any { it.startsWith("学习搭子邀请") })
        assertTrue(titles.toString(), titles.any { it.startsWith("欢迎来到 SmartDict") })
    }
}
