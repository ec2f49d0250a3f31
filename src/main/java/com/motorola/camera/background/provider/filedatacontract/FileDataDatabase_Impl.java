/*
 * Opens the SQLite file that records file entries and keeps fileData_table in the expected shape.
 * Creation makes the table and stores the schema hash in room_master_table. Each open passes the
 * database to the invalidation tracker and then to the registered callbacks. After a migration to
 * version 1, validateMigration compares the real table against the expected columns and throws on
 * any mismatch. clearAllTables deletes every row and compacts the file, and fileDataDao lazily
 * builds one DAO that later calls share.
 */
package com.motorola.camera.background.provider.filedatacontract;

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
 * Room implementation of FileDataDatabase, which Room.databaseBuilder loads by name. The table follows the
 * FileData entity and the statements of FileDataDao_Impl.
 */
@SuppressWarnings("ALL")
public final class FileDataDatabase_Impl extends FileDataDatabase {
  /**
   * Volatile so that the lock-free read in fileDataDao never sees a partly built DAO.
   */
  private volatile FileDataDao _fileDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; RoomOpenHelper compares it with the file's version to choose between
    // creating the tables and migrating them.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column except the primary key id allows NULL; validateMigration expects exactly
        // these types and nullability.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `fileData_table` (`id` INTEGER NOT NULL, `tag` INTEGER, `file_name` TEXT, `uri` TEXT, `ts` INTEGER, `MIME_type` TEXT, `format` TEXT, `time_out` INTEGER, `ref_count` INTEGER, `compression_type` TEXT, `encryption_type` TEXT, `mSize` INTEGER, `width` INTEGER, `height` INTEGER, `stride` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash must match the two hash arguments given to RoomOpenHelper below, which
        // checks the file against them when it opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '98dc219156d828cdf4184b14ded41339')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when the file is rebuilt instead of migrated; the table is then created again by
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `fileData_table`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Registered callbacks are notified in list order; with no list, nothing is notified.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Setting mDatabase and the tracker first means callbacks run against a database that is
        // already fully open.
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
        // Removes triggers kept for full-text tables ahead of migrations; none exist in this
        // schema.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Capacity 15 matches the number of columns.
        final HashMap<String, TableInfo.Column> _columnsFileDataTable = new HashMap<String, TableInfo.Column>(15);
        // Only id is marked not-null and placed first in the primary key; every other column is
        // nullable and has position 0.
        _columnsFileDataTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsFileDataTable.put("tag", new TableInfo.Column("tag", "INTEGER", false, 0));
        _columnsFileDataTable.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0));
        _columnsFileDataTable.put("uri", new TableInfo.Column("uri", "TEXT", false, 0));
        _columnsFileDataTable.put("ts", new TableInfo.Column("ts", "INTEGER", false, 0));
        _columnsFileDataTable.put("MIME_type", new TableInfo.Column("MIME_type", "TEXT", false, 0));
        _columnsFileDataTable.put("format", new TableInfo.Column("format", "TEXT", false, 0));
        _columnsFileDataTable.put("time_out", new TableInfo.Column("time_out", "INTEGER", false, 0));
        _columnsFileDataTable.put("ref_count", new TableInfo.Column("ref_count", "INTEGER", false, 0));
        _columnsFileDataTable.put("compression_type", new TableInfo.Column("compression_type", "TEXT", false, 0));
        _columnsFileDataTable.put("encryption_type", new TableInfo.Column("encryption_type", "TEXT", false, 0));
        _columnsFileDataTable.put("mSize", new TableInfo.Column("mSize", "INTEGER", false, 0));
        _columnsFileDataTable.put("width", new TableInfo.Column("width", "INTEGER", false, 0));
        _columnsFileDataTable.put("height", new TableInfo.Column("height", "INTEGER", false, 0));
        _columnsFileDataTable.put("stride", new TableInfo.Column("stride", "INTEGER", false, 0));
        final TableInfo _infoFileDataTable = new TableInfo("fileData_table", _columnsFileDataTable, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(_db, "fileData_table");
        // For example, a migration that created width as TEXT instead of INTEGER makes the tables
        // unequal, and opening throws with the expected and found shapes.
        if (! _infoFileDataTable.equals(_existing)) {
          throw new IllegalStateException("Migration didn't properly handle fileData_table(com.motorola.camera.background.provider.filedatacontract.FileData).\n"
                  + " Expected:\n" + _infoFileDataTable + "\n"
                  + " Found:\n" + _existing);
        }
      }
    }, "98dc219156d828cdf4184b14ded41339", "98dc219156d828cdf4184b14ded41339");
    // The name and the open-helper factory come from the builder's configuration; the callback
    // above handles creation, opening and migration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables or views exist, so the tracker watches fileData_table alone.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "fileData_table");
  }

  @Override
  public void clearAllTables() {
    // Blocking disk work follows, so a call from the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `fileData_table`");
      super.setTransactionSuccessful();
    } finally {
      // In finally so that the transaction ends even if the delete fails.
      super.endTransaction();
      // The FULL checkpoint moves the write-ahead log into the main file; only that side effect is
      // needed, so the cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is not allowed inside a transaction, so it runs only when no outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public FileDataDao fileDataDao() {
    // Unlocked fast path; the check under the lock ensures only one DAO is ever assigned.
    if (_fileDataDao != null) {
      return _fileDataDao;
    } else {
      synchronized(this) {
        if(_fileDataDao == null) {
          _fileDataDao = new FileDataDao_Impl(this);
        }
        return _fileDataDao;
      }
    }
  }
}
