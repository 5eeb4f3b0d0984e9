package com.velnonex.smartdict.network.model

/** COS 临时凭证 */
data class CosCredentialsDto(
    val tmpSecretId: String = "",
    val tmpSecretKey: String = "",
    val sessionToken: String = ""
)
