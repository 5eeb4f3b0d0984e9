/*
 * Declares the buddy entry points for opening a tab, launching an invite link, showing buddy
 * detail and handling deep links, and reports whether a link was handled.
 */
package com.velnonex.smartdict.buddy

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.velnonex.smartdict.MainActivity

interface IBuddyService {
    fun openTab(context: Context, tab: String)
    fun launchInviteLink(userId: Int, context: Context)
    fun showBuddyDetail(activity: FragmentActivity, id: Int, myStudyDays: Int, avatarSignedUrl: String?)
    fun handleDeepLink(activity: MainActivity, uri: Uri): Boolean
}
