package app.cache.query;

import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import app.pronunciation.RoomPronEvalDao;

import core.UnitValue;

import java.util.concurrent.Callable;

import sqlite.ProfileClickHandler;

/**
 * Binds the long at position 1 and key at position 2 of owner.touchAdapter's statement, so that
 * statement's SQL must list its two parameters in this order.
 */
public final class DeleteByIdAndKeyCallable implements Callable {
    public final RoomPronEvalDao owner;
    public final long id;
    public final String key;

    public DeleteByIdAndKeyCallable(RoomPronEvalDao owner, long id, String key) {
        this.owner = owner;
        this.id = id;
        this.key = key;
    }

    @Override
    public final Object call() {
        CacheDeleteAdapter adapter = (CacheDeleteAdapter) this.owner.touchAdapter;
        SmartDictDatabase_Impl database = (SmartDictDatabase_Impl) this.owner.store;
        ProfileClickHandler statement = adapter.a();
        statement.w(1, this.id);
        statement.d(2, this.key);
        // The statement goes back through adapter.g even when the run throws.
        try {
            database.c();
            try {
                statement.g();
                database.s();
                return UnitValue.a;
            } finally {
                database.o();
            }
        } finally {
            adapter.g(statement);
        }
    }
}
