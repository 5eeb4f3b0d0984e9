package com.velnonex.smartdict.network.model

/**
 * 区域信息 DTO。
 */
data class RegionInfoDto(
    val ip: String = "",
    val country: String = "",
    val region: String = "",
    val province: String = "",
    val city: String = "",
    val isp: String = "",
    val ispCarrier: String? = null,
    val domains: List<String>? = null,
    /** 是否启用密码登录入口。 */
    val passwordLoginEnabled: Boolean = false
)
