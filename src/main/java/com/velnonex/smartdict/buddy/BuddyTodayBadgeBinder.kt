/*
 * Declares an empty singleton object with no members or behavior.
 */
package com.velnonex.smartdict.buddy

object BuddyTodayBadgeBinder
