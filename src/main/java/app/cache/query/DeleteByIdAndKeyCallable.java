package app.cache.query;

import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import app.pronunciation.RoomPronEvalDao;

import kotlin.Unit;

import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Binds lastUsedAt at position 1 and the word key at position 2 of owner.touchAdapter's statement
 * (UPDATE pron_eval SET lastUsedAt = ? WHERE wordKey = ?), in that order.
 */
public final class DeleteByIdAndKeyCallable implements Callable {
    public final RoomPronEvalDao owner;
    public final long lastUsedAt;
    public final String key;

    public DeleteByIdAndKeyCallable(RoomPronEvalDao owner, long lastUsedAt, String key) {
        this.owner = owner;
        this.lastUsedAt = lastUsedAt;
        this.key = key;
    }

    @Override
    public final Object call() {
        CacheDeleteAdapter adapter = (CacheDeleteAdapter) this.owner.touchAdapter;
        SmartDictDatabase_Impl database = (SmartDictDatabase_Impl) this.owner.store;
        SupportSQLiteStatement statement = adapter.acquire();
        statement.bindLong(1, this.lastUsedAt);
        statement.bindString(2, this.key);
        // The statement goes back through adapter.release even when the run throws.
        try {
            database.beginTransaction();
            try {
                statement.executeUpdateDelete();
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
