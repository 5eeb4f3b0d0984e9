package com.velnonex.smartdict.network

/**
 * fallbackUrl defaults to null, so a url alone builds one.
 */
internal data class CosPlaybackUrls(
    val url: String,
    val fallbackUrl: String? = null
)
