/*
 * Gives Room's open helper the schema for version 17. createAllTables builds the three tables in a
 * new file and dropAllTables removes them, then tells registered callbacks of the destructive
 * migration. onOpen binds the opened connection to SmartDictDatabase_Impl before the user
 * callbacks run. validateSchema rebuilds the expected TableInfo of each table and compares it with
 * what TableInfo.read finds in the file, so the CREATE statements and the expected columns must be
 * changed together or every open fails validation.
 */
package app.schema

import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl
import java.util.HashMap
import java.util.HashSet

/**
 * The open-helper delegate of SmartDictDatabase_Impl (schema version 17): creates and drops the
 * three tables, hands the opened database to Room and checks the schema on open.
 */
class PageCacheOpenDelegate(private val database: SmartDictDatabase_Impl) : RoomOpenHelper.Delegate(17) {

    /**
     * IF NOT EXISTS makes this a no-op for tables already present. The composite keys (cacheKey,
     * page) and (userId, page) are the exact lookups in PageCacheDao.getPage, so each lookup
     * matches at most one row.
     */
    override fun createAllTables(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `word_list_page` (`cacheKey` TEXT NOT NULL, `page` INTEGER NOT NULL, `total` INTEGER NOT NULL, `itemsJson` TEXT NOT NULL, `userId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`cacheKey`, `page`))")
            db.execSQL("CREATE TABLE IF NOT EXISTS `knowledge_list_page` (`userId` INTEGER NOT NULL, `page` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `page`))")
            db.execSQL("CREATE TABLE IF NOT EXISTS `pron_eval` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `wordKey` TEXT NOT NULL, `word` TEXT NOT NULL, `roundIndex` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastUsedAt` INTEGER NOT NULL, `overall` INTEGER NOT NULL, `accuracy` INTEGER NOT NULL, `fluency` INTEGER NOT NULL, `integrity` INTEGER NOT NULL, `standard` INTEGER NOT NULL, `tip` TEXT, `weakSyllable` TEXT, `audioPath` TEXT NOT NULL, `rawXml` TEXT NOT NULL)")
    }

    /**
     * None of the tables has foreign keys, so the order of the drops does not matter. The
     * callbacks are told only after all three are gone.
     */
    override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `word_list_page`")
        db.execSQL("DROP TABLE IF EXISTS `knowledge_list_page`")
        db.execSQL("DROP TABLE IF EXISTS `pron_eval`")
        // With no callback list, the safe call skips the loop.
        SmartDictDatabase_Impl.getCallbacks(database)?.forEach { (it as RoomDatabase.Callback).onDestructiveMigration(db) }
    }

    override fun onCreate(db: SupportSQLiteDatabase) {
        SmartDictDatabase_Impl.getCallbacksList(database)?.forEach { (it as RoomDatabase.Callback).onCreate(db) }
    }

    override fun onOpen(db: SupportSQLiteDatabase) {
        // Binding the connection and starting the invalidation tracker come before the callbacks,
        // so a callback's onOpen runs against a database that already holds this connection.
        SmartDictDatabase_Impl.setDatabase(database, db)
        SmartDictDatabase_Impl.initInvalidationTracker(database, db)
        SmartDictDatabase_Impl.getCallbacksOf(database)?.forEach { (it as RoomDatabase.Callback).onOpen(db) }
    }

    /**
     * A false result makes Room refuse the open, and the returned message is used in the error.
     */
    override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult = validateSchema(db)

    companion object {
        /** Stored in room_master_table; a file written under another hash is refused on open. */
        const val IDENTITY_HASH = "19f77a2783ea0e1915613d68be47dab9"

        /**
         * Tables are checked in order and the first mismatch is returned, with the expected and
         * found descriptions; later tables are not checked.
         */
        @JvmStatic
        fun validateSchema(database: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
            // Column arguments are name, type, not-null, primary-key position, default and origin.
            // Position 1 for cacheKey and 2 for page give the order of the composite key, and 0
            // marks a column outside the key.
            val wordListColumns: HashMap<String, TableInfo.Column> = HashMap(6)
            wordListColumns["cacheKey"] =
                TableInfo.Column("cacheKey", "TEXT", true, 1, null, 1)
            wordListColumns["page"] = TableInfo.Column("page", "INTEGER", true, 2, null, 1)
            wordListColumns["total"] = TableInfo.Column("total", "INTEGER", true, 0, null, 1)
            wordListColumns["itemsJson"] =
                TableInfo.Column("itemsJson", "TEXT", true, 0, null, 1)
            wordListColumns["userId"] = TableInfo.Column("userId", "INTEGER", true, 0, null, 1)
            wordListColumns["updatedAt"] = TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1)
            // Empty sets mean the table is expected to have no foreign keys and no indices.
            val wordListForeignKeys: HashSet<TableInfo.ForeignKey> = HashSet(0)
            val wordListIndices: HashSet<TableInfo.Index> = HashSet(0)
            val wordListExpected = TableInfo(
                "word_list_page", wordListColumns, wordListForeignKeys, wordListIndices
            )
            val wordListFound: TableInfo = TableInfo.read(database, "word_list_page")
            // The comparison covers the table's columns, keys and indices, so a changed type,
            // nullability or key position counts as a mismatch.
            if (wordListExpected != wordListFound) {
                return RoomOpenHelper.ValidationResult(
                    false,
                    "word_list_page(com.velnonex.smartdict.storage.cache.WordListPageEntity).\n Expected:\n" + wordListExpected + "\n Found:\n" + wordListFound
                )
            }
            val knowledgeColumns: HashMap<String, TableInfo.Column> = HashMap(4)
            knowledgeColumns["userId"] =
                TableInfo.Column("userId", "INTEGER", true, 1, null, 1)
            // The key order here is userId then page, matching PRIMARY KEY(`userId`, `page`) in
            // createAllTables.
            knowledgeColumns["page"] = TableInfo.Column("page", "INTEGER", true, 2, null, 1)
            knowledgeColumns["payloadJson"] =
                TableInfo.Column("payloadJson", "TEXT", true, 0, null, 1)
            knowledgeColumns["updatedAt"] =
                TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1)
            val knowledgeForeignKeys: HashSet<TableInfo.ForeignKey> = HashSet(0)
            val knowledgeIndices: HashSet<TableInfo.Index> = HashSet(0)
            val knowledgeExpected = TableInfo(
                "knowledge_list_page", knowledgeColumns, knowledgeForeignKeys, knowledgeIndices
            )
            val knowledgeFound: TableInfo = TableInfo.read(database, "knowledge_list_page")
            if (knowledgeExpected != knowledgeFound) {
                return RoomOpenHelper.ValidationResult(
                    false,
                    "knowledge_list_page" + "(com.velnonex.smartdict.storage.cache.KnowledgeListPageEntity).\n Expected:\n" + knowledgeExpected + "\n Found:\n" + knowledgeFound
                )
            }
            val pronEvalColumns: HashMap<String, TableInfo.Column> = HashMap(15)
            // id is the table's only key column, which matches the autoincrement primary key
            // created for pron_eval.
            pronEvalColumns["id"] = TableInfo.Column("id", "INTEGER", true, 1, null, 1)
            pronEvalColumns["wordKey"] =
                TableInfo.Column("wordKey", "TEXT", true, 0, null, 1)
            pronEvalColumns["word"] = TableInfo.Column("word", "TEXT", true, 0, null, 1)
            pronEvalColumns["roundIndex"] =
                TableInfo.Column("roundIndex", "INTEGER", true, 0, null, 1)
            pronEvalColumns["createdAt"] =
                TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1)
            pronEvalColumns["lastUsedAt"] =
                TableInfo.Column("lastUsedAt", "INTEGER", true, 0, null, 1)
            pronEvalColumns["overall"] =
                TableInfo.Column("overall", "INTEGER", true, 0, null, 1)
            pronEvalColumns["accuracy"] =
                TableInfo.Column("accuracy", "INTEGER", true, 0, null, 1)
            pronEvalColumns["fluency"] =
                TableInfo.Column("fluency", "INTEGER", true, 0, null, 1)
            pronEvalColumns["integrity"] =
                TableInfo.Column("integrity", "INTEGER", true, 0, null, 1)
            pronEvalColumns["standard"] =
                TableInfo.Column("standard", "INTEGER", true, 0, null, 1)
            // tip and weakSyllable are the only columns with not-null set to false, which matches
            // the two TEXT columns created without NOT NULL.
            pronEvalColumns["tip"] = TableInfo.Column("tip", "TEXT", false, 0, null, 1)
            pronEvalColumns["weakSyllable"] =
                TableInfo.Column("weakSyllable", "TEXT", false, 0, null, 1)
            pronEvalColumns["audioPath"] =
                TableInfo.Column("audioPath", "TEXT", true, 0, null, 1)
            pronEvalColumns["rawXml"] =
                TableInfo.Column("rawXml", "TEXT", true, 0, null, 1)
            val pronEvalForeignKeys: HashSet<TableInfo.ForeignKey> = HashSet(0)
            val pronEvalIndices: HashSet<TableInfo.Index> = HashSet(0)
            val pronEvalExpected = TableInfo(
                "pron_eval", pronEvalColumns, pronEvalForeignKeys, pronEvalIndices
            )
            val pronEvalFound: TableInfo = TableInfo.read(database, "pron_eval")
            // The success result, with a null message, is reached only when all three tables
            // matched.
            return if (pronEvalExpected != pronEvalFound) RoomOpenHelper.ValidationResult(
                false,
                "pron_eval(com.velnonex.smartdict.storage.cache.PronEvalEntity).\n Expected:\n" + pronEvalExpected + "\n Found:\n" + pronEvalFound
            ) else RoomOpenHelper.ValidationResult(true, null as String?)
        }
    }
}
