/*
 * Checks the KPI report from end to end, and the store beneath it. The first test registers
 * MeasureKpi as the CameraKpi listener, times a startup KPI against the Robolectric clock and
 * waits for the row that the report writes on its own thread. The second writes rows straight
 * through InstrumentReportDBAccessor to check the cap of ten rows per tag, and that a stopped
 * accessor neither stores nor queries. Both tests read rows back with a Bundle holding columns, a
 * selection and selection arguments, which is the shape queryData takes.
 */
package com.motorola.camera.instrumentreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The developer menu's KPI report: each KPI update becomes a row of key type KPI in the events
 * table, read back through InstrumentReportDBAccessor as the report fragments do.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureKpiTest {

    @Test
    public void aKpiUpdateIsStoredAsAKpiRow() {
        // Registered as Controller registers the report while the developer menu is enabled.
        MeasureKpi measureKpi = new MeasureKpi();
        CameraKpi cameraKpi = CameraApp.getInstance().getCameraKpi();
        // The listener is registered on the app's shared CameraKpi, and the test then records on
        // that same CameraKpi directly.
        cameraKpi.setKpiListener(measureKpi, MeasureKpi.mKpiList);
        // The second test shows that a stopped accessor returns -1 on insert and null on query, so
        // without this start no row could be stored or found.
        InstrumentReportDBAccessor.getInstance().start();

        cameraKpi.startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
        // The shadow clock moves exactly 850 ms between start and end, so the stored value is
        // exactly 850 and the comparison can use a zero delta.
        ShadowSystemClock.advanceBy(Duration.ofMillis(850));
        cameraKpi.endKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);

        // The update reaches the report on the main looper, which writes the row on a thread of
        // its own: wait until the row is there.
        StandInDevice.runUntil(() -> query("TOTAL_STARTUP_O") != null);
        // The row is read once more after the wait, now that the helper no longer returns null.
        List<String> row = query("TOTAL_STARTUP_O");
        // keytype, keyvalue, parenttag, taglevel, coldstart
        assertEquals(InstrumentReportDBHelper.KEY_TYPE_KPI, row.get(0));
        // The value comes back as text, so it is parsed as a double before the exact comparison
        // with 850.0.
        assertEquals(850.0, Double.parseDouble(row.get(1)), 0.0);
        assertEquals("TOTAL_STARTUP_W_CAF_O", row.get(2));
        assertEquals("0", row.get(3));
        assertEquals("1", row.get(4));
    }

    /**
     * All 11 inserts carry the same tag and their own value from 1 to 11, so the values that come
     * back show which rows survived the cap.
     */
    @Test
    public void eachTagKeepsItsTenNewestRowsAndAStoppedReportStoresNothing()
            throws InterruptedException {
        InstrumentReportDBAccessor accessor = InstrumentReportDBAccessor.getInstance();
        accessor.start();
        for (int value = 1; value <= 11; value++) {
            ContentValues values = new ContentValues();
            values.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_TAG, "SHOT_TO_SHOT_O");
            values.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_VALUE, value);
            values.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_TYPE,
                    InstrumentReportDBHelper.KEY_TYPE_KPI);
            accessor.insertData(values);
            // Keeps the inserts at least 2 ms apart, so no two of them are made in the same
            // millisecond.
            Thread.sleep(2);
        }
        List<String> values = new ArrayList<>();
        Bundle query = new Bundle();
        query.putStringArray(InstrumentReportDBAccessor.COLUMNS,
                new String[] {InstrumentReportDBHelper.COLUMN_NAME_KEY_VALUE});
        query.putString(InstrumentReportDBAccessor.ROW_SELECTION,
                InstrumentReportDBHelper.COLUMN_NAME_KEY_TAG + " = ?");
        query.putStringArray(InstrumentReportDBAccessor.SELECTION_ARGS,
                new String[] {"SHOT_TO_SHOT_O"});
        // The accessor was started above, so a cursor is expected here; try-with-resources closes
        // it.
        try (Cursor cursor = accessor.queryData(query)) {
            while (cursor.moveToNext()) {
                // Reading the value as a double and casting it to int turns a stored 11 or 11.0
                // alike into the string "11".
                values.add(String.valueOf((int) cursor.getDouble(0)));
            }
        }
        // There were 11 inserts and 10 are kept: the one dropped is the oldest, value 1, and the
        // newest, 11, stays.
        assertEquals(10, values.size());
        assertTrue(values.contains("11"));
        assertFalse(values.contains("1"));

        // After stop, both calls fail without throwing: the insert returns -1 and the query
        // returns null.
        accessor.stop();
        ContentValues values12 = new ContentValues();
        values12.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_TAG, "SHOT_TO_SHOT_O");
        values12.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_TYPE,
                InstrumentReportDBHelper.KEY_TYPE_KPI);
        assertEquals(-1, accessor.insertData(values12));
        assertNull(accessor.queryData(query));
    }

    /** The first row of a tag: keytype, keyvalue, parenttag, taglevel, coldstart. */
    private static List<String> query(String keyTag) {
        // Columns come back in the order listed here, which is the order the assertions index by.
        Bundle query = new Bundle();
        query.putStringArray(InstrumentReportDBAccessor.COLUMNS, new String[] {
                InstrumentReportDBHelper.COLUMN_NAME_KEY_TYPE,
                InstrumentReportDBHelper.COLUMN_NAME_KEY_VALUE,
                InstrumentReportDBHelper.COLUMN_NAME_PARENT_TAG,
                InstrumentReportDBHelper.COLUMN_NAME_TAG_LEVEL,
                InstrumentReportDBHelper.COLUMN_NAME_COLD_START});
        query.putString(InstrumentReportDBAccessor.ROW_SELECTION,
                InstrumentReportDBHelper.COLUMN_NAME_KEY_TAG + " = ?");
        query.putStringArray(InstrumentReportDBAccessor.SELECTION_ARGS, new String[] {keyTag});
        try (Cursor cursor = InstrumentReportDBAccessor.getInstance().queryData(query)) {
            // No matching row gives null rather than an empty list, and that null is what the
            // wait's condition tests for.
            if (!cursor.moveToFirst()) {
                return null;
            }
            List<String> row = new ArrayList<>();
            // Every column is read with getString, so numeric columns arrive in their text form.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.add(cursor.getString(i));
            }
            return row;
        }
    }
}
