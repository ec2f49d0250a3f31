/*
 * Defines an SQLite database with a single "events" table that holds KPI, calibration,
 * current-drain and video-analysis rows, each told apart by its keytype value. The public column
 * and key-type constants are the names that writers such as MeasureKpi use as ContentValues keys,
 * so they must match the schema built in SQL_CREATE_ENTRIES. SQLiteOpenHelper calls onCreate the
 * first time the database is opened. It calls onUpgrade or onDowngrade when the stored version
 * differs from DATABASE_VERSION. Both of those paths drop the table and build it again, so any
 * version change discards every stored row.
 */
package com.motorola.camera.instrumentreport;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.camera.Util;

public class InstrumentReportDBHelper extends SQLiteOpenHelper {
    private static final String TAG = InstrumentReportDBHelper.class.getSimpleName();

    // Database Information
    public static final String DATABASE_NAME = "KPIAndCurrentDrain.db";

    // table name
    public static final String TABLE_EVENTS = "events";

    // Table columns
    public static final String COLUMN_NAME_REC_NO = "_id";
    /**
     * Each name here is a column in SQL_CREATE_ENTRIES and also a ContentValues key at insert
     * time. Renaming one without changing DATABASE_VERSION leaves existing databases with the old
     * column, because onUpgrade only runs when the version changes.
     */
    public static final String COLUMN_NAME_KEY_TAG = "keytag";
    public static final String COLUMN_NAME_KEY_VALUE = "keyvalue";
    public static final String COLUMN_NAME_KEY_TYPE = "keytype";
    public static final String COLUMN_NAME_TAG_LEVEL = "taglevel";
    public static final String COLUMN_NAME_PARENT_TAG = "parenttag";
    public static final String COLUMN_NAME_USECASE_DURATION = "usecaseduration";
    public static final String COLUMN_NAME_HDR = "hdr";
    public static final String COLUMN_NAME_FLASH = "flash";
    public static final String COLUMN_NAME_PANORAMA = "panorama";
    public static final String COLUMN_NAME_FOCUS = "focus";
    public static final String COLUMN_NAME_GEOTAG = "geotag";
    public static final String COLUMN_NAME_SHUTTER_TONE = "shutterttone";
    public static final String COLUMN_NAME_VIDEO_MODE = "videomode";
    public static final String COLUMN_NAME_CAMERA = "camera";
    public static final String COLUMN_NAME_MODE = "mode";
    public static final String COLUMN_NAME_RESOLUTION = "resolution";
    public static final String COLUMN_NAME_FRONT_CAMERA = "frontcamera";
    public static final String COLUMN_NAME_COLD_START = "coldstart";
    public static final String COLUMN_NAME_LAUNCH_TYPE = "launchtype";
    public static final String COLUMN_NAME_TIME_STAMP = "timestamp";
    public static final String COLUMN_NAME_CALIBRATION_VALUE = "calbrtnvalue";
    public static final String COLUMN_NAME_CALIBRATION_KEY_TYPE = "calibrationkeytype";
    public static final String COLUMN_NAME_BATTERY_TEMPERATURE = "batterytemp";
    public static final String COLUMN_NAME_BATTERY_LEVEL = "batterylevel";
    public static final String COLUMN_NAME_MEDIA_SERVER_USAGE = "mediaserver";
    public static final String COLUMN_NAME_QCDAEMON_USAGE = "qcdaemon";
    public static final String COLUMN_NAME_MOT_CAMERA_USAGE = "motcam";
    public static final String COLUMN_NAME_CURRENT_DRAIN = "currentdrain";

    // constants for key types
    public static final String KEY_TYPE_KPI = "KPI";
    // for back camera callibaration
    public static final String KEY_TYPE_CALIBRATION_BACK_CAM = "CalibrationBackCam";
    // for front camera calibration
    public static final String KEY_TYPE_CALIBRATION_FRONT_CAM = "CalibrationFrontCam";
    /**
     * Stored in the keytype column, which is declared NOT NULL, so every inserted row must carry
     * one of these type strings or a caller-supplied value.
     */
    public static final String KEY_TYPE_CURRENT_DRAIN = "Current Drain";
    public static final String KEY_TYPE_VIDEO_ANALYSIS = "VideoAnalysis";

    // Database version
    // change version number when table structure is changed
    public static final int DATABASE_VERSION = 12;

    // Creating table query
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_EVENTS
            + " ( "
            + COLUMN_NAME_REC_NO + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_KEY_TAG + " TEXT NOT NULL, "
            + COLUMN_NAME_KEY_VALUE + " DOUBLE, "
            + COLUMN_NAME_KEY_TYPE + " TEXT NOT NULL, "
            + COLUMN_NAME_TAG_LEVEL + " INTEGER, "
            + COLUMN_NAME_PARENT_TAG + " TEXT, "
            + COLUMN_NAME_USECASE_DURATION + " LONG, "
            + COLUMN_NAME_HDR + " TEXT, "
            + COLUMN_NAME_FLASH + " TEXT, "
            + COLUMN_NAME_PANORAMA + " BOOLEAN, "
            + COLUMN_NAME_FOCUS + " TEXT, "
            + COLUMN_NAME_GEOTAG + " BOOLEAN, "
            + COLUMN_NAME_SHUTTER_TONE + " BOOLEAN, "
            + COLUMN_NAME_VIDEO_MODE + " TEXT, "
            + COLUMN_NAME_CAMERA + " TEXT, "
            + COLUMN_NAME_MODE + " INTEGER, "
            + COLUMN_NAME_RESOLUTION + " TEXT, "
            + COLUMN_NAME_FRONT_CAMERA + " BOOLEAN, "
            + COLUMN_NAME_COLD_START + " BOOLEAN, "
            + COLUMN_NAME_LAUNCH_TYPE + " TEXT, "
            + COLUMN_NAME_TIME_STAMP + " long,"
            + COLUMN_NAME_CALIBRATION_VALUE + " TEXT,"
            + COLUMN_NAME_CALIBRATION_KEY_TYPE + " BOOLEAN, "
            + COLUMN_NAME_BATTERY_TEMPERATURE + " TEXT, "
            + COLUMN_NAME_BATTERY_LEVEL + " TEXT, "
            + COLUMN_NAME_MEDIA_SERVER_USAGE + " TEXT, "
            + COLUMN_NAME_QCDAEMON_USAGE + " TEXT, "
            + COLUMN_NAME_MOT_CAMERA_USAGE + " TEXT, "
            + COLUMN_NAME_CURRENT_DRAIN + " TEXT "
            + ");";

    // Deleting Table query
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_EVENTS;

    /**
     * Passes a null CursorFactory, so the default cursors are used. Nothing is opened here;
     * SQLiteOpenHelper opens or creates the file lazily on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public InstrumentReportDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        if (Util.DEBUG) {
            Log.d(TAG, "constructor");
        }

    }

    @Override
    public void onCreate(SQLiteDatabase sqlDb) {
        if (Util.DEBUG) {
            Log.d(TAG, "onCreate");
        }
        try {
            // A failing CREATE is caught and only logged, so no exception reaches whoever
            // triggered the open, and the table may then be absent for later inserts and queries.
            sqlDb.execSQL(SQL_CREATE_ENTRIES);
            if (Util.DEBUG) {
                Log.d(TAG, "DB created " + sqlDb.getPath());
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error " + e + " creating sql database using query " + SQL_CREATE_ENTRIES);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (Util.DEBUG) {
            Log.d(TAG, "onUpgrade");
        }
        // Drops the whole table before recreating it, whatever the old and new versions are. Going
        // from version 11 to 12, for example, loses all rows rather than migrating them.
        sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES);
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (Util.DEBUG) {
            Log.d(TAG, "onDowngrade");
        }
        // Without this override, SQLiteOpenHelper throws on a downgrade. Routing to onUpgrade
        // instead drops and recreates the table, so opening an older-schema build never fails.
        onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (Util.DEBUG) {
            Log.d(TAG, "onOpen");
        }
        // Keeps the base class behaviour on open; the override only adds debug logging.
        super.onOpen(db);
    }
}
