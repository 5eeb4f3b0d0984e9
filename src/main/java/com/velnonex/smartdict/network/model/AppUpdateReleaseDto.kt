/*
 * Describes one release's version, download and size data, and implements java.io.Serializable for
 * Java object serialization.
 */
package com.velnonex.smartdict.network.model

import java.io.Serializable

data class AppUpdateReleaseDto(
    val versionName: String = "",
    val versionCode: Int = 0,
    val description: String = "",
    val downloadUrl: String = "",
    val apkSize: Long = 0L,
    val forceUpdate: Boolean = false,
) : Serializable
