package com.motorola.camera.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.R;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;
import com.motorola.camera.instrumentreport.InstrumentReportDBHelper;
import com.motorola.camera.instrumentreport.MeasureKpi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The developer menu's KPI report lists the measured KPIs, averaged, and clears them. */
@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    private static void measureStartup(CameraKpi kpi, long millis) {
        kpi.startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        kpi.endKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
    }

    /** The rows stored for a KPI: MeasureKpi writes them on a thread of its own. */
    private static int storedRows(CameraKpi.KPI kpi) {
        Bundle query = new Bundle();
        query.putString(InstrumentReportDBAccessor.ROW_SELECTION,
                InstrumentReportDBHelper.COLUMN_NAME_KEY_TAG + " = ?");
        query.putStringArray(InstrumentReportDBAccessor.SELECTION_ARGS, new String[] {kpi.name()});
        try (Cursor cursor = InstrumentReportDBAccessor.getInstance().queryData(query)) {
            return cursor.getCount();
        }
    }

    @Test
    public void theKpiReportShowsEachMeasuredKpiAveragedAndClearsThem() {
        // Measured as the Controller measures while the developer menu is on.
        CameraKpi kpi = CameraApp.getInstance().getCameraKpi();
        kpi.setKpiListener(new MeasureKpi(), MeasureKpi.mKpiList);
        InstrumentReportDBAccessor.getInstance().start();
        measureStartup(kpi, 800);
        measureStartup(kpi, 900);
        // The report reads what is stored when it opens: both measures, once they are written.
        StandInDevice.runUntil(() -> storedRows(CameraKpi.KPI.TOTAL_STARTUP_O) == 2);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, KpiReportFragment.newInstance("KPI")).commitNow();
        ExpandableListView list = activity.findViewById(R.id.instrumentReport);
        // The report reads on a thread of its own.
        StandInDevice.runUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0);

        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        TextView value = list.getExpandableListAdapter().getGroupView(0, false, null, list)
                .findViewById(R.id.tagValue);
        assertEquals("850", value.getText().toString());

        activity.findViewById(R.id.instrument_report_clear_btn).performClick();
        StandInDevice.runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }
}
