/*
 * Reads and writes cached list pages in the knowledge_list_page and word_list_page tables through
 * Room's coroutine bridge. Each getPage binds its key and page number into a one-row SELECT, runs
 * it through CoroutinesRoom.execute and maps the first row to an entity, or returns null when
 * there is no row. Inserts and deletes are wrapped in InsertCallable and CacheDeleteCallable,
 * which receive this DAO and its kind and run through the same bridge with the transaction flag
 * set. InsertCallable reads database and insertAdapter back from this instance, so both fields
 * must be set in the constructor before any write runs.
 */
package app.cache.query;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.cache.write.InsertCallable;

import com.velnonex.smartdict.storage.cache.KnowledgeListPageDao;
import com.velnonex.smartdict.storage.cache.KnowledgeListPageEntity;
import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;
import com.velnonex.smartdict.storage.cache.WordListPageDao;
import com.velnonex.smartdict.storage.cache.WordListPageEntity;

import kotlin.coroutines.Continuation;

/**
 * The page DAO of SmartDictDatabase_Impl. Kind 0 serves knowledge_list_page
 * (KnowledgeListPageDao), kind 1 word_list_page (WordListPageDao); each instance uses only the
 * methods of its kind.
 */
public final class PageCacheDao implements KnowledgeListPageDao, WordListPageDao {
    /**
     * Passed on to every write callable; InsertCallable treats any value other than 3 as meaning
     * its owner is a PageCacheDao.
     */
    public final int kind;
    public final SmartDictDatabase_Impl database;
    public final CacheEntityInsertAdapter insertAdapter;
    public final CacheDeleteAdapter adapter;

    public PageCacheDao(SmartDictDatabase_Impl database, int kind) {
        this.kind = kind;
        this.database = database;
        // Any nonzero kind maps to insert variant 2, so kind 0 gets variant 0 and kind 1 gets
        // variant 2.
        this.insertAdapter = new CacheEntityInsertAdapter(database, kind == 0 ? 0 : 2);
        // The delete variant follows the same rule: kind 0 gets 0 and any other kind gets 4.
        this.adapter = new CacheDeleteAdapter(database, kind == 0 ? 0 : 4);
    }

    @Override
    public Object getPage(int userId, int page, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM knowledge_list_page WHERE userId = ? AND page = ? LIMIT 1", 2);
        query.bindLong(1, userId);
        query.bindLong(2, page);
        // The false flag runs the read without a transaction, and the fresh CancellationSignal
        // lets cancelling the coroutine cancel the running query.
        return CoroutinesRoom.execute(database, false, new CancellationSignal(), () -> {
            Cursor cursor = DBUtil.query(database, query, false, null);
            try {
                // An empty result makes moveToFirst return false, giving null. Columns are found
                // by name, so the column order of SELECT * does not matter, but a missing column
                // throws.
                return cursor.moveToFirst() ? new KnowledgeListPageEntity(
                        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "userId")),
                        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "page")),
                        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "payloadJson")),
                        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt"))) : null;
            } finally {
                // Closing the cursor and releasing the query both happen in finally, so they run
                // even when reading a column throws.
                cursor.close();
                query.release();
            }
        }, continuation);
    }

    @Override
    public Object getPage(String cacheKey, int page, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM word_list_page WHERE cacheKey = ? AND page = ? LIMIT 1", 2);
        query.bindString(1, cacheKey);
        query.bindLong(2, page);
        // The table's primary key is cacheKey plus page, so LIMIT 1 only guards the single-row
        // read; the stored userId is returned but is not part of the lookup.
        return CoroutinesRoom.execute(database, false, new CancellationSignal(), () -> {
            Cursor cursor = DBUtil.query(database, query, false, null);
            try {
                return cursor.moveToFirst() ? new WordListPageEntity(
                        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "cacheKey")),
                        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "page")),
                        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "total")),
                        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "itemsJson")),
                        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "userId")),
                        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt"))) : null;
            } finally {
                cursor.close();
                query.release();
            }
        }, continuation);
    }

    @Override
    public Object insert(KnowledgeListPageEntity entity, Continuation continuation) {
        // The true flag runs the callable in Room's write context, and InsertCallable also opens
        // its own transaction on the same database.
        return CoroutinesRoom.execute(database, true, new InsertCallable(this, kind, entity), continuation);
    }

    @Override
    public Object insert(WordListPageEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new InsertCallable(this, kind, entity), continuation);
    }

    @Override
    public Object deleteByUserId(int userId, Continuation continuation) {
        // The userId and the kind go to CacheDeleteCallable, which runs under the same write flag
        // as the inserts.
        return CoroutinesRoom.execute(database, true, new CacheDeleteCallable(this, userId, kind), continuation);
    }
}
