package app.cache.query;

import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import app.pronunciation.RoomPronEvalDao;

import core.UnitValue;

import java.util.concurrent.Callable;

import sqlite.ProfileClickHandler;

/**
 * Binds id at position 1 of the statement held in owner.listener, which must be a
 * CacheDeleteAdapter; the kind it was built with decides which table and column the id targets.
 */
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
        ProfileClickHandler statement = adapter.a();
        statement.w(1, this.id);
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
