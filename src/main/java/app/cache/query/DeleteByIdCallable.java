/*
 * Runs the owner's listener statement with one long bound at position 1, inside its own
 * transaction, and returns Unit.INSTANCE. The kind of that adapter decides which SQL runs.
 */
package app.cache.query;

import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import app.pronunciation.RoomPronEvalDao;

import kotlin.Unit;

import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class DeleteByIdCallable implements Callable {
    public final RoomPronEvalDao owner;
    public final long id;

    public DeleteByIdCallable(RoomPronEvalDao owner, long id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final Object call() {
        CacheDeleteAdapter adapter = (CacheDeleteAdapter) this.owner.listener;
        SmartDictDatabase_Impl database = (SmartDictDatabase_Impl) this.owner.store;
        SupportSQLiteStatement statement = adapter.acquire();
        statement.bindLong(1, this.id);
        try {
            database.beginTransaction();
            try {
                statement.executeUpdateDelete();
                // This line is reached only when the statement returns, so an exception leaves the
                // transaction unmarked and endTransaction rolls it back.
                database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.endTransaction();
            }
        } finally {
            adapter.release(statement);
        }
    }
}
