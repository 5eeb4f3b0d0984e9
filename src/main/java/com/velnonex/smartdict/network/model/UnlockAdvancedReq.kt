/*
 * Request naming the one word whose advanced content should be unlocked.
 */
package com.velnonex.smartdict.network.model

data class UnlockAdvancedReq(
    val wordId: Int
)
