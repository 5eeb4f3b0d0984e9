package com.velnonex.smartdict

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velnonex.smartdict.account.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start command's runner, not a test (surefire's default includes skip it): starts the replacement
 * server (stubs/server) unless smartdict.api.baseUrl is set, then the launcher activity that the manifest
 * names through the real Application, prints the visible texts of each screen, answers the consent dialog
 * with Agree and follows the app to the next screens. With -Dsmartdict.run.login=ACCOUNT:PASSWORD it logs
 * in on the login screen through the password dialog and goes on to the main screen.
 * Run: mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {

    @Test
    fun run() {
        if (System.getProperty("smartdict.api.baseUrl").isNullOrBlank()) println("server: ${TestServer.start().baseUrl()}")
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screens = 0
        while (intent != null && screens++ < 4) {
            val activityClass = runCatching { Class.forName(intent.component!!.className) }.getOrNull()
            if (activityClass == null) {
                println("== ${intent.component!!.className}: not in the build yet")
                return
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(activityClass as Class<Activity>, intent).setup().get()
            settle()
            printScreen(activity.javaClass.simpleName, activity.window.decorView)
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                printScreen("dialog", dialog.window!!.decorView)
                (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.let {
                    println("-- tapping \"${it.text}\"")
                    it.performClick()
                    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
            }
            System.getProperty("smartdict.run.login")?.takeIf { activity is LoginActivity }?.let { login(activity, it) }
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    /** Lets the main looper and the app's requests to the server run for a while. */
    private fun settle() = repeat(30) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    private fun login(activity: Activity, accountAndPassword: String) {
        activity.findViewById<View>(R.id.tvPasswordLogin).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.login_pwd_account_input).setText(accountAndPassword.substringBefore(':'))
        dialog.findViewById<EditText>(R.id.login_pwd_password_input).setText(accountAndPassword.substringAfter(':'))
        println("-- password login as ${accountAndPassword.substringBefore(':')}")
        dialog.findViewById<View>(R.id.login_pwd_do_login).performClick()
        settle()
        if (dialog.isShowing) printScreen("dialog", dialog.window!!.decorView)
    }

    private fun printScreen(title: String, root: View) {
        println("== $title")
        visibleTexts(root).forEach { println("   $it") }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
