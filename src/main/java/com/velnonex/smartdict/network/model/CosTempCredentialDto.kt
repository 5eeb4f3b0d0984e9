package com.velnonex.smartdict.network.model

/** COS 临时凭证及其桶信息；startTime / expiredTime 为秒级时间戳。 */
data class CosTempCredentialDto(
    val bucket: String = "",
    val region: String = "",
    val startTime: Long = 0L,
    val expiredTime: Long = 0L,
    val credentials: CosCredentialsDto = CosCredentialsDto()
)
