/*
 * Declares an empty singleton with no members.
 */
package com.velnonex.smartdict.baselib.util

object AvatarPlaceholder
