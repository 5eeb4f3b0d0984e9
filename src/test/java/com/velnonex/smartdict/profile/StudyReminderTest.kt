/*
 * Drives the study reminder end to end against the test server. Each test signs in a fresh user
 * with a current book and runs the bootstrap, then places a home-screen widget whose after-login
 * sync fills the reminder cache with a next word. The tests act through the real entry points: the
 * profile settings sheet, the alarm and action receivers fed the intents saved in their
 * PendingIntents, the splash and main screens, and the logout dialog. They check the results in
 * the shadow AlarmManager, NotificationManager and AppWidgetManager. Alarms are looked up by
 * receiver class and replayed, so each test sees rescheduling as the system would.
 */
package com.velnonex.smartdict.profile

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velnonex.smartdict.MainActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.account.LogoutActivity
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.network.api.SmartDictUserBookApi
import com.velnonex.smartdict.network.model.BookCodeReq
import com.velnonex.smartdict.network.model.StudySettingsDto
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.splash.SplashActivity
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.WordLearnActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AccountTestSupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class StudyReminderTest {

    /**
     * A getter, so each access reads the current application instead of one captured when the test
     * instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow's allNotifications lists what has been posted and not yet cancelled, so emptiness
     * checks only work after a cancelAll or a dismissal.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * A new user, signed in as the login screen stores a session, studying a book; then the bootstrap
     * runs and notifications are allowed.
     */
    private fun signIn() {
        TestServer.start()
        // The account carries System.nanoTime(), so each call logs in an account the server has
        // not seen before; getOrThrow fails the test at once if login fails.
        val dto = runBlocking { AuthRepository.weixinAppLogin("remind-test-${System.nanoTime()}") }.getOrThrow()
        AccountTestSupport.storeSession(dto)
        // A current book gives the account words to study; placeWidget relies on the cache later
        // holding a next word.
        runBlocking { ServiceFactory.create(SmartDictUserBookApi::class.java).setCurrentPlatformBook(BookCodeReq("cet4_core")) }
        // Runs only after the session and book are stored, so whatever the bootstrap registers
        // starts from a signed-in state.
        AppBootstrapRegistry.initialize(app)
        // POST_NOTIFICATIONS is the runtime permission that gates posting, so without it no
        // reminder notification could be checked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** A widget on the home screen, filled by the after-login sync from the home summary. */
    private fun placeWidget(): Int {
        // createWidget binds the provider to the layout and returns the widget id; getViewFor(id)
        // later returns its current views.
        val id = shadowOf(AppWidgetManager.getInstance(app))
            .createWidget(StudyReminderWidgetProvider::class.java, R.layout.widget_study_reminder)
        // The sync completes off the calling path, so waitUntil polls until the cache holds a next
        // word; the tests use that word as the expected one.
        StudyReminderWidgetSync.syncAfterLogin(app)
        waitUntil { StudyReminderCache.getNextWord() != null }
        return id
    }

    /**
     * Reminder alarms and midnight alarms share one AlarmManager, so alarms are kept only when the
     * component in their saved intent matches the receiver class.
     */
    private fun alarms(receiver: Class<*>) =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /**
     * Calls the receiver directly with the intent saved in the PendingIntent, the same intent the
     * system would deliver at trigger time.
     */
    private fun fire(alarm: PendingIntent?) = StudyReminderAlarmReceiver().onReceive(app, shadowOf(alarm).savedIntent)

    /**
     * Replays a notification action button the same way, through the intent inside its
     * PendingIntent.
     */
    private fun tap(action: Notification.Action) =
        StudyReminderActionReceiver().onReceive(app, shadowOf(action.actionIntent).savedIntent)

    /**
     * The word appears only inside the notification's RemoteViews, so the content view is inflated
     * into a throwaway parent to read it.
     */
    private fun wordShown(n: Notification): String =
        n.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.widget_word).text.toString()

    @Test
    fun subscribingArmsBothSlotsAndTheAlarmRemindsUntilTheGoalIsMet() {
        signIn()
        placeWidget()
        val word = StudyReminderCache.getNextWord()!!
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The idle pass runs the fragment transaction, so the sheet can be found under its tag
        // "panel_settings".
        ProfilePanelBottomSheet.show(activity, "settings")
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("panel_settings") as ProfilePanelBottomSheet
        val subscribe = sheet.requireView().findViewById<Button>(R.id.btnReminderSubscribe)
        // The button label loads asynchronously; waiting for the subscribe label means the click
        // below subscribes rather than acting on an unsettled state.
        waitUntil { subscribe.text == activity.getString(R.string.profile_reminder_subscribe) }
        subscribe.performClick()
        // One alarm is expected for each of the two slots, morning and evening.
        waitUntil { alarms(StudyReminderAlarmReceiver::class.java).size == 2 }
        val bySlot = alarms(StudyReminderAlarmReceiver::class.java)
            .associateBy { shadowOf(it.operation).savedIntent.getStringExtra("slot") }
        // Expected times come from nextTriggerMillis itself, so the check is that each slot is
        // armed for its next 08:00 or 21:30 rather than for a fixed clock value.
        assertEquals(StudyReminderScheduler.nextTriggerMillis("08:00"), bySlot.getValue("morning").triggerAtTime)
        assertEquals(StudyReminderScheduler.nextTriggerMillis("21:30"), bySlot.getValue("evening").triggerAtTime)

        fire(bySlot.getValue("morning").operation)
        assertEquals(word.spell, wordShown(notifications.allNotifications.single()))
        // The slot is armed again for its next time.
        assertEquals(2, alarms(StudyReminderAlarmReceiver::class.java).size)

        // Once the study screen reports today's goal, an alarm shows nothing.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Reporting the full daily goal as today's count marks the goal as met; the cancelAll
        // above makes the later emptiness check see only what the evening alarm posts.
        ServiceManager.getService(IProfileService::class.java)!!
            .dismissReminder(word, PropertyStorage.getInt("study_reminder_daily_goal"))
        fire(bySlot.getValue("evening").operation)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun snoozeRemindsAgainTwiceAndStartOpensTheWord() {
        signIn()
        placeWidget()
        val word = StudyReminderCache.getNextWord()!!
        val snoozeTitle = app.getString(R.string.study_reminder_notify_action_snooze)
        // The reminder intent is built directly by the scheduler instead of being taken from a
        // scheduled alarm.
        fire(StudyReminderScheduler.buildReminderIntent(app, "evening"))
        // Two rounds: each snooze removes the notification and arms exactly one alarm carrying the
        // "snooze" extra, and firing that alarm posts the reminder again.
        repeat(2) {
            val shown = notifications.allNotifications.single()
            tap(shown.actions.single { it.title == snoozeTitle })
            assertTrue(notifications.allNotifications.isEmpty())
            val snooze = alarms(StudyReminderAlarmReceiver::class.java)
                .single { shadowOf(it.operation).savedIntent.getBooleanExtra("snooze", false) }
            // The delay is measured against the wall clock, so the lower bound of 9 * 60_000 =
            // 540000 ms leaves room for time spent in the test, while SNOOZE_DELAY_MS is the upper
            // bound.
            val delay = snooze.triggerAtTime - System.currentTimeMillis()
            assertTrue("$delay", delay in 9 * 60_000L..StudyReminderScheduler.SNOOZE_DELAY_MS)
            fire(snooze.operation)
        }
        val last = notifications.allNotifications.single()
        assertEquals(listOf(app.getString(R.string.study_reminder_notify_action_start)), last.actions.map { it.title.toString() })

        // Start opens the launch screen itself (a receiver may not start activities from a notification).
        val start = shadowOf(last.actions.single().actionIntent)
        assertTrue(start.isActivityIntent)
        // Consent is stored so the splash screen goes on to the main screen.
        PropertyStorage.putBoolean("privacy_consent_v1", true)
        Robolectric.buildActivity(SplashActivity::class.java, start.savedIntent).setup()
        assertTrue(notifications.allNotifications.isEmpty())
        var main: Intent? = null
        // Advances the main looper in 100 ms steps; each nextStartedActivity call consumes one
        // entry, so other started activities are passed over until MainActivity appears.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            main = shadowOf(app).nextStartedActivity
            main?.component?.className == MainActivity::class.java.name
        }
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        // The main screen passes the word on to the study screen; first throws if no
        // WordLearnActivity start is queued.
        val study = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == WordLearnActivity::class.java.name }
        assertEquals(word.wordId, study.getIntExtra("wordId", 0))
    }

    @Test
    fun widgetFollowsStudyMidnightAndLogout() {
        signIn()
        val id = placeWidget()
        val word = StudyReminderCache.getNextWord()!!
        val goal = PropertyStorage.getInt("study_reminder_daily_goal")
        // Re-read on every call, so later widget updates are seen.
        fun view() = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        fun text(viewId: Int) = view().findViewById<TextView>(viewId).text.toString()
        assertEquals(word.spell, text(R.id.tv_widget_word))
        assertTrue(goal > 0)

        // Half the goal reported: with goal 20, the count is 10 and the bar reads 10 * 100 / 20 =
        // 50; integer division matches the widget's own rounding down.
        ServiceManager.getService(IProfileService::class.java)!!.dismissReminder(word, goal / 2)
        assertEquals(app.getString(R.string.widget_progress, goal / 2, goal), text(R.id.tv_widget_progress))
        assertEquals(goal / 2 * 100 / goal, view().findViewById<ProgressBar>(R.id.pb_widget_progress).progress)

        // The camera button should open the recognize screen with the from_widget flag set.
        view().findViewById<View>(R.id.btn_widget_camera).performClick()
        val camera = shadowOf(app).nextStartedActivity
        assertEquals("com.velnonex.smartdict.RecognizeActivity", camera.component?.className)
        assertTrue(camera.getBooleanExtra("from_widget", false))

        // At midnight a count from an earlier day reads 0, and the next midnight is armed.
        PropertyStorage.putString("study_reminder_learned_today_date", "2000-01-01")
        StudyReminderWidgetMidnightReceiver().onReceive(app, Intent())
        assertEquals(app.getString(R.string.widget_progress, 0, goal), text(R.id.tv_widget_progress))
        assertEquals(StudyReminderScheduler.nextTriggerMillis("00:00"),
            alarms(StudyReminderWidgetMidnightReceiver::class.java).single().triggerAtTime)

        // Both slots are armed again so the logout below can be shown to cancel them.
        StudyReminderScheduler.applySettings(app, StudySettingsDto(reminderSubscribed = true))
        assertEquals(2, alarms(StudyReminderAlarmReceiver::class.java).size)
        val logout = Robolectric.buildActivity(LogoutActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { logout.isFinishing }
        assertEquals(app.getString(R.string.widget_login_title), text(R.id.tv_widget_word))
        assertEquals(app.getString(R.string.widget_login_action), text(R.id.btn_widget_action))
        assertTrue(alarms(StudyReminderAlarmReceiver::class.java).isEmpty())
    }
}
