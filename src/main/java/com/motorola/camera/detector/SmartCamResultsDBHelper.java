/*
 * Owns the SQLite database of scan results, one row per detection holding its type, its scan time
 * and the path of a saved frame file. Fresh installs get the table from onCreate. On a version
 * change, onUpgrade picks the step for the version after the stored one. The version 2 step
 * deletes every frame file the old rows point to, drops the table, and then clears the camera
 * suggestion in the external provider.
 */
package com.motorola.camera.detector;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.camera.Util;

import java.io.File;

public class SmartCamResultsDBHelper extends SQLiteOpenHelper {
    private static final String TAG = SmartCamResultsDBHelper.class.getSimpleName();

    public static final String TABLE_NAME = "smartcam_results";
    public static final String RESULT_ID = "_id";
    public static final String RESULT_DETECTION = "detection";
    public static final String RESULT_TYPE = "type";
    public static final String RESULT_TIME = "scan_time";
    public static final String RESULT_FRAME = "frame_file";

    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored and new versions on
     * the next open.
     */
    private static final int DB_VERSION = VERSION_2;

    private static final String DB_NAME = "smartcam.db";
    private static final String DB_CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    RESULT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    RESULT_DETECTION + " TEXT NOT NULL, " +
                    RESULT_TYPE +" INTEGER NOT NULL, " +
                    RESULT_TIME + " INTEGER NOT NULL, " +
                    RESULT_FRAME + " TEXT NOT NULL)";
    private static final String DB_DROP_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;


    public SmartCamResultsDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase smartCamDB) {
        smartCamDB.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase smartCamDb, int oldVersion, int newVersion) {
        if (Util.DEBUG) {
            Log.d(TAG, "onUpgrade: v" + oldVersion + " -> v" + newVersion);
        }

        /*
            Select the upgrade step by the version that follows oldVersion
         */
        oldVersion += 1;
        // For a database stored at version 1, oldVersion becomes 2 and matches VERSION_2; any
        // other result matches no case, and the database is left unchanged.
        switch (oldVersion) {
            case VERSION_2:
                // The step runs on the calling thread, inside the upgrade transaction, so the files
                // are deleted and the table is dropped before onUpgrade returns.
                onUpgradeVersion2(smartCamDb);
                break;
        }
    }

    private void onUpgradeVersion2(SQLiteDatabase smartCamDb) {
        Cursor cursor = null;

        try {
            // Delete all captures saved in previous version before drop it
            cursor = smartCamDb.query(TABLE_NAME, null, null, null, null, null, null);
            // getCount only chooses between the per-row loop and the empty log line; moveToNext
            // drives the iteration, starting from before the first row.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int detectionFileIdx = cursor.getColumnIndex(RESULT_FRAME);
                    String detectionFile = cursor.getString(detectionFileIdx);
                    if (Util.DEBUG) {
                        Log.d(TAG, "Found detection " + detectionFile);
                    }
                    if (detectionFile != null) {
                        // A SecurityException on one file is ignored so that the remaining files
                        // are still deleted.
                        try {
                            File file = new File(detectionFile);
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (SecurityException e) {
                            // no-op
                        }
                    }
                }
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "No detections saved found");
                }
            }

            if (Util.DEBUG) {
                Log.d(TAG, "Dropping detections table");
            }
            // The drop runs after the loop because the frame paths can only be read while the
            // table still exists.
            smartCamDb.execSQL(DB_DROP_SQL);
        } catch(Exception e) {
            // A failure is logged rather than thrown, so the upgrade itself does not fail here.
            Log.w(TAG, "Error deleting detections", e);
        } finally {
            Util.closeSilently(cursor);
            // Check Maya
            SmartCamMayaUtil.removeSmartCamSuggestion();
        }
    }
}
