/*
 * Declares an empty singleton with no members, state or behavior.
 */
package com.velnonex.smartdict.profile

@Suppress("unused")
object ProfileMenuListView
