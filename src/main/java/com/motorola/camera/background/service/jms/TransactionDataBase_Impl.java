/*
 * Defines the Room database for a single table, `transaction_table`, whose 25 columns are created
 * in `createAllTables` and listed again in `validateMigration`. `createOpenHelper` wraps schema
 * creation, open handling and migration checking in a `RoomOpenHelper`, and hands it to the
 * configured SQLite helper factory. `createInvalidationTracker` makes change tracking watch only
 * that table. `clearAllTables` empties it inside a transaction, then checkpoints the write-ahead
 * log and compacts the file. `transactionDao` lazily builds one shared `TransactionDao_Impl` bound
 * to this database.
 */
package com.motorola.camera.background.service.jms;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("ALL")
public final class TransactionDataBase_Impl extends TransactionDataBase {
  /**
   * Written once, under the lock in `transactionDao`; `volatile` lets the unlocked first read see
   * a fully constructed instance.
   */
  private volatile TransactionDao _transactionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built with schema version 3. `RoomOpenHelper` compares the identity hash
    // stored in `room_master_table` with the first hash string passed at the end of this call, and
    // calls `validateMigration` after migrations run.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every INTEGER column is NOT NULL and the TEXT columns may be null; `id` is the sole
        // primary key. Any change here must be mirrored column for column in `validateMigration`,
        // or opening a migrated database throws.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `transaction_table` (`id` INTEGER NOT NULL, `markForDelete` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `clientId` INTEGER NOT NULL, `sourceId` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, `jobNum` INTEGER NOT NULL, `taskNum` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `useFifo` INTEGER NOT NULL, `comment` TEXT, `coProcId` INTEGER NOT NULL, `callerId` INTEGER NOT NULL, `msgType` INTEGER NOT NULL, `msg` TEXT, `returnCode` INTEGER NOT NULL, `iCallerId` INTEGER NOT NULL, `iMsgType` INTEGER NOT NULL, `iMsg` TEXT, `iReturnCode` INTEGER NOT NULL, `state` TEXT, `progressInd` INTEGER NOT NULL, `timeExpiration` INTEGER NOT NULL, `scheduled` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row, so running this again overwrites the stored
        // identity hash instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '374d2ffe666e5f85da87a5ef422c441d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only `transaction_table` is dropped; `room_master_table` stays and is rewritten by the
        // next `createAllTables`.
        _db.execSQL("DROP TABLE IF EXISTS `transaction_table`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // `mCallbacks` is null when no callbacks were added to the builder, so the null check is
        // required before iterating.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker is initialised before user
        // callbacks run, so callbacks that query through this database find it ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected schema. Each `Column` is (name, type, notNull, primaryKeyPosition):
        // `id` has position 1 and all others 0, and only the TEXT columns have notNull false.
        final HashMap<String, TableInfo.Column> _columnsTransactionTable = new HashMap<String, TableInfo.Column>(25);
        _columnsTransactionTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTransactionTable.put("markForDelete", new TableInfo.Column("markForDelete", "INTEGER", true, 0));
        _columnsTransactionTable.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0));
        _columnsTransactionTable.put("clientId", new TableInfo.Column("clientId", "INTEGER", true, 0));
        _columnsTransactionTable.put("sourceId", new TableInfo.Column("sourceId", "INTEGER", true, 0));
        _columnsTransactionTable.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0));
        _columnsTransactionTable.put("jobNum", new TableInfo.Column("jobNum", "INTEGER", true, 0));
        _columnsTransactionTable.put("taskNum", new TableInfo.Column("taskNum", "INTEGER", true, 0));
        _columnsTransactionTable.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
        _columnsTransactionTable.put("useFifo", new TableInfo.Column("useFifo", "INTEGER", true, 0));
        _columnsTransactionTable.put("comment", new TableInfo.Column("comment", "TEXT", false, 0));
        _columnsTransactionTable.put("coProcId", new TableInfo.Column("coProcId", "INTEGER", true, 0));
        _columnsTransactionTable.put("callerId", new TableInfo.Column("callerId", "INTEGER", true, 0));
        _columnsTransactionTable.put("msgType", new TableInfo.Column("msgType", "INTEGER", true, 0));
        _columnsTransactionTable.put("msg", new TableInfo.Column("msg", "TEXT", false, 0));
        _columnsTransactionTable.put("returnCode", new TableInfo.Column("returnCode", "INTEGER", true, 0));
        _columnsTransactionTable.put("iCallerId", new TableInfo.Column("iCallerId", "INTEGER", true, 0));
        _columnsTransactionTable.put("iMsgType", new TableInfo.Column("iMsgType", "INTEGER", true, 0));
        _columnsTransactionTable.put("iMsg", new TableInfo.Column("iMsg", "TEXT", false, 0));
        _columnsTransactionTable.put("iReturnCode", new TableInfo.Column("iReturnCode", "INTEGER", true, 0));
        _columnsTransactionTable.put("state", new TableInfo.Column("state", "TEXT", false, 0));
        _columnsTransactionTable.put("progressInd", new TableInfo.Column("progressInd", "INTEGER", true, 0));
        _columnsTransactionTable.put("timeExpiration", new TableInfo.Column("timeExpiration", "INTEGER", true, 0));
        _columnsTransactionTable.put("scheduled", new TableInfo.Column("scheduled", "INTEGER", true, 0));
        _columnsTransactionTable.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTransactionTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTransactionTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTransactionTable = new TableInfo("transaction_table", _columnsTransactionTable, _foreignKeysTransactionTable, _indicesTransactionTable);
        // Reads the schema actually present on disk and compares it with the expected one,
        // including the empty foreign-key and index sets. Any difference throws, and the message
        // prints both schemas.
        final TableInfo _existingTransactionTable = TableInfo.read(_db, "transaction_table");
        if (! _infoTransactionTable.equals(_existingTransactionTable)) {
          throw new IllegalStateException("Migration didn't properly handle transaction_table(com.motorola.camera.background.service.jms.Transaction).\n"
                  + " Expected:\n" + _infoTransactionTable + "\n"
                  + " Found:\n" + _existingTransactionTable);
        }
      }
    }, "374d2ffe666e5f85da87a5ef422c441d", "f61bd763acf03590786752819d1dc1e8");
    // The database file name comes straight from the Room configuration; the callback built above
    // drives creation, opening and migration for the helper the factory returns.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so invalidation is tracked for `transaction_table`
    // alone.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "transaction_table");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the delete, checkpoint and VACUUM below are
    // blocking disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE runs inside a Room transaction, so either all rows go or, if it throws, none
      // do.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `transaction_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs in `finally`, even when the delete failed. VACUUM follows only when no
      // transaction is still open, because SQLite does not allow VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TransactionDao transactionDao() {
    // Double-checked locking: the fast path returns without locking, and the re-check under the
    // lock ensures concurrent first callers share one instance.
    if (_transactionDao != null) {
      return _transactionDao;
    } else {
      synchronized(this) {
        if(_transactionDao == null) {
          _transactionDao = new TransactionDao_Impl(this);
        }
        return _transactionDao;
      }
    }
  }
}
