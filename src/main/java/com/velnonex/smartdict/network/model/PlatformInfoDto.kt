/*
 * Carries platform settings: app texts with matching link fields, a contact address, a mini
 * program id and boolean feature switches.
 */
package com.velnonex.smartdict.network.model

/**
 * Every field defaults to an empty string or false, so the class can be built with no arguments.
 */
data class PlatformInfoDto(
    val appName: String = "",
    val version: String = "",
    val description: String = "",
    val contactEmail: String = "",
    val userAgreement: String = "",
    val privacyPolicy: String = "",
    val aboutUs: String = "",
    val userAgreementUrl: String = "",
    val privacyPolicyUrl: String = "",
    val aboutUsUrl: String = "",
    /** true:跳过 VIP 校验 */
    val skipVipCheck: Boolean = false,
    val miniProgramGhId: String = "",
    val androidMiniProgramPayEnabled: Boolean = false,
    val pronEvalForceWebApi: Boolean = false
)
