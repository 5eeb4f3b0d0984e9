/*
 * Runs one entity insert as the Callable that CoroutinesRoom.execute needs. The database and
 * insert adapter come from the owner, and kind decides the owner's type, then the insert runs
 * inside a transaction and Unit is returned.
 */
package app.cache.write;

import androidx.room.EntityInsertionAdapter;

import app.cache.query.PageCacheDao;
import app.pronunciation.RoomPronEvalDao;

import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Inserts one entity through the owner's insert adapter inside a transaction. Kind 3: the owner is
 * a RoomPronEvalDao; any other kind: a PageCacheDao.
 */
public final class InsertCallable implements Callable {
    public final Object owner;
    public final int kind;
    public final Object entity;

    public InsertCallable(Object owner, int kind, Object entity) {
        this.owner = owner;
        this.kind = kind;
        this.entity = entity;
    }

    @Override
    public final Object call() {
        SmartDictDatabase_Impl database;
        EntityInsertionAdapter adapter;
        if (this.kind == 3) {
            RoomPronEvalDao dao = (RoomPronEvalDao) this.owner;
            database = (SmartDictDatabase_Impl) dao.store;
            adapter = (EntityInsertionAdapter) dao.insertAdapter;
        } else {
            PageCacheDao dao = (PageCacheDao) this.owner;
            database = dao.database;
            adapter = dao.insertAdapter;
        }
        // The transaction is marked successful only after insert returns. endTransaction in
        // finally commits in that case, and otherwise rolls back and lets the exception reach the
        // caller.
        database.beginTransaction();
        try {
            adapter.insert(this.entity);
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            database.endTransaction();
        }
    }
}
