/*
 * Holds the fragment-result key and the bundle key that BuddyDetailBottomSheet uses to report a
 * removed buddy's record id.
 */
package com.velnonex.smartdict.buddy

object BuddyEvents {
    const val RESULT_BUDDY_REMOVED = "smartdict_buddy_removed"
    const val ARG_RECORD_ID = "record_id"
}
