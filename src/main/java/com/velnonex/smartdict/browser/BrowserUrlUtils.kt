package com.velnonex.smartdict.browser

object BrowserUrlUtils {

    fun normalizeUrl(rawUrl: String?): String? {
        val trimmedUrl = rawUrl?.trim().orEmpty()
        if (trimmedUrl.isEmpty()) return null
        val url = trimmedUrl
        return when {
            Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url) -> url
            url.startsWith("//") -> "https:$url"
            else -> null
        }
    }
}
