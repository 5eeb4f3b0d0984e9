/*
 * Request body that carries a single integer id for a buddy action.
 */
package com.velnonex.smartdict.network.model

data class BuddyActionReq(val id: Int)
