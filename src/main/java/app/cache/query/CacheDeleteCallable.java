package app.cache.query;

import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import core.UnitValue;

import java.util.concurrent.Callable;

import sqlite.ProfileClickHandler;

/**
 * Runs one prepared statement from the owner's adapter with id bound at position 1; owner must be
 * an InfoListener whose adapter is a CacheDeleteAdapter.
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
                InfoListener info = (InfoListener) this.owner;
                CacheDeleteAdapter adapter = (CacheDeleteAdapter) info.adapter;
                SmartDictDatabase_Impl database = (SmartDictDatabase_Impl) info.database;
                ProfileClickHandler statement = adapter.a();
                statement.w(1, this.id);
                // The outer finally hands the statement back to adapter.g even if database.c()
                // throws; the inner finally runs database.o() after statement.g(), and
                // database.s() is reached only if statement.g() returns.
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
            default:
                InfoListener info2 = (InfoListener) this.owner;
                CacheDeleteAdapter adapter2 = (CacheDeleteAdapter) info2.adapter;
                SmartDictDatabase_Impl database2 = (SmartDictDatabase_Impl) info2.database;
                ProfileClickHandler statement2 = adapter2.a();
                statement2.w(1, this.id);
                try {
                    database2.c();
                    try {
                        statement2.g();
                        database2.s();
                        return UnitValue.a;
                    } finally {
                        database2.o();
                    }
                } finally {
                    adapter2.g(statement2);
                }
        }
    }
}
