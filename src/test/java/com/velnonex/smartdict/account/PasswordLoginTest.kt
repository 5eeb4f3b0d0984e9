/*
 * Takes the password dialog through three attempts in one session. A blank account is rejected
 * without a request, a wrong password shows the server's error in the still-open dialog, and the
 * right one opens the main screen with the user's id and nickname. A final relaunch checks that
 * the session was stored, so the splash goes straight to the main screen.
 */
package com.velnonex.smartdict.account

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.AccountTestSupport.waitForStart
import com.velnonex.smartdict.account.AccountTestSupport.waitUntil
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
class PasswordLoginTest {
    @Test
    fun emptyAndWrongPasswordStayInDialog_rightOneOpensMainAndIsRemembered() {
        val login = AccountTestSupport.launchLogin()
        login.findViewById<View>(R.id.tvPasswordLogin).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val account = dialog.findViewById<EditText>(R.id.login_pwd_account_input)
        val password = dialog.findViewById<EditText>(R.id.login_pwd_password_input)
        val error = dialog.findViewById<TextView>(R.id.login_pwd_error_hint)
        val button = dialog.findViewById<MaterialButton>(R.id.login_pwd_do_login)

        // Blank account: the error shows and no request starts (the button stays enabled).
        account.setText("   ")
        password.setText("x")
        button.performClick()
        assertEquals(login.getString(R.string.password_login_empty), error.text.toString())
        assertTrue(button.isEnabled)

        // The account keeps its surrounding spaces, and the correct attempt below reuses this
        // padded value and still logs in.
        account.setText("  lin@example.com ")
        password.setText("wrong")
        button.performClick()
        // The button is disabled while a request runs, so waiting for it to be enabled again waits
        // for the answer.
        waitUntil { button.isEnabled }
        assertEquals("账号或密码错误", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(dialog.isShowing)

        // Only the password changes; the account field still holds the padded value.
        password.setText("Smart2025!")
        button.performClick()
        waitForStart("com.velnonex.smartdict.MainActivity")
        assertFalse(dialog.isShowing)
        val user = ServiceManager.getService(IUserService::class.java)!!
        assertTrue(user.isLoggedIn)
        // The id and nickname come from the stub server's answer for this account.
        assertEquals(1001, user.userId)
        assertEquals("林小满", user.nickname)

        // Relaunching the app goes straight on to the main screen.
        AccountTestSupport.launchApp("com.velnonex.smartdict.MainActivity")
    }
}
