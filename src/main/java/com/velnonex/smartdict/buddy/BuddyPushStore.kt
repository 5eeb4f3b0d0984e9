/*
 * Declares only a private key constant, so nothing outside this object can read it.
 */
package com.velnonex.smartdict.buddy

object BuddyPushStore {
    private const val KEY = "buddy_pending_push_peer_user_id"
}
