/*
 * One profile menu row, whose subtitle defaults to empty and whose dot defaults to hidden.
 */
package com.velnonex.smartdict.profile

data class ProfileMenuItem(
    val id: String,
    val icon: String,
    val title: String,
    val subtitle: String = "",
    val showDot: Boolean = false,
)
