/*
 * Checks that PageCacheStore's JSON page cache survives an app restart and that saving null
 * deletes an entry. It also checks that clearAllForUser removes one user's pages from both the
 * key-value store and the Room tables while another user's stay. Every test starts with restart(),
 * so each later load reads stored data after a fresh PropertyStorage.init.
 */
package com.velnonex.smartdict.storage

import com.velnonex.smartdict.SmartDictApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SmartDictApplication::class)
class PageCacheStoreTest {

    /**
     * Data class equality compares title and count. The default count of 0 lets each key be saved
     * as its own title.
     */
    data class CachedPage(val title: String, val count: Int = 0)

    private val app get() = RuntimeEnvironment.getApplication() as SmartDictApplication

    /** A new start of the app: PropertyStorage opens the stored MMKV file again. */
    private fun restart() = PropertyStorage.init(app)

    private fun load(key: String) = PageCacheStore.loadJson(CachedPage::class.java, key)

    @Before
    fun setUp() = restart()

    @Test
    fun savedPageSurvivesRestartAndSavingNullDeletesIt() {
        val key = TabCacheKeys.homeDashboardKey(7)
        PageCacheStore.saveJson(CachedPage("首页", 3), key)
        assertEquals(CachedPage("首页", 3), load(key))

        restart()
        assertEquals(CachedPage("首页", 3), load(key))

        PageCacheStore.saveJson(null, key)
        restart()
        assertNull(load(key))
    }

    @Test
    fun clearAllForUserRemovesThatUsersPagesOnly() {
        // Pages kept from an earlier run are not in this run's key registry.
        val earlier = listOf(
            TabCacheKeys.homeDashboardKey(7),
            TabCacheKeys.booksTabKey(7),
            TabCacheKeys.profilePageKey(7),
            TabCacheKeys.profilePlatformInfoKey(7),
            TabCacheKeys.profileStudySettingsKey(7),
            TabCacheKeys.knowledgeListKey(7, 20),
        )
        // These go through JsonStorage directly, not PageCacheStore, so clearAllForUser must find
        // them without this run's registry.
        earlier.forEach { JsonStorage.save(CachedPage(it), it) }
        val otherUser = TabCacheKeys.homeDashboardKey(8)
        // User 8's page must survive clearing user 7.
        JsonStorage.save(CachedPage("other"), otherUser)
        // Saved in this run, so cleared through the registry although page 25 is past the fixed range.
        val page25 = TabCacheKeys.knowledgeListKey(7, 25)
        // Saved through PageCacheStore, so the key is recorded in this run's registry.
        PageCacheStore.saveJson(CachedPage("page 25"), page25)

        // initDatabase opens the Room cache that the knowledge and word-list page calls below use.
        PageCacheStore.initDatabase(app)
        runBlocking {
            PageCacheStore.saveKnowledgePage(7, 1, "[]")
            PageCacheStore.saveKnowledgePage(8, 1, "[8]")
            PageCacheStore.saveWordListPage(7, "mistake_7", 1, 1, "[]")
            PageCacheStore.clearAllForUser(7)
            assertNull(PageCacheStore.loadKnowledgePage(7, 1))
            assertNull(PageCacheStore.loadWordListPage("mistake_7", 1))
            // User 8's knowledge page is untouched by clearing user 7.
            assertEquals("[8]", PageCacheStore.loadKnowledgePage(8, 1)?.payloadJson)
        }
        restart()

        (earlier + page25).forEach { assertNull(it, load(it)) }
        assertEquals(CachedPage("other"), load(otherUser))
    }
}
