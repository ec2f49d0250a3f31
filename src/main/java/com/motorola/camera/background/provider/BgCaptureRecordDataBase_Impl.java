/*
 * Opens the SQLite file that holds background capture records and keeps its one table in the
 * expected shape. On first creation it makes bgCaptureRecord_table and writes the schema hash into
 * room_master_table. On every open it passes the database to the invalidation tracker and then to
 * the registered callbacks. After a migration to version 2, validateMigration reads the real table
 * back and throws if any column differs. clearAllTables empties the table and compacts the file,
 * and captureRecordDao hands out one DAO built lazily over this database.
 */
package com.motorola.camera.background.provider;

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

/**
 * Room implementation of BgCaptureRecordDataBase, which Room.databaseBuilder loads by name. The table follows the
 * BgCaptureRecord entity and the statements of BgCaptureRecordDao_Impl.
 */
@SuppressWarnings("ALL")
public final class BgCaptureRecordDataBase_Impl extends BgCaptureRecordDataBase {
  /**
   * Volatile so that the unlocked null check in captureRecordDao sees a fully built DAO written by
   * another thread.
   */
  private volatile BgCaptureRecordDao _captureRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 is the schema version RoomOpenHelper compares with the file's stored version to
    // decide between creating the tables and running migrations.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only comment and thumbnailData may be NULL, and id is the sole primary key; this must
        // stay column for column in step with the map in validateMigration, or every migrated
        // database fails that check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bgCaptureRecord_table` (`id` INTEGER NOT NULL, `mediaStoreUri` TEXT NOT NULL, `ts` INTEGER NOT NULL, `expirationTime` INTEGER NOT NULL, `clientId` INTEGER NOT NULL, `sourceId` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, `jobNum` INTEGER NOT NULL, `taskNum` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `useFifo` INTEGER NOT NULL, `comment` TEXT, `progressLevel` INTEGER NOT NULL, `progressMax` INTEGER NOT NULL, `thumbnailData` BLOB, `thumbnailUpdateTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row; this hash must equal the two hash arguments
        // passed to RoomOpenHelper, since RoomOpenHelper compares the stored value with them when
        // it opens the file.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '68be0534a0050a469f1b030ad256a60f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when the file is rebuilt rather than migrated; createAllTables runs afterwards to
        // make the table again.
        _db.execSQL("DROP TABLE IF EXISTS `bgCaptureRecord_table`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks run in the order they were registered; a null list just skips them.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker set up before any callback runs, so callbacks
        // already see a fully opened database.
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
        // Clears the triggers kept for full-text tables before migrations alter tables; this
        // schema declares no such tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The capacity is 16, one slot for each column.
        final HashMap<String, TableInfo.Column> _columnsBgCaptureRecordTable = new HashMap<String, TableInfo.Column>(16);
        // The last argument is the column's place in the primary key: 1 for id, 0 for all others.
        _columnsBgCaptureRecordTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsBgCaptureRecordTable.put("mediaStoreUri", new TableInfo.Column("mediaStoreUri", "TEXT", true, 0));
        _columnsBgCaptureRecordTable.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("expirationTime", new TableInfo.Column("expirationTime", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("clientId", new TableInfo.Column("clientId", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("sourceId", new TableInfo.Column("sourceId", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("jobNum", new TableInfo.Column("jobNum", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("taskNum", new TableInfo.Column("taskNum", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("useFifo", new TableInfo.Column("useFifo", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("comment", new TableInfo.Column("comment", "TEXT", false, 0));
        _columnsBgCaptureRecordTable.put("progressLevel", new TableInfo.Column("progressLevel", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("progressMax", new TableInfo.Column("progressMax", "INTEGER", true, 0));
        _columnsBgCaptureRecordTable.put("thumbnailData", new TableInfo.Column("thumbnailData", "BLOB", false, 0));
        _columnsBgCaptureRecordTable.put("thumbnailUpdateTime", new TableInfo.Column("thumbnailUpdateTime", "INTEGER", true, 0));
        final TableInfo _infoBgCaptureRecordTable = new TableInfo("bgCaptureRecord_table", _columnsBgCaptureRecordTable, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(_db, "bgCaptureRecord_table");
        // For example, if a migration left comment as NOT NULL, its notNull flag differs from the
        // false expected here, the tables are unequal, and opening fails with both shapes printed.
        if (! _infoBgCaptureRecordTable.equals(_existing)) {
          throw new IllegalStateException("Migration didn't properly handle bgCaptureRecord_table(com.motorola.camera.background.provider.BgCaptureRecord).\n"
                  + " Expected:\n" + _infoBgCaptureRecordTable + "\n"
                  + " Found:\n" + _existing);
        }
      }
    }, "68be0534a0050a469f1b030ad256a60f", "68be0534a0050a469f1b030ad256a60f");
    // The file name and the helper factory both come from the builder's configuration; the
    // callback above drives creation, opening and migration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views; only
    // bgCaptureRecord_table is watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "bgCaptureRecord_table");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the delete, checkpoint and VACUUM below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `bgCaptureRecord_table`");
      super.setTransactionSuccessful();
    } finally {
      // The cleanup runs even when the delete throws, so the transaction is always closed.
      super.endTransaction();
      // A full checkpoint moves the write-ahead log into the main file; the returned cursor is
      // closed at once because only its side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still has an
      // outer transaction open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BgCaptureRecordDao captureRecordDao() {
    // Double-checked locking: the fast path takes no lock, and the second check under the lock
    // keeps two threads from each making a DAO.
    if (_captureRecordDao != null) {
      return _captureRecordDao;
    } else {
      synchronized(this) {
        if(_captureRecordDao == null) {
          _captureRecordDao = new BgCaptureRecordDao_Impl(this);
        }
        return _captureRecordDao;
      }
    }
  }
}
