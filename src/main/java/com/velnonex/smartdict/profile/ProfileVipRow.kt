/*
 * Immutable row value: icon, title and right text, which defaults to empty.
 */
package com.velnonex.smartdict.profile

data class ProfileVipRow(val icon: String, val title: String, val right: String = "")
