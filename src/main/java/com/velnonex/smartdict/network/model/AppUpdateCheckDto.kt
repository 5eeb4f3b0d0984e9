/*
 * Update-check result; release is nullable, so it may be absent even when hasUpdate is true.
 */
package com.velnonex.smartdict.network.model

data class AppUpdateCheckDto(
    val hasUpdate: Boolean = false,
    val release: AppUpdateReleaseDto? = null,
    val blockVipPurchase: Boolean = false,
)
