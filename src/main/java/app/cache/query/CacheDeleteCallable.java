package app.cache.query;

import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import kotlin.Unit;

import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Runs one prepared statement from the owner's adapter with id bound at position 1; owner must be
 * a PageCacheDao whose adapter is a CacheDeleteAdapter.
 */
public final class CacheDeleteCallable implements Callable {
    public final int kind;
    public final Object owner;
    public final int id;

    public CacheDeleteCallable(Object owner, int id, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                PageCacheDao info = (PageCacheDao) this.owner;
                CacheDeleteAdapter adapter = (CacheDeleteAdapter) info.adapter;
                SmartDictDatabase_Impl database = (SmartDictDatabase_Impl) info.database;
                SupportSQLiteStatement statement = adapter.acquire();
                statement.bindLong(1, this.id);
                // The outer finally hands the statement back to adapter.release even if database.beginTransaction()
                // throws; the inner finally runs database.endTransaction() after the statement, and
                // database.setTransactionSuccessful() is reached only if it returns.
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
            default:
                PageCacheDao info2 = (PageCacheDao) this.owner;
                CacheDeleteAdapter adapter2 = (CacheDeleteAdapter) info2.adapter;
                SmartDictDatabase_Impl database2 = (SmartDictDatabase_Impl) info2.database;
                SupportSQLiteStatement statement2 = adapter2.acquire();
                statement2.bindLong(1, this.id);
                try {
                    database2.beginTransaction();
                    try {
                        statement2.executeUpdateDelete();
                        database2.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database2.endTransaction();
                    }
                } finally {
                    adapter2.release(statement2);
                }
        }
    }
}
