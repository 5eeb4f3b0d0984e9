/*
 * Room database implementation backed by the SQLite file "smartdict_page_cache.db", tracking the
 * tables word_list_page, knowledge_list_page and pron_eval. Room calls createOpenHelper and
 * createInvalidationTracker to set up the connection and change notification. The three DAO
 * accessors each build their DAO lazily, once, under a lock on this instance, and cache it in a
 * volatile field. clearAllTables empties all three tables inside one transaction.
 */
package com.velnonex.smartdict.storage.cache;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.cache.query.CacheDeleteAdapter;
import app.cache.query.CacheEntityInsertAdapter;
import app.cache.query.PageCacheDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.pronunciation.RoomPronEvalDao;

import app.schema.PageCacheOpenDelegate;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

public final class SmartDictDatabase_Impl extends SmartDictDatabase {
  /**
   * Volatile so the unlocked first read in each accessor sees a fully constructed DAO once another
   * thread has stored it.
   */
  public volatile PageCacheDao _wordListPageDao;

  public volatile PageCacheDao _knowledgeListPageDao;

  public volatile RoomPronEvalDao _pronEvalDao;

  // Static accessors for the inherited callback list and database fields.
  public static List getCallbacks(SmartDictDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static List getCallbacksList(SmartDictDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static List getCallbacksOf(SmartDictDatabase_Impl impl) {
    return impl.mCallbacks;
  }

  public static void setDatabase(SmartDictDatabase_Impl impl, SupportSQLiteDatabase db) {
    impl.mDatabase = db;
  }

  public static void initInvalidationTracker(SmartDictDatabase_Impl impl, SupportSQLiteDatabase db) {
    impl.internalInitInvalidationTracker(db);
  }

  @Override
  protected final InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: there are no shadow tables and no views. Change notifications are
    // tracked only for the three table names passed next.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "word_list_page","knowledge_list_page","pron_eval");
  }

  @Override
  protected final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The same identity hash is passed as both the identity and the legacy hash, so RoomOpenHelper
    // checks the stored schema hash against this single value when the file is opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new PageCacheOpenDelegate(this),
        PageCacheOpenDelegate.IDENTITY_HASH, PageCacheOpenDelegate.IDENTITY_HASH);
    final Context _context = config.context;
    // Changing this name would make Room open a new, empty file rather than the existing cache.
    return new FrameworkSQLiteOpenHelper(_context, "smartdict_page_cache.db", _openCallback);
  }

  @Override
  public final List getAutoMigrations(Map autoMigrationSpecs) {
    // No automatic migrations are declared, so this returns a new empty list whatever specs are
    // passed.
    return new ArrayList<>();
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  protected final Map getRequiredTypeConverters() {
    // Each DAO class is mapped to an empty list, meaning none of them requires a type converter.
    final HashMap _typeConvertersMap = new HashMap<>();
    final List _noConverters = Collections.EMPTY_LIST;
    _typeConvertersMap.put(WordListPageDao.class, _noConverters);
    _typeConvertersMap.put(KnowledgeListPageDao.class, _noConverters);
    _typeConvertersMap.put(PronEvalDao.class, _noConverters);
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes run in one transaction: if any fails, setTransactionSuccessful is
      // skipped and endTransaction in the finally block rolls back, so no table is left half
      // cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `word_list_page`");
      _db.execSQL("DELETE FROM `knowledge_list_page`");
      _db.execSQL("DELETE FROM `pron_eval`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public final KnowledgeListPageDao knowledgeListPageDao() {
    // Double-checked locking: the fast path skips the lock once the field is set, and the re-check
    // inside the lock ensures two racing threads create only one instance.
    if (_knowledgeListPageDao != null) {
      return _knowledgeListPageDao;
    } else {
      synchronized(this) {
        if(_knowledgeListPageDao == null) {
          // PageCacheDao is built with 0 here and with 1 in wordListPageDao; swapping the numbers
          // would change which variant each accessor hands out.
          _knowledgeListPageDao = new PageCacheDao(this, 0);
        }
        return _knowledgeListPageDao;
      }
    }
  }

  @Override
  public final PronEvalDao pronEvalDao() {
    if (_pronEvalDao != null) {
      return _pronEvalDao;
    } else {
      synchronized(this) {
        if(_pronEvalDao == null) {
          // The DAO is fully wired with its store and adapters before it is written to the
          // volatile field, so no other thread can see a partly built DAO.
          final RoomPronEvalDao _dao = new RoomPronEvalDao();
          _dao.store = this;
          _dao.insertAdapter = new CacheEntityInsertAdapter(this, 1);
          _dao.listener = new CacheDeleteAdapter(this, 1);
          // Constructed but not kept.
          new CacheDeleteAdapter(this, 2);
          _dao.touchAdapter = new CacheDeleteAdapter(this, 3);
          _pronEvalDao = _dao;
        }
        return _pronEvalDao;
      }
    }
  }

  @Override
  public final WordListPageDao wordListPageDao() {
    if (_wordListPageDao != null) {
      return _wordListPageDao;
    } else {
      synchronized(this) {
        if(_wordListPageDao == null) {
          _wordListPageDao = new PageCacheDao(this, 1);
        }
        return _wordListPageDao;
      }
    }
  }
}
