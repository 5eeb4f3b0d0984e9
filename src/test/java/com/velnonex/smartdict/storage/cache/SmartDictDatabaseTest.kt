/*
 * Exercises SmartDictDatabase's knowledge-page, word-list-page and pronunciation DAOs on a real
 * Room database file. It also runs PageCacheOpenDelegate.validateSchema against the live tables.
 * Each test opens a fresh handle in setUp and closes it in tearDown. allowMainThreadQueries lets
 * the runBlocking bodies call the DAOs directly on the test thread.
 */
package com.velnonex.smartdict.storage.cache

import androidx.room.Room
import app.schema.PageCacheOpenDelegate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmartDictDatabaseTest {
    private lateinit var db: SmartDictDatabase

    private fun open(): SmartDictDatabase = Room.databaseBuilder(
        RuntimeEnvironment.getApplication(), SmartDictDatabase::class.java, "smartdict_page_cache.db"
    ).allowMainThreadQueries().build()

    /**
     * By default createdAt equals the round number, so rounds with the same lastUsedAt order by
     * round unless the caller overrides it. Round 1 gets a null tip, which checks that the column
     * accepts nulls.
     */
    private fun round(key: String, round: Int, lastUsedAt: Long, createdAt: Long = round.toLong()) = PronEvalEntity(
        wordKey = key, word = key, roundIndex = round, createdAt = createdAt, lastUsedAt = lastUsedAt,
        overall = 80, accuracy = 70, standard = 60, tip = if (round == 1) null else "tip",
        audioPath = "/a/$round.wav", rawXml = "<xml/>"
    )

    @Before
    fun setUp() {
        db = open()
    }

    @After
    fun tearDown() {
        db.close()
    }

    @Test
    fun pagesAreSavedLoadedAndClearedPerUser() = runBlocking {
        val knowledge = db.knowledgeListPageDao()
        knowledge.insert(KnowledgeListPageEntity(1, 1, "old", 10))
        knowledge.insert(KnowledgeListPageEntity(1, 1, "new", 11))
        knowledge.insert(KnowledgeListPageEntity(2, 1, "other", 12))
        // The later insert for user 1, page 1 is the one getPage returns.
        assertEquals(KnowledgeListPageEntity(1, 1, "new", 11), knowledge.getPage(1, 1))
        assertNull(knowledge.getPage(1, 2))
        // Only user 1's rows go; user 2's page remains.
        knowledge.deleteByUserId(1)
        assertNull(knowledge.getPage(1, 1))
        assertEquals("other", knowledge.getPage(2, 1)?.payloadJson)

        val words = db.wordListPageDao()
        words.insert(WordListPageEntity("mistakes", 1, 40, "[1]", 1, 20))
        words.insert(WordListPageEntity("favorites", 1, 3, "[2]", 2, 21))
        assertEquals(WordListPageEntity("mistakes", 1, 40, "[1]", 1, 20), words.getPage("mistakes", 1))
        // Only the "favorites" page, built with 2 in the fifth position, survives deleting user 1.
        words.deleteByUserId(1)
        assertNull(words.getPage("mistakes", 1))
        assertEquals("[2]", words.getPage("favorites", 1)?.itemsJson)
    }

    @Test
    fun pronunciationRoundsAreListedCountedAndPruned() = runBlocking {
        val dao = db.pronEvalDao()
        // A word with no rounds reports 0 rather than null.
        assertEquals(0, dao.getMaxRoundIndex("apple"))
        dao.insert(round("apple", 1, lastUsedAt = 300))
        dao.insert(round("apple", 2, lastUsedAt = 100))
        // Round 3 ties round 2 on lastUsedAt 100 but has the older createdAt, 0 against 2.
        dao.insert(round("apple", 3, lastUsedAt = 100, createdAt = 0))
        dao.insert(round("pear", 1, lastUsedAt = 50))

        val rounds = dao.getRoundsDescending("apple")
        assertEquals(listOf(3, 2, 1), rounds.map { it.roundIndex })
        assertNull(rounds.last().tip)
        assertEquals(3, dao.getMaxRoundIndex("apple"))
        assertEquals(3, dao.countForWord("apple"))
        assertEquals(4, dao.countAll())
        // The limit of 2 returns the two lowest rounds in ascending order.
        assertEquals(listOf(1, 2), dao.getRoundsAscending("apple", 2).map { it.roundIndex })

        // Moves pear to 500 so it cannot appear among the two least recently used.
        dao.touchByWordKey("pear", 500)
        // Oldest lastUsedAt first; a tie goes to the older createdAt.
        val lru = dao.getLeastRecentlyUsed(2)
        // Worked case: the lastUsedAt values are apple3 100 (created 0), apple2 100 (created 2),
        // apple1 300 and pear 500. The first two are therefore rounds 3 and 2.
        assertEquals(listOf(3, 2), lru.map { it.roundIndex })
        lru.forEach { dao.deleteById(it.id) }
        assertEquals(listOf(1), dao.getRoundsDescending("apple").map { it.roundIndex })
        // The touch changed lastUsedAt on pear's row and left it otherwise in place.
        assertEquals(500L, dao.getRoundsDescending("pear").single().lastUsedAt)
    }

    @Test
    fun schemaCheckPassesOnFreshAndReopenedDatabaseAndCatchesADifferentTable() = runBlocking {
        db.pronEvalDao().insert(round("apple", 1, lastUsedAt = 1))
        // Checked on the freshly created file, with one row in it.
        assertTrue(PageCacheOpenDelegate.validateSchema(db.openHelper.writableDatabase).isValid)
        db.close()

        db = open()
        // Reopening the same file keeps the inserted row.
        assertEquals(1, db.pronEvalDao().countAll())
        val sqlite = db.openHelper.writableDatabase
        assertTrue(PageCacheOpenDelegate.validateSchema(sqlite).isValid)

        sqlite.execSQL("DROP TABLE pron_eval")
        // A pron_eval with only two columns must fail validation, and the message must start with
        // the table name.
        sqlite.execSQL("CREATE TABLE pron_eval (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, wordKey TEXT NOT NULL)")
        val result = PageCacheOpenDelegate.validateSchema(sqlite)
        assertFalse(result.isValid)
        assertTrue(result.expectedFoundMsg!!.startsWith("pron_eval("))
    }
}
