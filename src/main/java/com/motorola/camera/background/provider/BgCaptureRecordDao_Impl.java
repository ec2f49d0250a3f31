/*
 * Stores and reads BgCaptureRecord rows in bgCaptureRecord_table through Room. The constructor
 * builds reusable adapters and shared statements against one RoomDatabase. Every write method then
 * follows the same pattern: assert it is not inside a suspending transaction, begin a transaction,
 * run the statement, mark success, end the transaction. Shared statements are acquired before that
 * sequence and released after it. Reads run a RoomSQLiteQuery and map each cursor row, by column
 * name, into the BgCaptureRecord constructor.
 */
package com.motorola.camera.background.provider;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class BgCaptureRecordDao_Impl implements BgCaptureRecordDao {
  // Database on which every statement is compiled and every transaction is opened.
  private final RoomDatabase __db;

  // INSERT OR ABORT means inserting a record whose id already exists fails instead of replacing
  // the stored row.
  private final EntityInsertionAdapter __insertionAdapterOfBgCaptureRecord;

  // Deletes by the record's id only; all other fields of the passed record are ignored.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfBgCaptureRecord;

  // Rewrites all sixteen columns of the row whose id equals the record's id.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfBgCaptureRecord;

  // Each of the four SharedSQLiteStatement fields holds one compiled statement that is reused
  // across calls through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfUpdate_1;

  public BgCaptureRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBgCaptureRecord = new EntityInsertionAdapter<BgCaptureRecord>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order here must match bind indices 1 through 16 below; a mismatch stores
        // values in the wrong columns.
        return "INSERT OR ABORT INTO `bgCaptureRecord_table`(`id`,`mediaStoreUri`,`ts`,`expirationTime`,`clientId`,`sourceId`,`targetId`,`jobNum`,`taskNum`,`priority`,`useFifo`,`comment`,`progressLevel`,`progressMax`,`thumbnailData`,`thumbnailUpdateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BgCaptureRecord value) {
        stmt.bindLong(1, value.getId());
        if (value.getMediaStoreUri() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMediaStoreUri());
        }
        stmt.bindLong(3, value.getTs());
        stmt.bindLong(4, value.getExpirationTime());
        stmt.bindLong(5, value.getClientId());
        stmt.bindLong(6, value.getSourceId());
        stmt.bindLong(7, value.getTargetId());
        stmt.bindLong(8, value.getJobNum());
        stmt.bindLong(9, value.getTaskNum());
        stmt.bindLong(10, value.getPriority());
        final int _tmp;
        // Booleans are stored as 1 or 0, and readers turn any nonzero value back into true.
        _tmp = value.getUseFifo() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        if (value.getComment() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getComment());
        }
        stmt.bindLong(13, value.getProgressLevel());
        stmt.bindLong(14, value.getProgressMax());
        // A null thumbnail becomes SQL NULL, and getBlob later returns null for it.
        if (value.getThumbnailData() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindBlob(15, value.getThumbnailData());
        }
        stmt.bindLong(16, value.getThumbnailUpdateTime());
      }
    };
    this.__deletionAdapterOfBgCaptureRecord = new EntityDeletionOrUpdateAdapter<BgCaptureRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `bgCaptureRecord_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BgCaptureRecord value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfBgCaptureRecord = new EntityDeletionOrUpdateAdapter<BgCaptureRecord>(__db) {
      @Override
      public String createQuery() {
        // The id is both set (index 1) and matched (index 17) from the same getId, so the update
        // never changes which row holds the record.
        return "UPDATE OR ABORT `bgCaptureRecord_table` SET `id` = ?,`mediaStoreUri` = ?,`ts` = ?,`expirationTime` = ?,`clientId` = ?,`sourceId` = ?,`targetId` = ?,`jobNum` = ?,`taskNum` = ?,`priority` = ?,`useFifo` = ?,`comment` = ?,`progressLevel` = ?,`progressMax` = ?,`thumbnailData` = ?,`thumbnailUpdateTime` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BgCaptureRecord value) {
        stmt.bindLong(1, value.getId());
        if (value.getMediaStoreUri() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMediaStoreUri());
        }
        stmt.bindLong(3, value.getTs());
        stmt.bindLong(4, value.getExpirationTime());
        stmt.bindLong(5, value.getClientId());
        stmt.bindLong(6, value.getSourceId());
        stmt.bindLong(7, value.getTargetId());
        stmt.bindLong(8, value.getJobNum());
        stmt.bindLong(9, value.getTaskNum());
        stmt.bindLong(10, value.getPriority());
        final int _tmp;
        _tmp = value.getUseFifo() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        if (value.getComment() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getComment());
        }
        stmt.bindLong(13, value.getProgressLevel());
        stmt.bindLong(14, value.getProgressMax());
        if (value.getThumbnailData() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindBlob(15, value.getThumbnailData());
        }
        stmt.bindLong(16, value.getThumbnailUpdateTime());
        stmt.bindLong(17, value.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM bgCaptureRecord_table WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE from bgCaptureRecord_table";
        return _query;
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only the thumbnail blob and its timestamp and leaves the other columns as they
        // are.
        String _query = "UPDATE bgCaptureRecord_table SET thumbnailData = ?, thumbnailUpdateTime = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdate_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only the two progress columns of one row.
        String _query = "UPDATE bgCaptureRecord_table SET progressLevel = ?, progressMax = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(BgCaptureRecord bgCaptureRecord) {
    // Throws if called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the new row, and throws when the abort conflict
      // rule fires.
      long _result = __insertionAdapterOfBgCaptureRecord.insertAndReturnId(bgCaptureRecord);
      // Success must be marked before endTransaction. If insertAndReturnId throws, this line is
      // skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(BgCaptureRecord bgCaptureRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows removed: 0 when no row has this id.
      _total += __deletionAdapterOfBgCaptureRecord.handle(bgCaptureRecord);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(BgCaptureRecord bgCaptureRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Returns 0 when no stored row has the record's id, and nothing is inserted in that case.
      _total += __updateAdapterOfBgCaptureRecord.handle(bgCaptureRecord);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteById(long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it returns to the shared slot even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the count of rows deleted, so an unknown id gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns how many rows were removed, which is 0 on an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int update(long id, byte[] thumbnail, long updatedTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    int _argIndex = 1;
    // Passing null clears the stored thumbnail to NULL rather than leaving the old blob in place.
    if (thumbnail == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, thumbnail);
    }
    // Index order follows the placeholders: thumbnailData, thumbnailUpdateTime, then the id in the
    // WHERE clause.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, updatedTime);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public int update(long id, int progressLevel, int progressMax) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate_1.acquire();
    int _argIndex = 1;
    // For example, update(7, 3, 10) sets progressLevel to 3 and progressMax to 10 on row 7, and
    // returns 1 if that row exists and 0 otherwise.
    _stmt.bindLong(_argIndex, progressLevel);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, progressMax);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate_1.release(_stmt);
    }
  }

  @Override
  public List<BgCaptureRecord> selectAll() {
    final String _sql = "SELECT * FROM bgCaptureRecord_table";
    // The query is acquired with zero bound arguments and released in finally, together with the
    // cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up once by name before the loop; getColumnIndexOrThrow throws
      // if the table lacks a column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaStoreUri");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expirationTime");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
      final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfJobNum = CursorUtil.getColumnIndexOrThrow(_cursor, "jobNum");
      final int _cursorIndexOfTaskNum = CursorUtil.getColumnIndexOrThrow(_cursor, "taskNum");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfUseFifo = CursorUtil.getColumnIndexOrThrow(_cursor, "useFifo");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfProgressLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "progressLevel");
      final int _cursorIndexOfProgressMax = CursorUtil.getColumnIndexOrThrow(_cursor, "progressMax");
      final int _cursorIndexOfThumbnailData = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailData");
      final int _cursorIndexOfThumbnailUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUpdateTime");
      // The list is presized to the row count, so an empty table gives an empty list, never null.
      final List<BgCaptureRecord> _result = new ArrayList<BgCaptureRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BgCaptureRecord _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpMediaStoreUri;
        // mediaStoreUri and comment come back null when the stored value is NULL.
        _tmpMediaStoreUri = _cursor.getString(_cursorIndexOfMediaStoreUri);
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        final long _tmpExpirationTime;
        _tmpExpirationTime = _cursor.getLong(_cursorIndexOfExpirationTime);
        final int _tmpClientId;
        _tmpClientId = _cursor.getInt(_cursorIndexOfClientId);
        final int _tmpSourceId;
        _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
        final int _tmpTargetId;
        _tmpTargetId = _cursor.getInt(_cursorIndexOfTargetId);
        final long _tmpJobNum;
        _tmpJobNum = _cursor.getLong(_cursorIndexOfJobNum);
        final long _tmpTaskNum;
        _tmpTaskNum = _cursor.getLong(_cursorIndexOfTaskNum);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpUseFifo;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUseFifo);
        // A stored 1 from the insert or update bind becomes true here.
        _tmpUseFifo = _tmp != 0;
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final int _tmpProgressLevel;
        _tmpProgressLevel = _cursor.getInt(_cursorIndexOfProgressLevel);
        final int _tmpProgressMax;
        _tmpProgressMax = _cursor.getInt(_cursorIndexOfProgressMax);
        final byte[] _tmpThumbnailData;
        _tmpThumbnailData = _cursor.getBlob(_cursorIndexOfThumbnailData);
        final long _tmpThumbnailUpdateTime;
        _tmpThumbnailUpdateTime = _cursor.getLong(_cursorIndexOfThumbnailUpdateTime);
        // Argument order must match the BgCaptureRecord constructor; swapping two same-typed
        // values, such as the three int ids, would still compile.
        _item = new BgCaptureRecord(_tmpId,_tmpMediaStoreUri,_tmpTs,_tmpExpirationTime,_tmpClientId,_tmpSourceId,_tmpTargetId,_tmpJobNum,_tmpTaskNum,_tmpPriority,_tmpUseFifo,_tmpComment,_tmpProgressLevel,_tmpProgressMax,_tmpThumbnailData,_tmpThumbnailUpdateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query run even when a column lookup or read throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public BgCaptureRecord selectById(long id) {
    final String _sql = "SELECT * FROM bgCaptureRecord_table WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single placeholder is bound to the requested id before the query runs.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMediaStoreUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaStoreUri");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expirationTime");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
      final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfJobNum = CursorUtil.getColumnIndexOrThrow(_cursor, "jobNum");
      final int _cursorIndexOfTaskNum = CursorUtil.getColumnIndexOrThrow(_cursor, "taskNum");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfUseFifo = CursorUtil.getColumnIndexOrThrow(_cursor, "useFifo");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfProgressLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "progressLevel");
      final int _cursorIndexOfProgressMax = CursorUtil.getColumnIndexOrThrow(_cursor, "progressMax");
      final int _cursorIndexOfThumbnailData = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailData");
      final int _cursorIndexOfThumbnailUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUpdateTime");
      final BgCaptureRecord _result;
      // Only the first row is read, and any further rows are ignored.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpMediaStoreUri;
        _tmpMediaStoreUri = _cursor.getString(_cursorIndexOfMediaStoreUri);
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        final long _tmpExpirationTime;
        _tmpExpirationTime = _cursor.getLong(_cursorIndexOfExpirationTime);
        final int _tmpClientId;
        _tmpClientId = _cursor.getInt(_cursorIndexOfClientId);
        final int _tmpSourceId;
        _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
        final int _tmpTargetId;
        _tmpTargetId = _cursor.getInt(_cursorIndexOfTargetId);
        final long _tmpJobNum;
        _tmpJobNum = _cursor.getLong(_cursorIndexOfJobNum);
        final long _tmpTaskNum;
        _tmpTaskNum = _cursor.getLong(_cursorIndexOfTaskNum);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpUseFifo;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUseFifo);
        _tmpUseFifo = _tmp != 0;
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final int _tmpProgressLevel;
        _tmpProgressLevel = _cursor.getInt(_cursorIndexOfProgressLevel);
        final int _tmpProgressMax;
        _tmpProgressMax = _cursor.getInt(_cursorIndexOfProgressMax);
        final byte[] _tmpThumbnailData;
        _tmpThumbnailData = _cursor.getBlob(_cursorIndexOfThumbnailData);
        final long _tmpThumbnailUpdateTime;
        _tmpThumbnailUpdateTime = _cursor.getLong(_cursorIndexOfThumbnailUpdateTime);
        _result = new BgCaptureRecord(_tmpId,_tmpMediaStoreUri,_tmpTs,_tmpExpirationTime,_tmpClientId,_tmpSourceId,_tmpTargetId,_tmpJobNum,_tmpTaskNum,_tmpPriority,_tmpUseFifo,_tmpComment,_tmpProgressLevel,_tmpProgressMax,_tmpThumbnailData,_tmpThumbnailUpdateTime);
      } else {
        // No matching row yields null, so callers must check before using the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM bgCaptureRecord_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // COUNT(*) returns one row, so the 0 fallback is used only if the cursor cannot move to
        // it.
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
