/*
 * SQLite helper for one table that maps a MediaStore id to a special-type id string, shared
 * process-wide through a lazily created singleton.
 */
package com.motorola.camera.provider.photos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TypeIDDatabase extends SQLiteOpenHelper {
    private static volatile TypeIDDatabase mHelper;

    /**
     * Double-checked locking on the volatile field creates exactly one instance; only the first
     * caller's context reaches the constructor, and later contexts are ignored.
     */
    public static TypeIDDatabase get(Context context) {
        if (mHelper == null) {
            synchronized (TypeIDDatabase.class) {
                if (mHelper == null)
                    mHelper = new TypeIDDatabase(context);
            }
        }
        return mHelper;
    }

    TypeIDDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static final String TABLE_NAME = "special_types_mapper";
    public static final String MEDIA_STORE_ID = "media_store_id";
    public static final String SPECIAL_TYPE_ID = "special_type_id";
    public static final String PROGRESS_STATUS = "progress_status";
    public static final String PROGRESS_PERCENTAGE = "progress_percentage";
    public static final String VALUE = "value";

    private static final String DB_CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + MEDIA_STORE_ID + " INTEGER PRIMARY KEY, "
                    + SPECIAL_TYPE_ID + " TEXT NOT NULL)";

    private static final String DB_DROP_SQL =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    private static final String DB_NAME = "bestshot_provider.db";
    private static final int DB_VERSION = 3;

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //on upgrade operations
        db.execSQL(DB_DROP_SQL);
        db.execSQL(DB_CREATE_SQL);
    }
}
