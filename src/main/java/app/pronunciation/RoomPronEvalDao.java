/*
 * Runs the reads and writes on the pron_eval table through Room coroutines. Each read acquires a
 * RoomSQLiteQuery, binds its arguments, and passes it with a fresh CancellationSignal to
 * CoroutinesRoom.execute with the transaction flag false. Each write passes true and no query.
 * Every callable is given this DAO. Each read gives PronEvalQueryCallable a different integer, 0
 * through 5. store must hold the database before any method runs, since every method casts it.
 */
package app.pronunciation;

import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomSQLiteQuery;

import app.cache.query.DeleteByIdAndKeyCallable;
import app.cache.query.DeleteByIdCallable;
import app.cache.query.PronEvalQueryCallable;
import app.cache.write.InsertCallable;

import com.velnonex.smartdict.storage.cache.PronEvalDao;
import com.velnonex.smartdict.storage.cache.PronEvalEntity;
import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import kotlin.coroutines.Continuation;

/**
 * The hand-kept pron_eval DAO. SmartDictDatabase_Impl sets the four fields: store is the database,
 * insertAdapter a CacheEntityInsertAdapter, listener and touchAdapter CacheDeleteAdapters; every
 * method casts them.
 */
public final class RoomPronEvalDao implements PronEvalDao {
    public Object store;
    public Object insertAdapter;
    /**
     * No method here reads insertAdapter, listener or touchAdapter directly; the callables get
     * this DAO instead.
     */
    public Object listener;
    public Object touchAdapter;

    /**
     * Returns one word's rows with the oldest round first, capped at limit. With rounds 1 to 5
     * stored and limit 3, the result is rounds 1, 2 and 3. In SQLite a negative limit means no
     * cap.
     */
    @Override
    public Object getRoundsAscending(String wordKey, int limit, Continuation continuation) {
        // The trailing count equals the number of ? placeholders. Bind indexes are 1-based.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM pron_eval WHERE wordKey = ? ORDER BY roundIndex ASC LIMIT ?", 2);
        query.bindString(1, wordKey);
        query.bindLong(2, limit);
        // The signal lets CoroutinesRoom cancel the running query if the calling coroutine is
        // cancelled.
        CancellationSignal signal = new CancellationSignal();
        return CoroutinesRoom.execute((SmartDictDatabase_Impl) store, false, signal, new PronEvalQueryCallable(this, query, 2), continuation);
    }

    /**
     * Runs as a transactional write, passing 3 and the entity unchanged to InsertCallable.
     */
    @Override
    public Object insert(PronEvalEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute((SmartDictDatabase_Impl) store, true, new InsertCallable(this, 3, entity), continuation);
    }

    /**
     * Same filter as getRoundsAscending but with the newest round first and no cap.
     */
    @Override
    public Object getRoundsDescending(String wordKey, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM pron_eval WHERE wordKey = ? ORDER BY roundIndex DESC", 1);
        query.bindString(1, wordKey);
        CancellationSignal signal = new CancellationSignal();
        return CoroutinesRoom.execute((SmartDictDatabase_Impl) store, false, signal, new PronEvalQueryCallable(this, query, 5), continuation);
    }

    /**
     * COUNT(*) always yields one row, so a word with no rounds counts 0 rather than returning
     * nothing.
     */
    @Override
    public Object countForWord(String wordKey, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM pron_eval WHERE wordKey = ?", 1);
        query.bindString(1, wordKey);
        CancellationSignal signal = new CancellationSignal();
        return CoroutinesRoom.execute((SmartDictDatabase_Impl) store, false, signal, new PronEvalQueryCallable(this, query, 0), continuation);
    }

    /**
     * Transactional write keyed only by the row id, so no query is built here.
     */
    @Override
    public Object deleteById(long id, Continuation continuation) {
        return CoroutinesRoom.execute((SmartDictDatabase_Impl) store, true, new DeleteByIdCallable(this, id), continuation);
    }

    /**
     * MAX returns NULL for a word with no rows, and COALESCE turns that into 0. Rounds 1, 2 and 4
     * give 4, and an unseen word gives 0.
     */
    @Override
    public Object getMaxRoundIndex(String wordKey, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT COALESCE(MAX(roundIndex), 0) FROM pron_eval WHERE wordKey = ?", 1);
        query.bindString(1, wordKey);
        CancellationSignal signal = new CancellationSignal();
        return CoroutinesRoom.execute((SmartDictDatabase_Impl) store, false, signal, new PronEvalQueryCallable(this, query, 1), continuation);
    }

    /**
     * Transactional write that hands lastUsedAt to the callable before wordKey.
     */
    @Override
    public Object touchByWordKey(String wordKey, long lastUsedAt, Continuation continuation) {
        return CoroutinesRoom.execute((SmartDictDatabase_Impl) store, true, new DeleteByIdAndKeyCallable(this, lastUsedAt, wordKey), continuation);
    }

    /**
     * The placeholder count is 0 because this query has no bind arguments.
     */
    @Override
    public Object countAll(Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM pron_eval", 0);
        CancellationSignal signal = new CancellationSignal();
        return CoroutinesRoom.execute((SmartDictDatabase_Impl) store, false, signal, new PronEvalQueryCallable(this, query, 3), continuation);
    }

    /**
     * The oldest lastUsedAt comes first, and createdAt breaks ties. Two rows both last used at 100
     * therefore come out in creation order.
     */
    @Override
    public Object getLeastRecentlyUsed(int limit, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM pron_eval ORDER BY lastUsedAt ASC, createdAt ASC LIMIT ?", 1);
        query.bindLong(1, limit);
        CancellationSignal signal = new CancellationSignal();
        return CoroutinesRoom.execute((SmartDictDatabase_Impl) store, false, signal, new PronEvalQueryCallable(this, query, 4), continuation);
    }

    /**
     * Leaves every field null. SmartDictDatabase_Impl assigns them after construction.
     */
    public RoomPronEvalDao() {}
}
