/*
 * Request body with a record id and an optional Boolean value that defaults to null.
 */
package com.velnonex.smartdict.network.model

data class BuddyToggleSubReq(val id: Int, val value: Boolean? = null)
