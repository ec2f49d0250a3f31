/*
 * Persists and reads `Transaction` records in the SQLite table `transaction_table` through a Room
 * database. The constructor builds reusable SQL for whole-entity insert, delete and update, and
 * for single-column updates keyed by id. Each write method follows the same order: check the
 * calling context, bind arguments, open a database transaction, execute, mark it successful, then
 * end it. If execution throws, the transaction rolls back. Reads run a query without an explicit
 * transaction and turn each cursor row into a new `Transaction`, converting 0/1 integers back to
 * booleans. Every column is mapped by position on writes and by name on reads, so the two mappings
 * must stay in step with the table.
 */
package com.motorola.camera.background.service.jms;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TransactionDao_Impl implements TransactionDao {
  // Database that owns every statement and transaction here. Each adapter and shared statement
  // below is bound to this same instance, so all writes go through one connection pool and one
  // transaction mechanism.
  private final RoomDatabase __db;

  // Whole-row insert used by `insert`. It binds all 25 columns from the entity, so each new field
  // added to `Transaction` needs a matching column name, placeholder and bind call.
  private final EntityInsertionAdapter<Transaction> __insertionAdapterOfTransaction;

  // Whole-entity delete used by `delete(Transaction)`. Only the entity's id reaches the SQL, so
  // the other field values of the passed object never affect which row is removed.
  private final EntityDeletionOrUpdateAdapter<Transaction> __deletionAdapterOfTransaction;

  // Whole-row update used by `update(Transaction)`. It rewrites every column of the row whose id
  // equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<Transaction> __updateAdapterOfTransaction;

  // Shared statement for `deleteById`. It is compiled once and reused between acquire and release,
  // so concurrent callers can each get their own copy while sequential callers share one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Shared statement for `deleteAll`. It takes no arguments, so nothing is bound before execution.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Shared statement for `update(long, String)`. It writes only the `state` column and leaves the
  // rest of the row as stored.
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  // Shared statement for `update(long, long)`. It writes only `timeExpiration`.
  private final SharedSQLiteStatement __preparedStmtOfUpdateTimeExpiration;

  // Shared statement for `updateRetryCount`. It writes only `retryCount`.
  private final SharedSQLiteStatement __preparedStmtOfUpdateRetryCount;

  // Shared statement for `updateMarkForDelete`. It writes the flag as the integer 1 or 0.
  private final SharedSQLiteStatement __preparedStmtOfUpdateMarkForDelete;

  // Shared statement for `updateMsg`. It writes `callerId`, `msgType`, `msg` and `returnCode`
  // together and leaves the `i`-prefixed counterparts untouched.
  private final SharedSQLiteStatement __preparedStmtOfUpdateMsg;

  // Only wires adapters and shared statements to the database. No SQL is run here, and each
  // statement is compiled from its query text the first time it is acquired. So constructing this
  // object costs nothing even before the database is opened.
  public TransactionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTransaction = new EntityInsertionAdapter<Transaction>(__db) {
      @Override
      public String createQuery() {
        // The order of the column list fixes the placeholder positions used in `bind`. Position 1
        // is `id` and position 25 is `retryCount`. Reordering columns here without reordering the
        // bind calls would write values into the wrong columns. OR ABORT makes a constraint
        // conflict, such as an existing id, throw and undo this statement instead of replacing the
        // row.
        return "INSERT OR ABORT INTO `transaction_table`(`id`,`markForDelete`,`ts`,`clientId`,`sourceId`,`targetId`,`jobNum`,`taskNum`,`priority`,`useFifo`,`comment`,`coProcId`,`callerId`,`msgType`,`msg`,`returnCode`,`iCallerId`,`iMsgType`,`iMsg`,`iReturnCode`,`state`,`progressInd`,`timeExpiration`,`scheduled`,`retryCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Transaction value) {
        // The id is bound from the entity as given, so the stored row gets exactly this id rather
        // than one chosen by the table.
        stmt.bindLong(1, value.getId());
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false. Reads
        // convert it back with a nonzero test.
        _tmp = value.getMarkForDelete() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getTs());
        stmt.bindLong(4, value.getClientId());
        stmt.bindLong(5, value.getSourceId());
        stmt.bindLong(6, value.getTargetId());
        stmt.bindLong(7, value.getJobNum());
        stmt.bindLong(8, value.getTaskNum());
        stmt.bindLong(9, value.getPriority());
        final int _tmp_1;
        _tmp_1 = value.getUseFifo() ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        // Nullable text columns must go through `bindNull`, because the Android statement's
        // `bindString` rejects a null value with an exception.
        if (value.getComment() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getComment());
        }
        // `coProcId`, `callerId`, `msgType` and the other int getters widen to long for `bindLong`
        // without loss.
        stmt.bindLong(12, value.getCoProcId());
        stmt.bindLong(13, value.getCallerId());
        stmt.bindLong(14, value.getMsgType());
        if (value.getMsg() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMsg());
        }
        stmt.bindLong(16, value.getReturnCode());
        stmt.bindLong(17, value.getICallerId());
        stmt.bindLong(18, value.getIMsgType());
        // Same null handling as `comment` and `msg`, applied to the inbound message text in
        // position 19.
        if (value.getIMsg() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getIMsg());
        }
        stmt.bindLong(20, value.getIReturnCode());
        // `state` is text and may be null. A null state is stored as SQL NULL and reads back as
        // null.
        if (value.getState() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getState());
        }
        stmt.bindLong(22, value.getProgressInd());
        stmt.bindLong(23, value.getTimeExpiration());
        final int _tmp_2;
        // `scheduled` uses the same 1/0 encoding as `markForDelete` and `useFifo`.
        _tmp_2 = value.getScheduled() ? 1 : 0;
        stmt.bindLong(24, _tmp_2);
        stmt.bindLong(25, value.getRetryCount());
      }
    };
    this.__deletionAdapterOfTransaction = new EntityDeletionOrUpdateAdapter<Transaction>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on `id` alone. If no row has that id, nothing is deleted and the
        // adapter reports 0.
        return "DELETE FROM `transaction_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Transaction value) {
        // The single placeholder takes the entity's id, so any two `Transaction` objects with the
        // same id delete the same row.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTransaction = new EntityDeletionOrUpdateAdapter<Transaction>(__db) {
      @Override
      public String createQuery() {
        // Twenty-five SET placeholders come first and the WHERE id is the 26th. Because `id` is
        // also in the SET list, the row is found by the entity's id and then re-assigned that same
        // id, which leaves its key unchanged.
        return "UPDATE OR ABORT `transaction_table` SET `id` = ?,`markForDelete` = ?,`ts` = ?,`clientId` = ?,`sourceId` = ?,`targetId` = ?,`jobNum` = ?,`taskNum` = ?,`priority` = ?,`useFifo` = ?,`comment` = ?,`coProcId` = ?,`callerId` = ?,`msgType` = ?,`msg` = ?,`returnCode` = ?,`iCallerId` = ?,`iMsgType` = ?,`iMsg` = ?,`iReturnCode` = ?,`state` = ?,`progressInd` = ?,`timeExpiration` = ?,`scheduled` = ?,`retryCount` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Transaction value) {
        // Positions 1 to 25 mirror the insert binding exactly, so both adapters encode booleans
        // and nulls the same way.
        stmt.bindLong(1, value.getId());
        final int _tmp;
        _tmp = value.getMarkForDelete() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getTs());
        stmt.bindLong(4, value.getClientId());
        stmt.bindLong(5, value.getSourceId());
        stmt.bindLong(6, value.getTargetId());
        stmt.bindLong(7, value.getJobNum());
        stmt.bindLong(8, value.getTaskNum());
        stmt.bindLong(9, value.getPriority());
        final int _tmp_1;
        _tmp_1 = value.getUseFifo() ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        if (value.getComment() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getComment());
        }
        stmt.bindLong(12, value.getCoProcId());
        stmt.bindLong(13, value.getCallerId());
        stmt.bindLong(14, value.getMsgType());
        if (value.getMsg() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMsg());
        }
        stmt.bindLong(16, value.getReturnCode());
        stmt.bindLong(17, value.getICallerId());
        stmt.bindLong(18, value.getIMsgType());
        if (value.getIMsg() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getIMsg());
        }
        stmt.bindLong(20, value.getIReturnCode());
        if (value.getState() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getState());
        }
        stmt.bindLong(22, value.getProgressInd());
        stmt.bindLong(23, value.getTimeExpiration());
        final int _tmp_2;
        _tmp_2 = value.getScheduled() ? 1 : 0;
        stmt.bindLong(24, _tmp_2);
        stmt.bindLong(25, value.getRetryCount());
        // Position 26 feeds the WHERE clause. It is the same id as position 1, which is why an
        // update never moves a row to a different key.
        stmt.bindLong(26, value.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes at most the rows whose id equals the bound value. `executeUpdateDelete` reports
        // how many rows that was.
        final String _query = "DELETE FROM transaction_table WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row in the table is removed in one statement.
        final String _query = "DELETE from transaction_table";
        return _query;
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The state text goes in the first placeholder and the row id in the second. The bind
        // order in `update(long, String)` follows this.
        final String _query = "UPDATE transaction_table SET state = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTimeExpiration = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The expiration value goes first and the id second, matching the bind order in
        // `update(long, long)`.
        final String _query = "UPDATE transaction_table SET timeExpiration = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRetryCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Binding order is retry count first, then id.
        final String _query = "UPDATE transaction_table SET retryCount = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMarkForDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The flag value is bound as 1 or 0 in the first position and the id in the second.
        final String _query = "UPDATE transaction_table SET markForDelete = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMsg = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Five placeholders: four new values, then the id in position 5.
        final String _query = "UPDATE transaction_table SET callerId = ?, msgType = ?, msg = ?, returnCode = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Returns the row ID SQLite assigns to the inserted row. If the insert conflicts, the OR ABORT
  // clause makes it throw, and the finally block ends the transaction without marking it
  // successful, so nothing is kept.
  @Override
  public long insert(final Transaction transaction) {
    // Fails fast when called from a context tied to a suspending Room transaction, where blocking
    // database access from this thread is not allowed.
    __db.assertNotSuspendingTransaction();
    // Wrapping even a single statement in a transaction lets a call made inside an outer
    // transaction join it and commit or roll back together with it.
    __db.beginTransaction();
    try {
      // Binds all 25 columns through the insertion adapter's `bind` and executes the insert.
      long _result = __insertionAdapterOfTransaction.insertAndReturnId(transaction);
      // The transaction commits only if this line runs before `endTransaction`. An exception
      // thrown earlier skips it and the work is rolled back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on success and failure alike, so the transaction is never left open on this thread.
      __db.endTransaction();
    }
  }

  // Returns the number of rows removed, which is 0 when no row has the entity's id.
  @Override
  public int delete(final Transaction transaction) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // `handle` binds the id, executes the DELETE and returns the affected row count, which is
      // added to a running total of 0.
      _total +=__deletionAdapterOfTransaction.handle(transaction);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows rewritten. 0 means no stored row has this entity's id, and nothing
  // is inserted in that case.
  @Override
  public int update(final Transaction transaction) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Executes the 26-placeholder UPDATE for this one entity and adds its affected-row count to
      // the total.
      _total +=__updateAdapterOfTransaction.handle(transaction);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by key without needing a loaded `Transaction`. Returns how many rows were removed.
  @Override
  public int deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement, or a fresh one if it is already in use elsewhere. It
    // must be handed back with `release` afterward.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // Arguments are bound before the transaction begins. Binding touches only the statement
    // object, not the database.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Returns the number of rows the DELETE changed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Returns the statement after the transaction has ended, so the next `deleteById` caller can
      // reuse it. It sits in finally so a failed delete still releases it.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Empties the table and returns how many rows were removed. That count is 0 on an already empty
  // table.
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // There are no arguments to bind, so the statement goes straight to execution inside the
    // transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // All rows are removed in one statement inside one transaction. A failure leaves every row
      // in place rather than a partial deletion.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // One of two `update(long, ...)` overloads, selected by the type of the second argument.
  // `update(5, "done")` calls this one and sets `state`, while `update(5, 100)` calls the long
  // overload and sets `timeExpiration`. A literal `null` as the second argument can only match
  // this String version.
  @Override
  public int update(final long id, final String state) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    int _argIndex = 1;
    // A null state is stored as SQL NULL, because `bindString` does not accept null.
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    // The id goes in position 2 to match the WHERE placeholder of the shared query.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Ends the transaction first, then releases the statement, the same order used by every
      // other write here.
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  // Changes only `timeExpiration` for the given id and returns the affected-row count. That count
  // is 0 if the id is absent.
  @Override
  public int update(final long id, final long timeExpiration) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTimeExpiration.acquire();
    int _argIndex = 1;
    // The expiration is stored exactly as passed. No unit conversion or range check happens here.
    _stmt.bindLong(_argIndex, timeExpiration);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTimeExpiration.release(_stmt);
    }
  }

  // Overwrites `retryCount` with the given value rather than incrementing it. Counting retries is
  // up to the caller, for example by reading the row, adding one and passing the result here.
  @Override
  public int updateRetryCount(final long id, final int retryCount) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRetryCount.acquire();
    int _argIndex = 1;
    // The int count widens to long for binding, so any int value round-trips unchanged when read
    // back with `getInt`.
    _stmt.bindLong(_argIndex, retryCount);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRetryCount.release(_stmt);
    }
  }

  // Sets or clears the delete flag for one row without removing it. Returns the number of rows
  // changed.
  @Override
  public int updateMarkForDelete(final long id, final boolean markForDelete) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMarkForDelete.acquire();
    int _argIndex = 1;
    final int _tmp;
    // true is stored as 1 and false as 0, so reads that test for nonzero get the same flag back.
    _tmp = markForDelete ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMarkForDelete.release(_stmt);
    }
  }

  // Replaces the four outbound message fields of one row in a single statement, so readers never
  // see a mix of old and new values. The `i`-prefixed columns and all other fields keep their
  // stored values.
  @Override
  public int updateMsg(final long id, final int callerId, final int msgType, final String msg,
      final int returnCode) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMsg.acquire();
    int _argIndex = 1;
    // Positions 1 to 4 follow the SET order in the query text: callerId, msgType, msg, returnCode.
    _stmt.bindLong(_argIndex, callerId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, msgType);
    _argIndex = 3;
    // A null message is stored as SQL NULL and later reads back as null, not as an empty string.
    if (msg == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, msg);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, returnCode);
    _argIndex = 5;
    // The id goes last because the WHERE placeholder comes after the four SET placeholders.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMsg.release(_stmt);
    }
  }

  // Returns every row as a new list. The list is empty, never null, when the table has no rows.
  // Row order is whatever SQLite returns, since the query has no ORDER BY.
  @Override
  public List<Transaction> selectAll() {
    final String _sql = "SELECT * FROM transaction_table";
    // The second argument is the number of bind arguments, 0 here. The query object comes from a
    // pool and goes back to it through `release` in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the read without beginning a transaction, so it sees the data committed at the time the
    // cursor is filled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once, before the loop, rather than per row. A
      // missing column throws here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMarkForDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "markForDelete");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
      final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfJobNum = CursorUtil.getColumnIndexOrThrow(_cursor, "jobNum");
      final int _cursorIndexOfTaskNum = CursorUtil.getColumnIndexOrThrow(_cursor, "taskNum");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfUseFifo = CursorUtil.getColumnIndexOrThrow(_cursor, "useFifo");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfCoProcId = CursorUtil.getColumnIndexOrThrow(_cursor, "coProcId");
      final int _cursorIndexOfCallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "callerId");
      final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
      final int _cursorIndexOfMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "msg");
      final int _cursorIndexOfReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "returnCode");
      final int _cursorIndexOfICallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "iCallerId");
      final int _cursorIndexOfIMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsgType");
      final int _cursorIndexOfIMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsg");
      final int _cursorIndexOfIReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "iReturnCode");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfProgressInd = CursorUtil.getColumnIndexOrThrow(_cursor, "progressInd");
      final int _cursorIndexOfTimeExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "timeExpiration");
      final int _cursorIndexOfScheduled = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduled");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
      // Presizing with the cursor's row count avoids regrowth. With an empty result the capacity
      // is simply 0.
      final List<Transaction> _result = new ArrayList<Transaction>(_cursor.getCount());
      // Visits every row once. A `Transaction` is built from all 25 columns of the current row and
      // appended in cursor order.
      while(_cursor.moveToNext()) {
        final Transaction _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final boolean _tmpMarkForDelete;
        final int _tmp;
        // Any nonzero stored value reads as true. A stored 2, for example, comes back as true, and
        // a later write normalizes it to 1.
        _tmp = _cursor.getInt(_cursorIndexOfMarkForDelete);
        _tmpMarkForDelete = _tmp != 0;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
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
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUseFifo);
        _tmpUseFifo = _tmp_1 != 0;
        final String _tmpComment;
        // `getString` yields null for a SQL NULL, so nullable text fields come back as null.
        // Numeric columns read through `getInt` or `getLong` instead yield 0 for NULL.
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final int _tmpCoProcId;
        _tmpCoProcId = _cursor.getInt(_cursorIndexOfCoProcId);
        final int _tmpCallerId;
        _tmpCallerId = _cursor.getInt(_cursorIndexOfCallerId);
        final int _tmpMsgType;
        _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
        final String _tmpMsg;
        _tmpMsg = _cursor.getString(_cursorIndexOfMsg);
        final int _tmpReturnCode;
        _tmpReturnCode = _cursor.getInt(_cursorIndexOfReturnCode);
        final int _tmpICallerId;
        _tmpICallerId = _cursor.getInt(_cursorIndexOfICallerId);
        final int _tmpIMsgType;
        _tmpIMsgType = _cursor.getInt(_cursorIndexOfIMsgType);
        final String _tmpIMsg;
        _tmpIMsg = _cursor.getString(_cursorIndexOfIMsg);
        final int _tmpIReturnCode;
        _tmpIReturnCode = _cursor.getInt(_cursorIndexOfIReturnCode);
        final String _tmpState;
        _tmpState = _cursor.getString(_cursorIndexOfState);
        final int _tmpProgressInd;
        _tmpProgressInd = _cursor.getInt(_cursorIndexOfProgressInd);
        final long _tmpTimeExpiration;
        _tmpTimeExpiration = _cursor.getLong(_cursorIndexOfTimeExpiration);
        final boolean _tmpScheduled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfScheduled);
        _tmpScheduled = _tmp_2 != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        // Arguments follow the same column order as the insert statement. Changing the
        // `Transaction` constructor's parameter order requires changing this call and its three
        // counterparts below.
        _item = new Transaction(_tmpId,_tmpMarkForDelete,_tmpTs,_tmpClientId,_tmpSourceId,_tmpTargetId,_tmpJobNum,_tmpTaskNum,_tmpPriority,_tmpUseFifo,_tmpComment,_tmpCoProcId,_tmpCallerId,_tmpMsgType,_tmpMsg,_tmpReturnCode,_tmpICallerId,_tmpIMsgType,_tmpIMsg,_tmpIReturnCode,_tmpState,_tmpProgressInd,_tmpTimeExpiration,_tmpScheduled,_tmpRetryCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws, so
      // neither is leaked.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the row with this id as a new object, or null if none exists. Callers must handle the
  // null case.
  @Override
  public Transaction selectById(final long id) {
    final String _sql = "SELECT * FROM transaction_table WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single placeholder is filled with the id before the query runs.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMarkForDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "markForDelete");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
      final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfJobNum = CursorUtil.getColumnIndexOrThrow(_cursor, "jobNum");
      final int _cursorIndexOfTaskNum = CursorUtil.getColumnIndexOrThrow(_cursor, "taskNum");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfUseFifo = CursorUtil.getColumnIndexOrThrow(_cursor, "useFifo");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfCoProcId = CursorUtil.getColumnIndexOrThrow(_cursor, "coProcId");
      final int _cursorIndexOfCallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "callerId");
      final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
      final int _cursorIndexOfMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "msg");
      final int _cursorIndexOfReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "returnCode");
      final int _cursorIndexOfICallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "iCallerId");
      final int _cursorIndexOfIMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsgType");
      final int _cursorIndexOfIMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsg");
      final int _cursorIndexOfIReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "iReturnCode");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfProgressInd = CursorUtil.getColumnIndexOrThrow(_cursor, "progressInd");
      final int _cursorIndexOfTimeExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "timeExpiration");
      final int _cursorIndexOfScheduled = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduled");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
      final Transaction _result;
      // Only the first row is mapped. Any further rows with the same id would be ignored.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final boolean _tmpMarkForDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMarkForDelete);
        _tmpMarkForDelete = _tmp != 0;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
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
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUseFifo);
        _tmpUseFifo = _tmp_1 != 0;
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final int _tmpCoProcId;
        _tmpCoProcId = _cursor.getInt(_cursorIndexOfCoProcId);
        final int _tmpCallerId;
        _tmpCallerId = _cursor.getInt(_cursorIndexOfCallerId);
        final int _tmpMsgType;
        _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
        final String _tmpMsg;
        _tmpMsg = _cursor.getString(_cursorIndexOfMsg);
        final int _tmpReturnCode;
        _tmpReturnCode = _cursor.getInt(_cursorIndexOfReturnCode);
        final int _tmpICallerId;
        _tmpICallerId = _cursor.getInt(_cursorIndexOfICallerId);
        final int _tmpIMsgType;
        _tmpIMsgType = _cursor.getInt(_cursorIndexOfIMsgType);
        final String _tmpIMsg;
        _tmpIMsg = _cursor.getString(_cursorIndexOfIMsg);
        final int _tmpIReturnCode;
        _tmpIReturnCode = _cursor.getInt(_cursorIndexOfIReturnCode);
        final String _tmpState;
        _tmpState = _cursor.getString(_cursorIndexOfState);
        final int _tmpProgressInd;
        _tmpProgressInd = _cursor.getInt(_cursorIndexOfProgressInd);
        final long _tmpTimeExpiration;
        _tmpTimeExpiration = _cursor.getLong(_cursorIndexOfTimeExpiration);
        final boolean _tmpScheduled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfScheduled);
        _tmpScheduled = _tmp_2 != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        _result = new Transaction(_tmpId,_tmpMarkForDelete,_tmpTs,_tmpClientId,_tmpSourceId,_tmpTargetId,_tmpJobNum,_tmpTaskNum,_tmpPriority,_tmpUseFifo,_tmpComment,_tmpCoProcId,_tmpCallerId,_tmpMsgType,_tmpMsg,_tmpReturnCode,_tmpICallerId,_tmpIMsgType,_tmpIMsg,_tmpIReturnCode,_tmpState,_tmpProgressInd,_tmpTimeExpiration,_tmpScheduled,_tmpRetryCount);
      } else {
        // An empty result is reported as null rather than by throwing.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all rows whose clientId equals any element of the array, or an empty list if none
  // match. A null array throws NullPointerException at `clientIds.length` before any query runs.
  @Override
  public List<Transaction> selectAllByClientIds(final int[] clientIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM transaction_table WHERE clientId IN (");
    final int _inputSize = clientIds.length;
    // Appends one comma-separated placeholder per element. For `{3, 7}` the SQL becomes `...
    // clientId IN (?,?)`, and the loop below binds 3 at position 1 and 7 at position 2. An empty
    // array yields `IN ()`, which SQLite accepts and which matches no rows.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the number of placeholders, so the pooled query is acquired
    // with room for exactly `clientIds.length` bindings.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binding positions start at 1 and rise by one per element, in array order. Duplicate ids just
    // bind the same value twice and do not duplicate rows in the result.
    for (int _item : clientIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMarkForDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "markForDelete");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
      final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfJobNum = CursorUtil.getColumnIndexOrThrow(_cursor, "jobNum");
      final int _cursorIndexOfTaskNum = CursorUtil.getColumnIndexOrThrow(_cursor, "taskNum");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfUseFifo = CursorUtil.getColumnIndexOrThrow(_cursor, "useFifo");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfCoProcId = CursorUtil.getColumnIndexOrThrow(_cursor, "coProcId");
      final int _cursorIndexOfCallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "callerId");
      final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
      final int _cursorIndexOfMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "msg");
      final int _cursorIndexOfReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "returnCode");
      final int _cursorIndexOfICallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "iCallerId");
      final int _cursorIndexOfIMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsgType");
      final int _cursorIndexOfIMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsg");
      final int _cursorIndexOfIReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "iReturnCode");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfProgressInd = CursorUtil.getColumnIndexOrThrow(_cursor, "progressInd");
      final int _cursorIndexOfTimeExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "timeExpiration");
      final int _cursorIndexOfScheduled = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduled");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
      // Result rows are mapped exactly as in `selectAll`. Each matching row appears once, however
      // many times its clientId occurs in the input.
      final List<Transaction> _result = new ArrayList<Transaction>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Transaction _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final boolean _tmpMarkForDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMarkForDelete);
        _tmpMarkForDelete = _tmp != 0;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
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
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUseFifo);
        _tmpUseFifo = _tmp_1 != 0;
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final int _tmpCoProcId;
        _tmpCoProcId = _cursor.getInt(_cursorIndexOfCoProcId);
        final int _tmpCallerId;
        _tmpCallerId = _cursor.getInt(_cursorIndexOfCallerId);
        final int _tmpMsgType;
        _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
        final String _tmpMsg;
        _tmpMsg = _cursor.getString(_cursorIndexOfMsg);
        final int _tmpReturnCode;
        _tmpReturnCode = _cursor.getInt(_cursorIndexOfReturnCode);
        final int _tmpICallerId;
        _tmpICallerId = _cursor.getInt(_cursorIndexOfICallerId);
        final int _tmpIMsgType;
        _tmpIMsgType = _cursor.getInt(_cursorIndexOfIMsgType);
        final String _tmpIMsg;
        _tmpIMsg = _cursor.getString(_cursorIndexOfIMsg);
        final int _tmpIReturnCode;
        _tmpIReturnCode = _cursor.getInt(_cursorIndexOfIReturnCode);
        final String _tmpState;
        _tmpState = _cursor.getString(_cursorIndexOfState);
        final int _tmpProgressInd;
        _tmpProgressInd = _cursor.getInt(_cursorIndexOfProgressInd);
        final long _tmpTimeExpiration;
        _tmpTimeExpiration = _cursor.getLong(_cursorIndexOfTimeExpiration);
        final boolean _tmpScheduled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfScheduled);
        _tmpScheduled = _tmp_2 != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        _item_1 = new Transaction(_tmpId,_tmpMarkForDelete,_tmpTs,_tmpClientId,_tmpSourceId,_tmpTargetId,_tmpJobNum,_tmpTaskNum,_tmpPriority,_tmpUseFifo,_tmpComment,_tmpCoProcId,_tmpCallerId,_tmpMsgType,_tmpMsg,_tmpReturnCode,_tmpICallerId,_tmpIMsgType,_tmpIMsg,_tmpIReturnCode,_tmpState,_tmpProgressInd,_tmpTimeExpiration,_tmpScheduled,_tmpRetryCount);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first row that matches both the client and the job number, or null if none match.
  // Both values are bound as integers before the query runs.
  @Override
  public Transaction selectByClientIdJobId(final int clientId, final long jobNum) {
    final String _sql = "SELECT * FROM transaction_table WHERE clientId LIKE ? AND jobNum LIKE ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, clientId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, jobNum);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMarkForDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "markForDelete");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
      final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfJobNum = CursorUtil.getColumnIndexOrThrow(_cursor, "jobNum");
      final int _cursorIndexOfTaskNum = CursorUtil.getColumnIndexOrThrow(_cursor, "taskNum");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfUseFifo = CursorUtil.getColumnIndexOrThrow(_cursor, "useFifo");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfCoProcId = CursorUtil.getColumnIndexOrThrow(_cursor, "coProcId");
      final int _cursorIndexOfCallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "callerId");
      final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
      final int _cursorIndexOfMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "msg");
      final int _cursorIndexOfReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "returnCode");
      final int _cursorIndexOfICallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "iCallerId");
      final int _cursorIndexOfIMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsgType");
      final int _cursorIndexOfIMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsg");
      final int _cursorIndexOfIReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "iReturnCode");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfProgressInd = CursorUtil.getColumnIndexOrThrow(_cursor, "progressInd");
      final int _cursorIndexOfTimeExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "timeExpiration");
      final int _cursorIndexOfScheduled = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduled");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
      final Transaction _result;
      // If several rows match, only the first one the cursor yields is returned. The query has no
      // ORDER BY, so which row that is is not fixed by this code.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final boolean _tmpMarkForDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMarkForDelete);
        _tmpMarkForDelete = _tmp != 0;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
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
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUseFifo);
        _tmpUseFifo = _tmp_1 != 0;
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final int _tmpCoProcId;
        _tmpCoProcId = _cursor.getInt(_cursorIndexOfCoProcId);
        final int _tmpCallerId;
        _tmpCallerId = _cursor.getInt(_cursorIndexOfCallerId);
        final int _tmpMsgType;
        _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
        final String _tmpMsg;
        _tmpMsg = _cursor.getString(_cursorIndexOfMsg);
        final int _tmpReturnCode;
        _tmpReturnCode = _cursor.getInt(_cursorIndexOfReturnCode);
        final int _tmpICallerId;
        _tmpICallerId = _cursor.getInt(_cursorIndexOfICallerId);
        final int _tmpIMsgType;
        _tmpIMsgType = _cursor.getInt(_cursorIndexOfIMsgType);
        final String _tmpIMsg;
        _tmpIMsg = _cursor.getString(_cursorIndexOfIMsg);
        final int _tmpIReturnCode;
        _tmpIReturnCode = _cursor.getInt(_cursorIndexOfIReturnCode);
        final String _tmpState;
        _tmpState = _cursor.getString(_cursorIndexOfState);
        final int _tmpProgressInd;
        _tmpProgressInd = _cursor.getInt(_cursorIndexOfProgressInd);
        final long _tmpTimeExpiration;
        _tmpTimeExpiration = _cursor.getLong(_cursorIndexOfTimeExpiration);
        final boolean _tmpScheduled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfScheduled);
        _tmpScheduled = _tmp_2 != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        _result = new Transaction(_tmpId,_tmpMarkForDelete,_tmpTs,_tmpClientId,_tmpSourceId,_tmpTargetId,_tmpJobNum,_tmpTaskNum,_tmpPriority,_tmpUseFifo,_tmpComment,_tmpCoProcId,_tmpCallerId,_tmpMsgType,_tmpMsg,_tmpReturnCode,_tmpICallerId,_tmpIMsgType,_tmpIMsg,_tmpIReturnCode,_tmpState,_tmpProgressInd,_tmpTimeExpiration,_tmpScheduled,_tmpRetryCount);
      } else {
        // No match is reported as null, the same contract as `selectById`.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row whose coProcId is in the given array, using the same placeholder expansion
  // as `selectAllByClientIds`. For `{2}` the SQL ends in `coProcId IN (?)` with 2 bound at
  // position 1. An empty array gives an empty list.
  @Override
  public List<Transaction> selectByCoProcId(final int[] coProcId) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM transaction_table WHERE coProcId IN (");
    // A null array throws NullPointerException here, before any SQL is built or any query object
    // is acquired.
    final int _inputSize = coProcId.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : coProcId) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMarkForDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "markForDelete");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
      final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfJobNum = CursorUtil.getColumnIndexOrThrow(_cursor, "jobNum");
      final int _cursorIndexOfTaskNum = CursorUtil.getColumnIndexOrThrow(_cursor, "taskNum");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfUseFifo = CursorUtil.getColumnIndexOrThrow(_cursor, "useFifo");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfCoProcId = CursorUtil.getColumnIndexOrThrow(_cursor, "coProcId");
      final int _cursorIndexOfCallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "callerId");
      final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
      final int _cursorIndexOfMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "msg");
      final int _cursorIndexOfReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "returnCode");
      final int _cursorIndexOfICallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "iCallerId");
      final int _cursorIndexOfIMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsgType");
      final int _cursorIndexOfIMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "iMsg");
      final int _cursorIndexOfIReturnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "iReturnCode");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfProgressInd = CursorUtil.getColumnIndexOrThrow(_cursor, "progressInd");
      final int _cursorIndexOfTimeExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "timeExpiration");
      final int _cursorIndexOfScheduled = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduled");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
      // Rows are collected in cursor order. The list is always non-null, even when no coProcId
      // matches.
      final List<Transaction> _result = new ArrayList<Transaction>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Transaction _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final boolean _tmpMarkForDelete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMarkForDelete);
        _tmpMarkForDelete = _tmp != 0;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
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
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUseFifo);
        _tmpUseFifo = _tmp_1 != 0;
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final int _tmpCoProcId;
        _tmpCoProcId = _cursor.getInt(_cursorIndexOfCoProcId);
        final int _tmpCallerId;
        _tmpCallerId = _cursor.getInt(_cursorIndexOfCallerId);
        final int _tmpMsgType;
        _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
        final String _tmpMsg;
        _tmpMsg = _cursor.getString(_cursorIndexOfMsg);
        final int _tmpReturnCode;
        _tmpReturnCode = _cursor.getInt(_cursorIndexOfReturnCode);
        final int _tmpICallerId;
        _tmpICallerId = _cursor.getInt(_cursorIndexOfICallerId);
        final int _tmpIMsgType;
        _tmpIMsgType = _cursor.getInt(_cursorIndexOfIMsgType);
        final String _tmpIMsg;
        _tmpIMsg = _cursor.getString(_cursorIndexOfIMsg);
        final int _tmpIReturnCode;
        _tmpIReturnCode = _cursor.getInt(_cursorIndexOfIReturnCode);
        final String _tmpState;
        _tmpState = _cursor.getString(_cursorIndexOfState);
        final int _tmpProgressInd;
        _tmpProgressInd = _cursor.getInt(_cursorIndexOfProgressInd);
        final long _tmpTimeExpiration;
        _tmpTimeExpiration = _cursor.getLong(_cursorIndexOfTimeExpiration);
        final boolean _tmpScheduled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfScheduled);
        _tmpScheduled = _tmp_2 != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        _item_1 = new Transaction(_tmpId,_tmpMarkForDelete,_tmpTs,_tmpClientId,_tmpSourceId,_tmpTargetId,_tmpJobNum,_tmpTaskNum,_tmpPriority,_tmpUseFifo,_tmpComment,_tmpCoProcId,_tmpCallerId,_tmpMsgType,_tmpMsg,_tmpReturnCode,_tmpICallerId,_tmpIMsgType,_tmpIMsg,_tmpIReturnCode,_tmpState,_tmpProgressInd,_tmpTimeExpiration,_tmpScheduled,_tmpRetryCount);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the total number of rows in the table, including rows flagged with markForDelete,
  // since the query has no filter.
  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM transaction_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // COUNT(*) yields exactly one row, so the first column of that row holds the total.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // This fallback yields 0 if the cursor somehow has no row, so callers always receive a
        // number rather than an exception.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
