/*
 * Stores, changes and reads FileData records in the SQLite table fileData_table through a Room
 * RoomDatabase, spreading each record over fifteen columns: twelve of its own fields plus width,
 * height and stride from its DimProp. The constructor builds one adapter or shared statement per
 * write operation, and each write method runs its statement inside a transaction of its own that
 * is marked successful only after the statement finishes. Read methods either turn cursor rows
 * into FileData objects and close the cursor themselves, or hand the open Cursor to the caller,
 * who must then close it. On write, DimProp is flattened into three columns, and on read it is
 * rebuilt only when at least one of those columns is non-null.
 */
package com.motorola.camera.background.provider.filedatacontract;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class FileDataDao_Impl implements FileDataDao {
  /**
   * The database that every adapter and statement below is bound to; it also supplies the
   * transactions each write method opens and closes.
   */
  private final RoomDatabase __db;

  /**
   * Binds a FileData to the fifteen-column INSERT; used only by insert().
   */
  private final EntityInsertionAdapter __insertionAdapterOfFileData;

  /**
   * Binds just the id of a FileData to a DELETE; used only by delete(FileData).
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFileData;

  /**
   * Binds every column plus the id key to an UPDATE; used only by update().
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfFileData;

  /**
   * Reusable compiled DELETE by id; each use must acquire() it and hand it back with release().
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Reusable compiled DELETE by tag; it follows the same acquire/release rule as the id statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTag;

  /**
   * Reusable compiled DELETE with no WHERE clause, so it empties the whole table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds every adapter and statement against the same database once, so later calls only bind
   * values and execute; no SQL runs here.
   */
  public FileDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileData = new EntityInsertionAdapter<FileData>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means that if the row breaks a table constraint, the statement is rolled back
        // and an exception is thrown, so the existing row is never replaced.
        return "INSERT OR ABORT INTO `fileData_table`(`id`,`tag`,`file_name`,`uri`,`ts`,`MIME_type`,`format`,`time_out`,`ref_count`,`compression_type`,`encryption_type`,`mSize`,`width`,`height`,`stride`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileData value) {
        // Placeholder indexes 1 to 15 follow the column order in createQuery, so adding or moving
        // a column means renumbering every bind below. The id is a primitive long and is always
        // bound. Each boxed field is checked first so that a null becomes SQL NULL instead of
        // failing when it is unboxed.
        stmt.bindLong(1, value.getId());
        if (value.getMTag() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getMTag());
        }
        if (value.getMFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMFileName());
        }
        if (value.getMUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMUri());
        }
        if (value.getMTs() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getMTs());
        }
        if (value.getMMIMEType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMMIMEType());
        }
        if (value.getMFormat() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMFormat());
        }
        if (value.getMExpirationTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getMExpirationTime());
        }
        if (value.getMRefCount() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getMRefCount());
        }
        if (value.getMCompressionType() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMCompressionType());
        }
        if (value.getMEncryptionType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMEncryptionType());
        }
        if (value.getMSize() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getMSize());
        }
        // A missing DimProp writes NULL into all three dimension columns, which is the same row a
        // DimProp(null, null, null) produces. Both read back as dims == null.
        final DimProp _tmpDims = value.getDims();
        if (_tmpDims != null) {
          if (_tmpDims.getWidth() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindLong(13, _tmpDims.getWidth());
          }
          if (_tmpDims.getHeight() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindLong(14, _tmpDims.getHeight());
          }
          if (_tmpDims.getStride() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindLong(15, _tmpDims.getStride());
          }
        } else {
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
        }
      }
    };
    // The DELETE matches only on id, so the other fields of the passed object play no part in
    // which row is removed.
    this.__deletionAdapterOfFileData = new EntityDeletionOrUpdateAdapter<FileData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `fileData_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileData value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfFileData = new EntityDeletionOrUpdateAdapter<FileData>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is rewritten. The WHERE id = ? placeholder is the sixteenth
        // parameter.
        return "UPDATE OR ABORT `fileData_table` SET `id` = ?,`tag` = ?,`file_name` = ?,`uri` = ?,`ts` = ?,`MIME_type` = ?,`format` = ?,`time_out` = ?,`ref_count` = ?,`compression_type` = ?,`encryption_type` = ?,`mSize` = ?,`width` = ?,`height` = ?,`stride` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileData value) {
        // Same binding order as the insert adapter for indexes 1 to 15, so the two blocks must
        // stay in step whenever a column changes.
        stmt.bindLong(1, value.getId());
        if (value.getMTag() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getMTag());
        }
        if (value.getMFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMFileName());
        }
        if (value.getMUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMUri());
        }
        if (value.getMTs() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getMTs());
        }
        if (value.getMMIMEType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMMIMEType());
        }
        if (value.getMFormat() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMFormat());
        }
        if (value.getMExpirationTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getMExpirationTime());
        }
        if (value.getMRefCount() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getMRefCount());
        }
        if (value.getMCompressionType() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMCompressionType());
        }
        if (value.getMEncryptionType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMEncryptionType());
        }
        if (value.getMSize() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getMSize());
        }
        final DimProp _tmpDims = value.getDims();
        if (_tmpDims != null) {
          if (_tmpDims.getWidth() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindLong(13, _tmpDims.getWidth());
          }
          if (_tmpDims.getHeight() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindLong(14, _tmpDims.getHeight());
          }
          if (_tmpDims.getStride() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindLong(15, _tmpDims.getStride());
          }
        } else {
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
        }
        // The WHERE key gets the same id as the SET clause, so the row keeps its id. If no row has
        // this id, nothing changes and handle() returns 0.
        stmt.bindLong(16, value.getId());
      }
    };
    // Each shared statement returns its fixed SQL. Placeholders, where present, are bound by the
    // calling method after acquire().
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fileData_table WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByTag = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fileData_table WHERE tag = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fileData_table";
        return _query;
      }
    };
  }

  /**
   * The returned value is the SQLite row id of the new row, as produced by insertAndReturnId.
   */
  @Override
  public long insert(FileData file) {
    // Room's check that this blocking call is not being made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFileData.insertAndReturnId(file);
      // If the insert throws, this line is skipped, and endTransaction in the finally block rolls
      // the transaction back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows removed: 0 when no row has the object's id. It is accumulated into
   * _total in the same form as update().
   */
  @Override
  public int delete(FileData file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __deletionAdapterOfFileData.handle(file);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows changed. A constraint conflict aborts the UPDATE and throws instead
   * of returning.
   */
  @Override
  public int update(FileData file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfFileData.handle(file);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The statement is acquired and bound before the transaction starts. It is released only after
   * endTransaction, in the finally block, so it goes back to the shared statement even when the
   * delete throws.
   */
  @Override
  public int deleteById(long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // executeUpdateDelete reports how many rows the DELETE removed, for example 0 for an unknown
      // id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * Tag is not the key used by update or delete, so one call can remove several rows. The count of
   * all of them is returned.
   */
  @Override
  public int deleteByTag(long tag) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTag.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, tag);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByTag.release(_stmt);
    }
  }

  /**
   * There is no parameter to bind. The result is the number of rows the table held before the
   * delete, and 0 on an empty table.
   */
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns the row with this id as a FileData, or null when no row matches.
   */
  @Override
  public FileData selectById(long id) {
    final String _sql = "SELECT * FROM fileData_table WHERE id = ?";
    // Takes a query object from Room's pool with one argument slot. release() in the finally block
    // returns it, so it must not be used after this method.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // With the copy flag false, the cursor is read directly instead of being copied into memory
    // first.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once, before any row is read. If a column is
      // missing from the table, this throws instead of reading the wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfMFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfMUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfMMIMEType = CursorUtil.getColumnIndexOrThrow(_cursor, "MIME_type");
      final int _cursorIndexOfMFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
      final int _cursorIndexOfMExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time_out");
      final int _cursorIndexOfMRefCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_count");
      final int _cursorIndexOfMCompressionType = CursorUtil.getColumnIndexOrThrow(_cursor, "compression_type");
      final int _cursorIndexOfMEncryptionType = CursorUtil.getColumnIndexOrThrow(_cursor, "encryption_type");
      final int _cursorIndexOfMSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mSize");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfStride = CursorUtil.getColumnIndexOrThrow(_cursor, "stride");
      final FileData _result;
      // Only the first row is read; if the cursor is empty, the result is null.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpMTag;
        // Numeric columns are checked with isNull first because getLong and getInt return a
        // primitive and cannot signal NULL. String columns skip the check because getString
        // returns null for a NULL column.
        if (_cursor.isNull(_cursorIndexOfMTag)) {
          _tmpMTag = null;
        } else {
          _tmpMTag = _cursor.getLong(_cursorIndexOfMTag);
        }
        final String _tmpMFileName;
        _tmpMFileName = _cursor.getString(_cursorIndexOfMFileName);
        final String _tmpMUri;
        _tmpMUri = _cursor.getString(_cursorIndexOfMUri);
        final Long _tmpMTs;
        if (_cursor.isNull(_cursorIndexOfMTs)) {
          _tmpMTs = null;
        } else {
          _tmpMTs = _cursor.getLong(_cursorIndexOfMTs);
        }
        final String _tmpMMIMEType;
        _tmpMMIMEType = _cursor.getString(_cursorIndexOfMMIMEType);
        final String _tmpMFormat;
        _tmpMFormat = _cursor.getString(_cursorIndexOfMFormat);
        final Long _tmpMExpirationTime;
        if (_cursor.isNull(_cursorIndexOfMExpirationTime)) {
          _tmpMExpirationTime = null;
        } else {
          _tmpMExpirationTime = _cursor.getLong(_cursorIndexOfMExpirationTime);
        }
        // The reference count and size are read with getInt into Integer, to match the Integer
        // types FileData is built with.
        final Integer _tmpMRefCount;
        if (_cursor.isNull(_cursorIndexOfMRefCount)) {
          _tmpMRefCount = null;
        } else {
          _tmpMRefCount = _cursor.getInt(_cursorIndexOfMRefCount);
        }
        final String _tmpMCompressionType;
        _tmpMCompressionType = _cursor.getString(_cursorIndexOfMCompressionType);
        final String _tmpMEncryptionType;
        _tmpMEncryptionType = _cursor.getString(_cursorIndexOfMEncryptionType);
        final Integer _tmpMSize;
        if (_cursor.isNull(_cursorIndexOfMSize)) {
          _tmpMSize = null;
        } else {
          _tmpMSize = _cursor.getInt(_cursorIndexOfMSize);
        }
        final DimProp _tmpDims;
        // A DimProp is built when any of width, height or stride is non-null. For example, width
        // 1920 with NULL height and stride gives DimProp(1920, null, null), while three NULLs give
        // dims == null.
        if (! (_cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfStride))) {
          final Integer _tmpWidth;
          if (_cursor.isNull(_cursorIndexOfWidth)) {
            _tmpWidth = null;
          } else {
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
          }
          final Integer _tmpHeight;
          if (_cursor.isNull(_cursorIndexOfHeight)) {
            _tmpHeight = null;
          } else {
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
          }
          final Integer _tmpStride;
          if (_cursor.isNull(_cursorIndexOfStride)) {
            _tmpStride = null;
          } else {
            _tmpStride = _cursor.getInt(_cursorIndexOfStride);
          }
          _tmpDims = new DimProp(_tmpWidth,_tmpHeight,_tmpStride);
        } else {
          _tmpDims = null;
        }
        // The constructor arguments follow FileData's parameter order, not the column order: the
        // three dimension columns arrive already wrapped as one DimProp at the end.
        _result = new FileData(_tmpId,_tmpMTag,_tmpMFileName,_tmpMUri,_tmpMTs,_tmpMMIMEType,_tmpMFormat,_tmpMExpirationTime,_tmpMRefCount,_tmpMCompressionType,_tmpMEncryptionType,_tmpMSize,_tmpDims);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are given back in finally, so an exception while
      // mapping a row does not hold them.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the open cursor for the row with this id, and the caller must close it. Unlike
   * selectById, there is no suspending-transaction check, no row mapping and no release here.
   */
  @Override
  public Cursor selectByIdCursor(long id) {
    final String _sql = "SELECT * FROM fileData_table WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  /**
   * The mapping matches selectById, but tag is not used as a key, so several rows may match. With
   * no ORDER BY, which of them comes back as the single result is not fixed by the query.
   */
  @Override
  public FileData selectByTag(long tag) {
    final String _sql = "SELECT * FROM fileData_table WHERE tag = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tag);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfMFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfMUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfMMIMEType = CursorUtil.getColumnIndexOrThrow(_cursor, "MIME_type");
      final int _cursorIndexOfMFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
      final int _cursorIndexOfMExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time_out");
      final int _cursorIndexOfMRefCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_count");
      final int _cursorIndexOfMCompressionType = CursorUtil.getColumnIndexOrThrow(_cursor, "compression_type");
      final int _cursorIndexOfMEncryptionType = CursorUtil.getColumnIndexOrThrow(_cursor, "encryption_type");
      final int _cursorIndexOfMSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mSize");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfStride = CursorUtil.getColumnIndexOrThrow(_cursor, "stride");
      final FileData _result;
      // As in selectById, the result is null when no row carries this tag.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpMTag;
        if (_cursor.isNull(_cursorIndexOfMTag)) {
          _tmpMTag = null;
        } else {
          _tmpMTag = _cursor.getLong(_cursorIndexOfMTag);
        }
        final String _tmpMFileName;
        _tmpMFileName = _cursor.getString(_cursorIndexOfMFileName);
        final String _tmpMUri;
        _tmpMUri = _cursor.getString(_cursorIndexOfMUri);
        final Long _tmpMTs;
        if (_cursor.isNull(_cursorIndexOfMTs)) {
          _tmpMTs = null;
        } else {
          _tmpMTs = _cursor.getLong(_cursorIndexOfMTs);
        }
        final String _tmpMMIMEType;
        _tmpMMIMEType = _cursor.getString(_cursorIndexOfMMIMEType);
        final String _tmpMFormat;
        _tmpMFormat = _cursor.getString(_cursorIndexOfMFormat);
        final Long _tmpMExpirationTime;
        if (_cursor.isNull(_cursorIndexOfMExpirationTime)) {
          _tmpMExpirationTime = null;
        } else {
          _tmpMExpirationTime = _cursor.getLong(_cursorIndexOfMExpirationTime);
        }
        final Integer _tmpMRefCount;
        if (_cursor.isNull(_cursorIndexOfMRefCount)) {
          _tmpMRefCount = null;
        } else {
          _tmpMRefCount = _cursor.getInt(_cursorIndexOfMRefCount);
        }
        final String _tmpMCompressionType;
        _tmpMCompressionType = _cursor.getString(_cursorIndexOfMCompressionType);
        final String _tmpMEncryptionType;
        _tmpMEncryptionType = _cursor.getString(_cursorIndexOfMEncryptionType);
        final Integer _tmpMSize;
        if (_cursor.isNull(_cursorIndexOfMSize)) {
          _tmpMSize = null;
        } else {
          _tmpMSize = _cursor.getInt(_cursorIndexOfMSize);
        }
        final DimProp _tmpDims;
        // Same rule as in selectById: the dims stay null only when all three dimension columns are
        // NULL.
        if (! (_cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfStride))) {
          final Integer _tmpWidth;
          if (_cursor.isNull(_cursorIndexOfWidth)) {
            _tmpWidth = null;
          } else {
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
          }
          final Integer _tmpHeight;
          if (_cursor.isNull(_cursorIndexOfHeight)) {
            _tmpHeight = null;
          } else {
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
          }
          final Integer _tmpStride;
          if (_cursor.isNull(_cursorIndexOfStride)) {
            _tmpStride = null;
          } else {
            _tmpStride = _cursor.getInt(_cursorIndexOfStride);
          }
          _tmpDims = new DimProp(_tmpWidth,_tmpHeight,_tmpStride);
        } else {
          _tmpDims = null;
        }
        _result = new FileData(_tmpId,_tmpMTag,_tmpMFileName,_tmpMUri,_tmpMTs,_tmpMMIMEType,_tmpMFormat,_tmpMExpirationTime,_tmpMRefCount,_tmpMCompressionType,_tmpMEncryptionType,_tmpMSize,_tmpDims);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row with this tag as an open cursor that the caller must close. Nothing is
   * mapped to FileData.
   */
  @Override
  public Cursor selectByTagCursor(long tag) {
    final String _sql = "SELECT * FROM fileData_table WHERE tag = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tag);
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  /**
   * Maps every row of the table into a list. An empty table gives an empty list, never null.
   */
  @Override
  public List<FileData> selectAll() {
    final String _sql = "SELECT * FROM fileData_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfMFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfMUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfMMIMEType = CursorUtil.getColumnIndexOrThrow(_cursor, "MIME_type");
      final int _cursorIndexOfMFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
      final int _cursorIndexOfMExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time_out");
      final int _cursorIndexOfMRefCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_count");
      final int _cursorIndexOfMCompressionType = CursorUtil.getColumnIndexOrThrow(_cursor, "compression_type");
      final int _cursorIndexOfMEncryptionType = CursorUtil.getColumnIndexOrThrow(_cursor, "encryption_type");
      final int _cursorIndexOfMSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mSize");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfStride = CursorUtil.getColumnIndexOrThrow(_cursor, "stride");
      // The list is sized from the row count up front so it does not grow while rows are added.
      final List<FileData> _result = new ArrayList<FileData>(_cursor.getCount());
      // A fresh cursor starts before the first row, so moveToNext visits each row once, including
      // the first.
      while(_cursor.moveToNext()) {
        final FileData _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpMTag;
        if (_cursor.isNull(_cursorIndexOfMTag)) {
          _tmpMTag = null;
        } else {
          _tmpMTag = _cursor.getLong(_cursorIndexOfMTag);
        }
        final String _tmpMFileName;
        _tmpMFileName = _cursor.getString(_cursorIndexOfMFileName);
        final String _tmpMUri;
        _tmpMUri = _cursor.getString(_cursorIndexOfMUri);
        final Long _tmpMTs;
        if (_cursor.isNull(_cursorIndexOfMTs)) {
          _tmpMTs = null;
        } else {
          _tmpMTs = _cursor.getLong(_cursorIndexOfMTs);
        }
        final String _tmpMMIMEType;
        _tmpMMIMEType = _cursor.getString(_cursorIndexOfMMIMEType);
        final String _tmpMFormat;
        _tmpMFormat = _cursor.getString(_cursorIndexOfMFormat);
        final Long _tmpMExpirationTime;
        if (_cursor.isNull(_cursorIndexOfMExpirationTime)) {
          _tmpMExpirationTime = null;
        } else {
          _tmpMExpirationTime = _cursor.getLong(_cursorIndexOfMExpirationTime);
        }
        final Integer _tmpMRefCount;
        if (_cursor.isNull(_cursorIndexOfMRefCount)) {
          _tmpMRefCount = null;
        } else {
          _tmpMRefCount = _cursor.getInt(_cursorIndexOfMRefCount);
        }
        final String _tmpMCompressionType;
        _tmpMCompressionType = _cursor.getString(_cursorIndexOfMCompressionType);
        final String _tmpMEncryptionType;
        _tmpMEncryptionType = _cursor.getString(_cursorIndexOfMEncryptionType);
        final Integer _tmpMSize;
        if (_cursor.isNull(_cursorIndexOfMSize)) {
          _tmpMSize = null;
        } else {
          _tmpMSize = _cursor.getInt(_cursorIndexOfMSize);
        }
        final DimProp _tmpDims;
        if (! (_cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfStride))) {
          final Integer _tmpWidth;
          if (_cursor.isNull(_cursorIndexOfWidth)) {
            _tmpWidth = null;
          } else {
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
          }
          final Integer _tmpHeight;
          if (_cursor.isNull(_cursorIndexOfHeight)) {
            _tmpHeight = null;
          } else {
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
          }
          final Integer _tmpStride;
          if (_cursor.isNull(_cursorIndexOfStride)) {
            _tmpStride = null;
          } else {
            _tmpStride = _cursor.getInt(_cursorIndexOfStride);
          }
          _tmpDims = new DimProp(_tmpWidth,_tmpHeight,_tmpStride);
        } else {
          _tmpDims = null;
        }
        // Each row becomes a FileData in the same way as in selectById and is appended in cursor
        // order.
        _item = new FileData(_tmpId,_tmpMTag,_tmpMFileName,_tmpMUri,_tmpMTs,_tmpMMIMEType,_tmpMFormat,_tmpMExpirationTime,_tmpMRefCount,_tmpMCompressionType,_tmpMEncryptionType,_tmpMSize,_tmpDims);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an open cursor over the whole table. The caller owns it and must close it, and no
   * FileData objects are built.
   */
  @Override
  public Cursor selectAllCursors() {
    final String _sql = "SELECT * FROM fileData_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  /**
   * COUNT(*) always yields one row, so the fallback of 0 only covers a cursor that comes back
   * empty.
   */
  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM fileData_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // Column 0 is the only column the COUNT(*) query returns.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the same query as count() and returns the same int. It closes its own cursor and does not
   * hand one to the caller.
   */
  @Override
  public int countCursor() {
    final String _sql = "SELECT COUNT(*) FROM fileData_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
