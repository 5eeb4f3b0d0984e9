/*
 * Holds a playback URL and an optional alternative URL, null when absent.
 */
package com.velnonex.smartdict.network

data class CosPlaybackUrls(
    val url: String,
    val fallbackUrl: String? = null
)
