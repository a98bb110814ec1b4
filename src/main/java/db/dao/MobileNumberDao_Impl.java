/*
 * Implements MobileNumberDao over a RoomDatabase with prepared SQL. The constructor builds three
 * statement adapters, for insert, delete and update, and each write method runs its adapter inside
 * its own transaction. The read methods acquire a pooled query and bind its arguments. They then
 * copy each cursor row's id, name and number into a new MobileNumber, and close the cursor and
 * release the statement in finally.
 */
package db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import db.entities.MobileNumber;

import java.util.ArrayList;
import java.util.List;

public class MobileNumberDao_Impl implements MobileNumberDao {
  private final RoomDatabase __db;

  /**
   * Each adapter pairs one SQL string with a bind() that fills that string's placeholders from a
   * MobileNumber, and all of them run against __db.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMobileNumber;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMobileNumber;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMobileNumber;

  public MobileNumberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMobileNumber = new EntityInsertionAdapter<MobileNumber>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entry with id 0 writes NULL to the id
        // column and any other id is written as is. OR ABORT makes a constraint conflict fail the
        // statement with an exception.
        return "INSERT OR ABORT INTO `MobileNumber`(`id`,`name`,`number`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MobileNumber value) {
        stmt.bindLong(1, value.id);
        // A null field must go through bindNull; placeholders 2 and 3 follow the name, number
        // column order in the SQL.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.number == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.number);
        }
      }
    };
    this.__deletionAdapterOfMobileNumber = new EntityDeletionOrUpdateAdapter<MobileNumber>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so rows are matched by id alone and the passed object's name and
        // number are ignored.
        return "DELETE FROM `MobileNumber` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MobileNumber value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfMobileNumber = new EntityDeletionOrUpdateAdapter<MobileNumber>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `MobileNumber` SET `id` = ?,`name` = ?,`number` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MobileNumber value) {
        // The id fills both SET id and WHERE id, so the row keeps its id and only name and number
        // change; for example, id 5 rewrites the row with id 5.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.number == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.number);
        }
        stmt.bindLong(4, value.id);
      }
    };
  }

  @Override
  public void insert(MobileNumber mobileNumber) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMobileNumber.insert(mobileNumber);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(MobileNumber mobileNumber) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfMobileNumber.handle(mobileNumber);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(MobileNumber mobileNumber) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMobileNumber.handle(mobileNumber);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MobileNumber> getAll() {
    final String _sql = "SELECT * FROM MobileNumber";
    // The statement is acquired with zero arguments and must be released after the cursor closes,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
      // result, before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      // The list is sized from the cursor's row count; an empty table yields an empty list, not
      // null.
      final List<MobileNumber> _result = new ArrayList<MobileNumber>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MobileNumber _item;
        _item = new MobileNumber();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.name = _tmpName;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        _item.number = _tmpNumber;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MobileNumber getMobileNumber(int id) {
    final String _sql = "SELECT * FROM MobileNumber WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final MobileNumber _result;
      // Only the first matching row is read, and when nothing matches the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new MobileNumber();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.id = _tmpId;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.name = _tmpName;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        _result.number = _tmpNumber;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MobileNumber> filterNumbers(String name) {
    final String _sql = "SELECT * FROM MobileNumber WHERE name LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null pattern binds NULL, and LIKE NULL matches no row, so the result is an empty list.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final List<MobileNumber> _result = new ArrayList<MobileNumber>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MobileNumber _item;
        _item = new MobileNumber();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.name = _tmpName;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        _item.number = _tmpNumber;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
