/*
 * Request body holding one required Umeng device token, with no default value.
 */
package com.velnonex.smartdict.network.model

data class RegisterUmengTokenReq(
    val deviceToken: String
)
