/*
 * Exercises push messages using the stub server. Messages are built as UMessage objects from JSON
 * and handed straight to the handler the app set on PushAgent, and the resulting notifications are
 * read from the shadow NotificationManager. Taps are replayed by starting PushOfflineClickActivity
 * with the intent saved in a notification's content PendingIntent. Action buttons are fired by
 * sending their PendingIntents, and the tests check which screen and deep link each route starts.
 * Device-token upload is checked by reading the server's user records through reflection.
 */
package com.velnonex.smartdict.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import com.velnonex.smartdict.MainActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AccountTestSupport.nextStarted
import com.velnonex.smartdict.account.AccountTestSupport.waitForStart
import com.velnonex.smartdict.account.AccountTestSupport.waitUntil
import com.velnonex.smartdict.account.LoginActivity
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.buddy.BuddyActivity
import com.velnonex.smartdict.profile.DebugExtrasRegistry
import com.velnonex.smartdict.splash.SplashActivity
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.IWordService
import com.velnonex.smartdict.word.WordListLaunch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Push against the stub server; the push service's part (a delivered message) is played by handing it to the app's handler. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so each access reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Routing is chosen by the extra object: a buddy message carries type "buddy" and a
     * buddyUserId, an article message carries an articleId.
     */
    private val buddyMessage = """{"title":"周一","text":"邀请你一起学习","extra":{"type":"buddy","buddyUserId":"1001"}}"""
    private val articleMessage = """{"title":"精选文章","text":"今天读点什么","builder_id":2,"extra":{"articleId":"12"}}"""

    /** Starts the app (the bootstrap registers push) and, when asked, logs in as zhouyi. */
    private fun start(loggedIn: Boolean) {
        // Signed out, the app is only launched to its login screen; signed in, the password dialog
        // is filled and the test waits for MainActivity.
        if (!loggedIn) return run { AccountTestSupport.launchApp(LoginActivity::class.java.name) }
        AccountTestSupport.launchLogin().findViewById<View>(R.id.tvPasswordLogin).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.login_pwd_account_input).setText("zhouyi")
        dialog.findViewById<EditText>(R.id.login_pwd_password_input).setText("Study2025!")
        dialog.findViewById<View>(R.id.login_pwd_do_login).performClick()
        waitForStart("com.velnonex.smartdict.MainActivity")
    }

    private fun deliver(json: String): Notification {
        // Several notifications can be posted at once, so the new one is picked by its title;
        // single fails if two share that title.
        val message = UMessage(JSONObject(json))
        PushAgent.getInstance(app).messageHandler.dealWithNotificationMessage(app, message)
        return notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == message.title }
    }

    /** Taps the notification: its click target routes the message. Returns what it started. */
    private fun tap(notification: Notification, launched: String): Intent {
        // Drains the started-activity queue first, so waitForStart sees only what this click
        // starts.
        while (nextStarted() != null) Unit
        val click = shadowOf(notification.contentIntent).savedIntent
        Robolectric.buildActivity(PushOfflineClickActivity::class.java, click).setup()
        return waitForStart(launched)
    }

    private fun serverDeviceToken(account: String): String {
        // Reads a private field by reflection on any object.
        fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val users = TestServer.start().field("store")!!.field("users") as Map<*, *>
        // Finds the user by account; first throws if no such user exists.
        return users.values.first { it!!.field("account") == account }!!.field("deviceToken") as String
    }

    @After
    fun dropWordService() {
        // ServiceManager keeps services in a static map that outlives a test, so a fake
        // IWordService registered by one test is removed after every test.
        @Suppress("UNCHECKED_CAST")
        (ServiceManager::class.java.getDeclaredField("services").apply { isAccessible = true }.get(null) as MutableMap<Class<*>, Any>)
            .remove(IWordService::class.java)
    }

    @Test
    fun registrationSendsTheDeviceTokenToTheServerOnLogin() {
        start(loggedIn = false)
        // The debug extras expose the device token; before login the server holds a different one,
        // and after login waitUntil polls until the upload lands.
        val token = DebugExtrasRegistry.provider?.debugExtras
        assertNotNull(token)
        assertNotEquals(token, serverDeviceToken("zhou@example.com"))

        start(loggedIn = true)
        waitUntil { serverDeviceToken("zhou@example.com") == token }
    }

    @Test
    fun buddyAndArticleMessagesPostTheirNotifications() {
        start(loggedIn = false)
        val buddy = deliver(buddyMessage)
        // Each message type posts on its own channel; the buddy notification carries two actions.
        assertEquals(BuddyPushNotifier.CHANNEL_ID, buddy.channelId)
        assertEquals("周一", buddy.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("去学习", "看搭子"), buddy.actions.map { it.title.toString() })

        val article = deliver(articleMessage)
        assertEquals(ArticlePushNotifier.CHANNEL_ID, article.channelId)
        assertEquals("今天读点什么", article.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(ArticlePushNotifier.CHANNEL_ID))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(BuddyPushNotifier.CHANNEL_ID))

        // Article 2001 gets the buddy's number (83000 + 2001 = 84000 + 1001) and still leaves the buddy's notification.
        deliver(articleMessage.replace("\"12\"", "\"2001\"").replace("精选文章", "又一篇"))
        assertEquals(3, notifications.allNotifications.size)
    }

    @Test
    fun tappingOpensTheArticleOrThatBuddy() {
        start(loggedIn = true)
        // Signed in, an article tap reaches MainActivity with the knowledge deep link, while a
        // buddy tap goes through the splash screen with the buddies link.
        val article = tap(deliver(articleMessage), "com.velnonex.smartdict.MainActivity")
        assertEquals("smartdict://knowledge?articleId=12", article.dataString)

        val buddy = tap(deliver(buddyMessage), SplashActivity::class.java.name)
        assertEquals("smartdict://buddies?buddyUserId=1001", buddy.dataString)
    }

    @Test
    fun articleTapWithoutLoginOpensThePlainLauncher() {
        start(loggedIn = false)
        // Without a session the article tap opens the launcher with no deep link.
        val launch = tap(deliver(articleMessage), SplashActivity::class.java.name)
        assertNull(launch.data)
    }

    @Test
    fun clickWithoutMessageOpensTheLauncherAfter3s() {
        start(loggedIn = false)
        // Drains earlier starts so the final check sees only the launcher started by this screen.
        while (nextStarted() != null) Unit
        val click = Robolectric.buildActivity(PushOfflineClickActivity::class.java).setup().get()
        // Robolectric's clock can move on by more than a step asks (other work in the sandbox), so each step reads it.
        val shown = SystemClock.uptimeMillis()
        // The screen must stay open until 3000 ms of uptime have passed; after that it has started
        // the splash screen and is finishing.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (SystemClock.uptimeMillis() - shown >= 3000) break
            assertFalse(click.isFinishing)
        }
        assertTrue(generateSequence { nextStarted() }.any { it.component?.className == SplashActivity::class.java.name })
        assertTrue(click.isFinishing)
    }

    @Test
    fun studyActionOpensTheCurrentBookAndBuddiesActionTheBuddies() {
        start(loggedIn = true)
        // The stored book code is what the study action opens.
        PropertyStorage.putString("study_reminder_active_book_code", "cet4_core")
        var opened: String? = null
        // A fake word service records the book code and starts a marker intent so the start can be
        // observed; the @After method removes it.
        ServiceManager.registerService(IWordService::class.java, object : IWordService {
            override fun openWordBook(context: Context, bookCode: String, bookName: String, wordId: Int, titleOverride: String) {
                opened = bookCode
                context.startActivity(Intent("word.learn"))
            }
            override fun openWordList(context: Context, launch: WordListLaunch) = Unit
            override fun openWordHome(context: Context) = Unit
        })
        val buddy = deliver(buddyMessage)
        while (nextStarted() != null) Unit

        // The first action is study: the book opens in a new task because the start comes from
        // outside an activity, and the notification is removed.
        buddy.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("cet4_core", opened)
        val learn = nextStarted()!!
        assertEquals("word.learn", learn.action)
        assertTrue(learn.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(notifications.allNotifications.isEmpty())

        // The second action opens the splash screen with the buddies link; MainActivity given that
        // link as ACTION_VIEW opens the buddy screen.
        deliver(buddyMessage).actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val buddies = waitForStart(SplashActivity::class.java.name)
        assertEquals("smartdict://buddies", buddies.dataString)
        assertTrue(notifications.allNotifications.isEmpty())
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, buddies.data)).setup()
        waitForStart(BuddyActivity::class.java.name)
    }
}
