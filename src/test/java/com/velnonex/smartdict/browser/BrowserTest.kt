/*
 * Checks the browser service and BrowserActivity. A non-web scheme starts nothing, while a
 * scheme-relative URL padded with spaces is opened in BrowserActivity and loaded as https. The
 * toolbar title starts with a default label and then follows the page's title, back with no
 * history finishes the screen, and an ftp URL given straight to the activity finishes it at once
 * with a toast.
 */
package com.velnonex.smartdict.browser

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.ServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun openUrlShowsThePageWithItsTitleAndInvalidUrlsClose() {
        val service = ServiceManager.getService(IBrowserService::class.java)!!
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A weixin link is not opened in the browser, so no activity is started.
        service.openUrl(host, "weixin://dl/chat")
        assertNull(shadowOf(host).nextStartedActivity)

        service.openUrl(host, " //example.com/page ")
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, intent.component!!.className)
        // Robolectric only records the start, so the activity is built from that intent to check
        // what it loads.
        val activity = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        val web = activity.findViewById<WebView>(R.id.web_view)
        val title = activity.findViewById<TextView>(R.id.tv_title)
        assertEquals("https://example.com/page", shadowOf(web).lastLoadedUrl)
        assertEquals("网页", title.text.toString())
        // The Chrome client is called directly, as the WebView would when a page reports its
        // title, and it replaces the default label.
        shadowOf(web).webChromeClient.onReceivedTitle(web, "Example Page")
        assertEquals("Example Page", title.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_close).visibility)
        assertFalse(activity.isFinishing)
        // No history yet: back leaves the screen.
        activity.findViewById<View>(R.id.btn_nav).performClick()
        // With nothing to go back to in the WebView, the back button finishes the activity.
        assertTrue(activity.isFinishing)

        // The intent is built by hand with the url extra, so the activity's own URL check is
        // tested without the service in front of it.
        val bad = Robolectric.buildActivity(BrowserActivity::class.java,
            Intent(app, BrowserActivity::class.java).putExtra("url", "ftp://example.com")).setup().get()
        assertTrue(bad.isFinishing)
        assertEquals("链接无效", ShadowToast.getTextOfLatestToast())
    }
}
