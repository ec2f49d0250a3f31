/*
 * Wraps a SQLite "events" table behind a singleton, using InstrumentReportDBHelper to open it.
 * Every data method is synchronized, reopens the writable database when mDB is null or closed, and
 * returns early once stop has been called; bulkInsert is the exception and does not check stop.
 * Query arguments arrive in a Bundle under the public key constants. insertData overwrites a
 * keytag's oldest row once that tag has 10 rows, while bulkInsert appends without that check. stop
 * closes the connection and the helper; start only clears the flag, and the next call reopens the
 * database.
 */
package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.util.ArrayList;

public class InstrumentReportDBAccessor
{
    private static final String TAG = InstrumentReportDBAccessor.class.getSimpleName();

    /**
     * Created by the synchronized getInstance, so only one instance is made even with concurrent
     * first calls.
     */
    private static InstrumentReportDBAccessor sInstrumentReportDBAccessor;

    private InstrumentReportDBHelper mInstrumentReportDBHelper;
    /**
     * Shared connection for all methods, reopened on demand and closed by stop.
     */
    SQLiteDatabase mDB;
    /**
     * Volatile so that isStopped and start, which take no lock, see the latest value.
     */
    private volatile boolean mStopped;

    // Bundle Keys
    public static final String WHERE_CLAUSE = "WHERE_CLAUSE";
    public static final String WHERE_ARGS = "WHERE_ARGS";
    /**
     * COLUMNS through ORDER_BY feed the query arguments in queryData, WHERE_CLAUSE and WHERE_ARGS
     * feed deleteData, and RAW_SQL with SELECTION_ARGS feeds rawQueryData.
     */
    public static final String COLUMNS = "COLUMNS";
    public static final String ROW_SELECTION = "ROW_SELECTION";
    public static final String SELECTION_ARGS = "SELECTION_ARGS";
    public static final String GROUP_BY = "GROUP_BY";
    public static final String HAVING = "HAVING";
    public static final String ORDER_BY = "ORDER_BY";
    public static final String RAW_SQL = "RAW_SQL";

    public static synchronized InstrumentReportDBAccessor getInstance()
    {
        if (null == sInstrumentReportDBAccessor)
        {
            sInstrumentReportDBAccessor = new InstrumentReportDBAccessor();
        }
        return sInstrumentReportDBAccessor;
    }

    private InstrumentReportDBAccessor()
    {
        CameraApp context = CameraApp.getInstance();
        mInstrumentReportDBHelper = new InstrumentReportDBHelper(context);
    }

    /**
     * Does not open the database; the next data call does that.
     */
    public void start()
    {
        mStopped = false;
    }

    /**
     * Closes under the same lock as the data methods, so it cannot close mDB in the middle of one
     * of them.
     */
    public synchronized void stop()
    {
        mStopped = true;

        if (mDB != null && mDB.isOpen())
        {
            mDB.close();
            if (Util.DEBUG)
            {
                Log.d(TAG, "DB is closed");
            }
        }
        mInstrumentReportDBHelper.close();
    }

    public boolean isStopped()
    {
        return mStopped;
    }

    // Inserts one entry; once a tag has 10 rows, its oldest row is overwritten instead.
    public synchronized long insertData(ContentValues contentValues)
    {

        // Stopped returns -1, the same value as a failed connection.
        if (mStopped)
        {
            return -1;
        }

        if (mDB == null || !mDB.isOpen())
        {
            try
            {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            }
            catch (SQLiteException e)
            {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return -1;
            }
        }

        long rowId = -1;
        Cursor cursor = null;

        // Overwrites any caller timestamp with the current time; this value also decides which row
        // is oldest.
        contentValues.put("timestamp", System.currentTimeMillis());
        String selection = "keytag = ?";
        // String.valueOf turns a missing keytag into the text "null", which is then matched like
        // any other tag.
        String[] selectionArgs = {
            String.valueOf(contentValues.getAsString("keytag"))
        };

        try
        {
            cursor = mDB.query("events", INSERTQUERY_COLUMNS, selection, selectionArgs, null,
                    null, INSERTQUERY_ORDERBY);

            // Example: with 10 rows for the tag, the first row by ascending timestamp is
            // overwritten in place; with 9 rows, a new row is inserted, making 10.
            if (cursor != null && cursor.getCount() >= 10)
            {
                cursor.moveToFirst();
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String whereClause = "_id=?";
                String[] whereArgs = {
                    String.valueOf(id)
                };
                // Here rowId holds the number of updated rows, not a row id as on the insert path.
                rowId = mDB.update("events", contentValues, whereClause, whereArgs);
            }
            else
            {
                rowId = mDB.insertOrThrow("events", null, contentValues);
            }
        }
        catch (SQLException e)
        {
            Log.e(TAG, "Error inserting data:" + e);
            // SQL errors return 0, unlike the -1 returned when stopped or when no connection can
            // be opened.
            return 0;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return rowId;
    }

    /**
     * Inserts every entry in one transaction, with no stop check, cap or timestamp. It returns the
     * last inserted row id, 0 for an empty list, or -1 on failure.
     */
    public synchronized long bulkInsert(ArrayList<ContentValues> values)
    {

        if (mDB == null || !mDB.isOpen())
        {
            try
            {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            }
            catch (SQLiteException e)
            {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return -1;
            }
        }

        long rowId = 0;
        try
        {
            mDB.beginTransaction();
            for (ContentValues value : values)
            {
                rowId = mDB.insertOrThrow("events", null, value);
            }
            // If this step is not reached, endTransaction rolls back the whole batch.
            mDB.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, "Exception getting DB connection:" + e);
            return -1;
        }
        finally
        {
            // Runs even on the early return, ending the transaction on every path.
            mDB.endTransaction();
        }

        return rowId;
    }

    public synchronized int deleteData(Bundle bundle)
    {
        if (mStopped)
        {
            return 0;
        }

        if (mDB == null || !mDB.isOpen())
        {
            try
            {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            }
            catch (SQLiteException e)
            {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return 0;
            }
        }

        // Returns the number of rows removed; a null where clause removes every row in the table.
        int rowID = mDB.delete("events", bundle.getString(WHERE_CLAUSE),
                bundle.getStringArray(WHERE_ARGS));

        return rowID;
    }

    public synchronized Cursor queryData(Bundle bundle)
    {
        if (mStopped)
        {
            return null;
        }

        if (mDB == null || !mDB.isOpen())
        {
            try
            {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            }
            catch (SQLiteException e)
            {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return null;
            }
        }

        // The caller owns the returned cursor and must close it. Absent bundle keys read as null,
        // which means all columns and no filter.
        Cursor cursor = mDB.query("events", bundle.getStringArray(COLUMNS),
                bundle.getString(ROW_SELECTION), bundle.getStringArray(SELECTION_ARGS), bundle.getString(GROUP_BY),
                bundle.getString(HAVING), bundle.getString(ORDER_BY));

        return cursor;
    }

    public synchronized Cursor rawQueryData(Bundle bundle)
    {
        if (mStopped)
        {
            return null;
        }

        if (mDB == null || !mDB.isOpen())
        {
            try
            {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            }
            catch (SQLiteException e)
            {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return null;
            }
        }

        // Runs caller-supplied SQL with SELECTION_ARGS bound to its placeholders.
        return mDB.rawQuery(bundle.getString(RAW_SQL), bundle.getStringArray(SELECTION_ARGS));
    }

    // Constants for insert query.
    private static final String[] INSERTQUERY_COLUMNS = {
            "_id", "timestamp"
    };

    /**
     * Ascending order puts the oldest row first, which insertData replaces.
     */
    private static final String INSERTQUERY_ORDERBY = "timestamp ASC";
}
