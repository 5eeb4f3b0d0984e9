/*
 * Keeps pending platform-logout data under three PropertyStorage keys and describes one entry as a
 * device token, an auth token and a save time. An entry counts as expired once more than seven
 * days have passed since savedAtMs. clearPending resets all three keys to empty strings.
 */
package com.velnonex.smartdict.profile

import com.velnonex.smartdict.storage.PropertyStorage

object PlatformLogoutPending {
    private const val KEY_AT_MS = "platform_logout_pending_at_ms"
    private const val KEY_AUTH_TOKEN = "platform_logout_pending_auth_token"
    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    private const val KEY_DEVICE_TOKEN = "platform_logout_pending_device_token"

    data class Pending(
        val deviceToken: String?,
        val authToken: String,
        val savedAtMs: Long,
    ) {
        fun isExpired(): Boolean = System.currentTimeMillis() - savedAtMs > MAX_AGE_MS
    }

    fun clearPending() {
        PropertyStorage.putString(KEY_DEVICE_TOKEN, "")
        PropertyStorage.putString(KEY_AUTH_TOKEN, "")
        PropertyStorage.putString(KEY_AT_MS, "")
    }
}
