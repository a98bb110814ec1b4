/*
 * Creates and checks the SQLite schema for the single MobileNumber table and hands out its DAO.
 * createOpenHelper wraps a RoomOpenHelper delegate at schema version 1. The delegate creates,
 * drops and validates the table, and on open it wires up the invalidation tracker, which watches
 * MobileNumber so that queries on it can be refreshed. clearAllTables empties the table in a
 * transaction off the main thread. mobileNumberDao creates one shared MobileNumberDao_Impl the
 * first time it is asked for.
 */
package db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import db.dao.MobileNumberDao;
import db.dao.MobileNumberDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Written by hand in the style of Room's generated code (the first commit ships the generated
 * MobileNumberDao_Impl, so Room's annotation processor is not run). Room.databaseBuilder loads it
 * by name.
 */
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so that the unlocked read in mobileNumberDao sees a fully built DAO when another
   * thread published it.
   */
  private volatile MobileNumberDao _mobileNumberDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MobileNumber` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `number` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash must equal the first hash passed to RoomOpenHelper below. On open the
        // helper compares them and rejects a database whose stored hash matches neither that one
        // nor the second.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6c0f4b2d1e3a5978c4b1d0e2f3a49587\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `MobileNumber`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker set up before any user callback runs, so those
        // callbacks get a database whose invalidation tracker is already in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Describes the expected table: id is INTEGER, not null and first in the primary key; name
        // and number are nullable TEXT outside the key; there are no foreign keys or indices. Any
        // difference from what TableInfo.read finds, such as a migration that left a column NOT
        // NULL, makes opening fail with both descriptions in the message.
        final HashMap<String, TableInfo.Column> _columnsMobileNumber = new HashMap<String, TableInfo.Column>(3);
        _columnsMobileNumber.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMobileNumber.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsMobileNumber.put("number", new TableInfo.Column("number", "TEXT", false, 0));
        final TableInfo _infoMobileNumber = new TableInfo("MobileNumber", _columnsMobileNumber, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingMobileNumber = TableInfo.read(_db, "MobileNumber");
        if (! _infoMobileNumber.equals(_existingMobileNumber)) {
          throw new IllegalStateException("Migration didn't properly handle MobileNumber(db.entities.MobileNumber).\n"
                  + " Expected:\n" + _infoMobileNumber + "\n"
                  + " Found:\n" + _existingMobileNumber);
        }
      }
    }, "6c0f4b2d1e3a5978c4b1d0e2f3a49587", "0b8d3e5f7a9c1e2d4f6a8b0c2e4d6f81");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only MobileNumber is tracked, so observers hear only of changes to this table.
    return new InvalidationTracker(this, "MobileNumber");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, because the delete
    // runs synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If the delete fails, setTransactionSuccessful is skipped and endTransaction in the finally
      // block rolls the delete back. room_master_table is not touched.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MobileNumber`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public MobileNumberDao mobileNumberDao() {
    // Double-checked locking: the usual path reads the volatile field without a lock. Only the
    // first calls synchronise, and the second null check keeps two threads from each creating a
    // DAO.
    if (_mobileNumberDao != null) {
      return _mobileNumberDao;
    } else {
      synchronized(this) {
        if(_mobileNumberDao == null) {
          _mobileNumberDao = new MobileNumberDao_Impl(this);
        }
        return _mobileNumberDao;
      }
    }
  }
}
