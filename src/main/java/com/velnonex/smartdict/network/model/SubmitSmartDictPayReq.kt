/*
 * Payment request naming a plan; platform is "android" unless the caller overrides it.
 */
package com.velnonex.smartdict.network.model

data class SubmitSmartDictPayReq(
    val planId: String,
    val platform: String = "android"
)
