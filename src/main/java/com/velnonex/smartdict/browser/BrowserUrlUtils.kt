/*
 * Normalizes a raw URL string for the browser, returning null for blank or unsupported input.
 */
package com.velnonex.smartdict.browser

object BrowserUrlUtils {

    fun normalizeUrl(rawUrl: String?): String? {
        val trimmedUrl = rawUrl?.trim().orEmpty()
        if (trimmedUrl.isEmpty()) return null
        return when {
            Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(trimmedUrl) -> trimmedUrl
            trimmedUrl.startsWith("//") -> "https:$trimmedUrl"
            else -> null
        }
    }
}
