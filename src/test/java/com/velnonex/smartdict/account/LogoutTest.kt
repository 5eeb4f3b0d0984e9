/*
 * Logs in with a password from the launched login screen, then opens the logout screen and
 * confirms its dialog. It checks that the login screen starts again and that the user service
 * reports logged out, with an empty token and user id 0.
 */
package com.velnonex.smartdict.account

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.AccountTestSupport.waitForStart
import com.velnonex.smartdict.baselib.ServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @Test
    fun confirmedLogoutClearsTheSessionAndReturnsToLogin() {
        val login = AccountTestSupport.launchLogin()
        login.findViewById<View>(R.id.tvPasswordLogin).performClick()
        val loginDialog = ShadowDialog.getLatestDialog()
        loginDialog.findViewById<EditText>(R.id.login_pwd_account_input).setText("zhouyi")
        loginDialog.findViewById<EditText>(R.id.login_pwd_password_input).setText("Study2025!")
        loginDialog.findViewById<View>(R.id.login_pwd_do_login).performClick()
        // Reaching the main screen shows that the login finished before logout starts.
        waitForStart("com.velnonex.smartdict.MainActivity")
        val user = ServiceManager.getService(IUserService::class.java)!!
        assertTrue(user.isLoggedIn)

        val logout = Robolectric.buildActivity(LogoutActivity::class.java).setup().get()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button confirms; after it, the logout activity must finish and the session
        // must be gone.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitForStart(LoginActivity::class.java.name)
        assertTrue(logout.isFinishing)
        assertFalse(user.isLoggedIn)
        assertEquals("", user.token)
        assertEquals(0, user.userId)
    }
}
