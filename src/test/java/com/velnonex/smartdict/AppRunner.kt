package com.velnonex.smartdict

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
 * server (stubs/server) unless smartdict.api.baseUrl is set, then the launcher activity that the manifest names through the real Application, prints the visible texts of each
 * screen, answers the consent dialog with Agree and follows the app to the next screens.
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
        while (intent != null && screens++ < 3) {
            val activityClass = runCatching { Class.forName(intent.component!!.className) }.getOrNull()
            if (activityClass == null) {
                println("== ${intent.component!!.className}: not in the build yet")
                return
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(activityClass as Class<Activity>, intent).setup().get()
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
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
            intent = shadowOf(activity).nextStartedActivity
        }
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
