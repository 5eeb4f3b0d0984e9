/*
 * Builds per-user cache key names under one prefix, and records registered keys so they can be
 * removed together: clearRegistered removes each one through JsonStorage, then empties the set.
 */
package com.velnonex.smartdict.storage

/**
 * Keys carry the user id so cached data never mixes across users, e.g. booksTabKey(2) gives
 * "smartdict_tab_cache_books_tab_2".
 */
object TabCacheKeys {
    private const val PREFIX = "smartdict_tab_cache_"

    private val registeredMmkvKeys = mutableSetOf<String>()

    fun booksTabKey(userId: Int): String = "${PREFIX}books_tab_$userId"
    fun homeDashboardKey(userId: Int): String = "${PREFIX}home_dashboard_$userId"
    /**
     * For user 2 and page 3 this gives "smartdict_tab_cache_knowledge_list_2_3"; the braces keep
     * the underscore from joining the userId name.
     */
    fun knowledgeListKey(userId: Int, page: Int): String = "${PREFIX}knowledge_list_${userId}_$page"

    fun profilePageKey(userId: Int): String = "${PREFIX}profile_page_$userId"
    fun profileStudySettingsKey(userId: Int): String = "${PREFIX}profile_study_settings_$userId"
    fun profilePlatformInfoKey(userId: Int): String = "${PREFIX}profile_platform_$userId"
    fun buddyPageKey(userId: Int): String = "${PREFIX}buddy_page_$userId"

    fun register(key: String) {
        // Locks on the set so that a register cannot interleave with clearRegistered.
        synchronized(registeredMmkvKeys) { registeredMmkvKeys.add(key) }
    }

    fun clearRegistered() {
        synchronized(registeredMmkvKeys) {
            for (k in registeredMmkvKeys) {
                com.velnonex.smartdict.storage.JsonStorage.remove(k)
            }
            registeredMmkvKeys.clear()
        }
    }
}
