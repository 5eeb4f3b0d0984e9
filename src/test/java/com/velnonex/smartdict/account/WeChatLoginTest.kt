/*
 * Checks WeChat one-tap login end to end: the login button stays disabled until a package named
 * like WeChat and carrying the signature the SDK checks for is installed, and each tap then starts
 * that package. The test plays WeChat's part by sending a SendAuth response through the SDK's
 * message channel into the app's WXEntryActivity. A cancel must re-enable the button with no error
 * and no pending auth, while an OK response with a code must be exchanged, start MainActivity and
 * leave the signed-in user in the user service. installWeChat must run before the LoginActivity
 * under test is built, and answerFromWeChat only after a tap has started WeChat.
 */
package com.velnonex.smartdict.account

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.AccountTestSupport.nextStarted
import com.velnonex.smartdict.account.AccountTestSupport.waitForStart
import com.velnonex.smartdict.account.AccountTestSupport.waitUntil
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeChatLoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** WeChat is another program: here it is an installed package carrying the signature the SDK checks for. */
    private fun installWeChat() {
        // The expected signature is read from the SDK's own static constant by reflection, hence
        // get(null), so the fake package passes the SDK's check whatever that value is.
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        field.isAccessible = true
        // The shadow package manager registers the package; only screens built after this see
        // WeChat as installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(field.get(null) as String))
        })
    }

    /** WeChat's answer, sent back through the SDK's own channel to the app's .wxapi.WXEntryActivity. */
    private fun answerFromWeChat(resp: BaseResp) {
        // resp.toBundle writes the response's fields into the bundle, and the token key entry is
        // added alongside them before the SDK channel delivers it.
        val extras = Bundle().also { resp.toBundle(it) }
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
        // targetPkgName is the app's own package, so the SDK's channel builds an intent back into
        // this app, which the next lines expect to name WXEntryActivity; the content carries the
        // app id from BuildConfig.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp?appid=" + BuildConfig.WECHAT_MOBILE_APP_ID
            bundle = extras
        })
        // Robolectric does not run started activities, so the queued intent is taken and
        // WXEntryActivity is created from it by hand; create() is what hands the response to the
        // app.
        val intent = nextStarted()!!
        assertEquals(WXEntryActivity::class.java.name, intent.component?.className)
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).create()
    }

    @Test
    fun oneTapLogin_cancelThenCodeFromWXEntryActivityIsExchanged() {
        // Built before installWeChat, so this screen sees no WeChat and shows the not-installed
        // hint.
        val without = AccountTestSupport.launchLogin()
        assertFalse(without.findViewById<MaterialButton>(R.id.btnLoginWechat).isEnabled)
        assertEquals(app.getString(R.string.wechat_not_installed), without.findViewById<TextView>(R.id.tvHint).text.toString())

        installWeChat()
        // A fresh LoginActivity is built because the first one checked for WeChat before it was
        // installed.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<MaterialButton>(R.id.btnLoginWechat)
        assertTrue(button.isEnabled)

        // The user backs out in WeChat: no error, the button is offered again.
        button.performClick()
        // Each tap must start an activity in the WeChat package; nextStarted also drains it, so
        // the next tap's check sees only its own start.
        assertEquals("com.tencent.mm", nextStarted()!!.component?.packageName)
        answerFromWeChat(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        waitUntil { button.isEnabled }
        assertEquals(View.GONE, login.findViewById<TextView>(R.id.tvError).visibility)
        // After a cancel the manager holds no pending auth, so nothing waits on a second answer.
        assertFalse(WeChatAuthManager.hasPendingAuth())

        button.performClick()
        assertEquals("com.tencent.mm", nextStarted()!!.component?.packageName)
        // Between the tap and WeChat's answer the request stays pending.
        assertTrue(WeChatAuthManager.hasPendingAuth())
        // This response carries a code and state; the code is what gets exchanged with the
        // replacement server.
        answerFromWeChat(SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            code = "wx-code-zhou"
            state = "smartdict_weixin_app_login"
        })
        // Success ends with MainActivity starting; only after that is the stored user read back.
        waitForStart("com.velnonex.smartdict.MainActivity")
        // The id and nickname are what the test expects the replacement server to give for this
        // code.
        val user = ServiceManager.getService(IUserService::class.java)!!
        assertEquals(1002, user.userId)
        assertEquals("周一", user.nickname)
    }
}
