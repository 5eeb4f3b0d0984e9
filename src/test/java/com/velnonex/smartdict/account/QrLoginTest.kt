package com.velnonex.smartdict.account

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory
import com.tencent.mm.opensdk.diffdev.OAuthErrCode
import com.tencent.mm.opensdk.diffdev.OAuthListener
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.AccountTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class QrLoginTest {
    /**
     * WeChat's QR service can't be had: the SDK's own fetch task is held back, and its answers are
     * given to the SDK's dispatcher, which hands them on to the app's listener as it would.
     */
    private fun sdkField(name: String): Any? {
        val oauth = DiffDevOAuthFactory.getDiffDevOAuth()
        return oauth.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(oauth)
    }

    private fun weChatQrService() = sdkField("d") as OAuthListener

    private fun sessionListeners() = sdkField("b") as List<*>

    private fun session() = sdkField("c")

    /**
     * Waits for a new SDK session, which starts once the server's sign arrives (an expired one keeps
     * its listeners, so they don't tell); a timeout tells what the dialog shows instead.
     */
    private fun awaitSession(status: TextView, before: Any?) = try { waitUntil { session().let { it != null && it !== before } } } catch (e: IllegalStateException) {
        throw AssertionError("no QR session started; the dialog says: ${status.text}", e)
    }

    private fun qrPng(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun qrCodeShownThenExpired_retryStartsAgain() {
        ShadowPausedAsyncTask.overrideExecutor { }
        val earlier = session()
        val login = AccountTestSupport.launchLogin()
        login.findViewById<View>(R.id.tvQrLogin).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val image = dialog.findViewById<ImageView>(R.id.login_qr_image)
        val progress = dialog.findViewById<ProgressBar>(R.id.login_qr_progress)
        val status = dialog.findViewById<TextView>(R.id.login_qr_status_text)
        val expired = dialog.findViewById<TextView>(R.id.login_qr_expired_hint)
        val retry = dialog.findViewById<MaterialButton>(R.id.login_qr_refresh_btn)
        assertEquals(login.getString(R.string.qr_login_loading), status.text.toString())

        // The sign comes from the server, then the SDK session starts.
        val weChat = weChatQrService()
        awaitSession(status, earlier)
        weChat.onAuthGotQrcode(null, qrPng())
        waitUntil { image.visibility == View.VISIBLE }
        assertEquals(View.GONE, progress.visibility)
        assertEquals(login.getString(R.string.qr_login_scan_hint), status.text.toString())

        weChat.onAuthFinish(OAuthErrCode.WechatAuth_Err_Timeout, null)
        waitUntil { retry.visibility == View.VISIBLE }
        assertEquals(0.25f, image.alpha)
        assertEquals(View.VISIBLE, expired.visibility)
        assertEquals(login.getString(R.string.qr_login_expired), status.text.toString())

        val expiredSession = session()
        retry.performClick()
        assertEquals(View.GONE, retry.visibility)
        assertEquals(View.GONE, expired.visibility)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(login.getString(R.string.qr_login_loading), status.text.toString())

        awaitSession(status, expiredSession)

        // Closing the dialog stops the SDK session.
        dialog.dismiss()
        waitUntil { sessionListeners().isEmpty() }
    }
}
