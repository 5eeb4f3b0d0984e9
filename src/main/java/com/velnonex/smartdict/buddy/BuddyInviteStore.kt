/*
 * Declares only a private key constant, so nothing outside this object can read it.
 */
package com.velnonex.smartdict.buddy

object BuddyInviteStore {
    private const val KEY = "buddy_pending_inviter_user_id"
}
