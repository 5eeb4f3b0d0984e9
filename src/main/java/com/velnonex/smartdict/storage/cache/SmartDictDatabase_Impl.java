package com.velnonex.smartdict.storage.cache;

import android.content.Context;

import androidx.room.m_2;
import androidx.room.s_2;

import app.cache.query.CacheEntityInsertAdapter;
import cachequery.CacheStatement;
import cachequery.PageCacheDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.pronunciation.RoomPronEvalDao;

import app.schema.CompositeHandler;

import sqlite.OpenHelper;

import sqliteframework.FrameworkDatabase;
import sqliteframework.FrameworkOpenHelper;

/**
 * Room database over three tables; each DAO is built lazily, once per database instance.
 */
public final class SmartDictDatabase_Impl extends SmartDictDatabase {
  /**
   * Volatile so a DAO published inside the synchronized block is seen by threads taking the
   * unlocked fast path.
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

  public static void setDatabase(SmartDictDatabase_Impl impl, FrameworkDatabase db) {
    impl.mDatabase = db;
  }

  @Override
  public final m_2 d() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Table names here must match the entity tables; there are no shadow tables or views.
    return new m_2(this, _shadowTablesMap, _viewTables, "word_list_page","knowledge_list_page","pron_eval");
  }

  @Override
  public final OpenHelper e(androidx.recyclerview.widget.b_2 config) {
    final s_2 _openCallback = new s_2(config, new CompositeHandler(this, 1));
    final Context _context = (Context) config.d;
    // Changing the file name opens a different database file, leaving existing cached pages
    // unread.
    return new FrameworkOpenHelper(_context, "smartdict_page_cache.db", _openCallback);
  }

  @Override
  public final List f(Map autoMigrationSpecs) {
    // No auto-migrations are declared, whatever specs are passed in.
    return new ArrayList<>();
  }

  @Override
  public final Set k() {
    return new HashSet<>();
  }

  @Override
  public final Map l() {
    // Every DAO maps to an empty converter list.
    final HashMap _typeConvertersMap = new HashMap<>();
    final List _noConverters = Collections.EMPTY_LIST;
    _typeConvertersMap.put(WordListPageDao.class, _noConverters);
    _typeConvertersMap.put(KnowledgeListPageDao.class, _noConverters);
    _typeConvertersMap.put(PronEvalDao.class, _noConverters);
    return _typeConvertersMap;
  }

  @Override
  public final KnowledgeListPageDao u() {
    // Double-checked locking: the second null check stops two threads racing past the first from
    // building two DAOs.
    if (_knowledgeListPageDao != null) {
      return _knowledgeListPageDao;
    } else {
      synchronized(this) {
        if(_knowledgeListPageDao == null) {
          _knowledgeListPageDao = new PageCacheDao(this, 0);
        }
        return _knowledgeListPageDao;
      }
    }
  }

  @Override
  public final PronEvalDao v() {
    if (_pronEvalDao != null) {
      return _pronEvalDao;
    } else {
      synchronized(this) {
        if(_pronEvalDao == null) {
          // All fields are set before the volatile publish below, so no thread sees a half-built
          // DAO.
          final RoomPronEvalDao _dao = new RoomPronEvalDao();
          _dao.database = this;
          _dao.insertAdapter = new CacheEntityInsertAdapter(this, 1);
          _dao.updateStatement = new CacheStatement(this, 1);
          // Constructed but not kept.
          new CacheStatement(this, 2);
          _dao.deleteStatement = new CacheStatement(this, 3);
          _pronEvalDao = _dao;
        }
        return _pronEvalDao;
      }
    }
  }

  @Override
  public final WordListPageDao w() {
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
