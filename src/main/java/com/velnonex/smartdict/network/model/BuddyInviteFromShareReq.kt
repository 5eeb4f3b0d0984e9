/*
 * Request body that carries one integer: the inviter's user id.
 */
package com.velnonex.smartdict.network.model

data class BuddyInviteFromShareReq(val inviterUserId: Int)
