/*
 * Builds and recognises buddy invite links and extracts the inviter from them. buildInviteUri
 * produces a custom-scheme link with an optional buddyUserId query parameter. isInviteUri accepts
 * two kinds of link: the custom scheme with the buddies host, or HTTPS links on the listed hosts
 * whose first path segment is buddies. parseInvite accepts only links that pass isInviteUri, then
 * reads a positive inviter id and a tab name from the query.
 */
package com.velnonex.smartdict.buddy

import android.net.Uri

object BuddyInviteDeepLink {

    const val SCHEME = "smartdict"
    const val HOST = "buddies"

    const val PATH_BUDDIES = "buddies"
    const val PARAM_BUDDY_USER_ID = "buddyUserId"
    const val PARAM_INVITER = "inviterUserId"
    const val PARAM_INVITER_SNAKE = "inviter_user_id"
    const val PARAM_TAB = "tab"
    /** HTTPS hosts whose `/buddies` links are treated as buddy invite links. */
    private val HTTPS_HOSTS = setOf(
        "sg.app-cn.example",
        "share-cn.example",
        "www.share-cn.example",
        "share-intl.example",
        "www.share-intl.example",
    )

    const val APP_HTTPS_HOST_CN = "sg.app-cn.example"
    const val APP_HTTPS_HOST_OVERSEAS = "share-intl.example"

    data class Parsed(val inviterUserId: Int, val tab: String)

    fun buildInviteUri(buddyUserId: Int): Uri =
        Uri.Builder()
            .scheme(SCHEME)
            .authority(HOST)
            .apply {
                if (buddyUserId > 0) {
                    appendQueryParameter(PARAM_BUDDY_USER_ID, buddyUserId.toString())
                }
            }
            .build()

    fun isInviteUri(uri: Uri): Boolean {
        // The custom scheme matches whatever its path and query hold.
        if (SCHEME.equals(uri.scheme, ignoreCase = true) &&
            HOST.equals(uri.host, ignoreCase = true)) return true
        if ("https".equals(uri.scheme, ignoreCase = true)) {
            val host = uri.host?.lowercase()
            if (host != null && host in HTTPS_HOSTS) {
                // For "/buddies/abc" this yields "buddies"; for "/" or a null path it never equals
                // PATH_BUDDIES.
                val path = uri.path?.substringAfter('/')?.substringBefore('/')
                if (path == PATH_BUDDIES) return true
            }
        }
        return false
    }

    /**
     * smartdict://buddies?inviterUserId=123&tab=received
     * Accept only valid inviter ids &gt; 0. Default tab is received.
     */
    fun parseInvite(uri: Uri): Parsed? {
        if (!isInviteUri(uri)) return null
        // The camelCase parameter takes precedence; the snake_case one is read only when the
        // camelCase one is absent.
        val raw = uri.getQueryParameter(PARAM_INVITER)
            ?: uri.getQueryParameter(PARAM_INVITER_SNAKE)
        // A non-numeric or out-of-range value such as "abc" gives null here, so the whole parse
        // returns null.
        val id = raw?.toIntOrNull() ?: return null
        if (id <= 0) return null
        val tab = uri.getQueryParameter(PARAM_TAB)?.takeIf { it.isNotBlank() }
            ?: "received"
        return Parsed(id, tab)
    }
}
