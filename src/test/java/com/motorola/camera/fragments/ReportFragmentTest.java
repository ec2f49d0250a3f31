package com.motorola.camera.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.R;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;
import com.motorola.camera.instrumentreport.MeasureKpi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The developer menu's KPI report lists the measured KPIs, averaged, and clears them. */
@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    private static void measureStartup(CameraKpi kpi, long millis) {
        kpi.startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        kpi.endKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
    }

    /** Runs the main looper while the report's reads finish on its own thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theKpiReportShowsEachMeasuredKpiAveragedAndClearsThem() throws InterruptedException {
        // Measured as the Controller measures while the developer menu is on.
        CameraKpi kpi = CameraApp.getInstance().getCameraKpi();
        kpi.setKpiListener(new MeasureKpi(), MeasureKpi.mKpiList);
        InstrumentReportDBAccessor.getInstance().start();
        measureStartup(kpi, 800);
        measureStartup(kpi, 900);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, KpiReportFragment.newInstance("KPI")).commitNow();
        ExpandableListView list = activity.findViewById(R.id.instrumentReport);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);

        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        TextView value = list.getExpandableListAdapter().getGroupView(0, false, null, list)
                .findViewById(R.id.tagValue);
        assertEquals("850", value.getText().toString());

        activity.findViewById(R.id.instrument_report_clear_btn).performClick();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }
}
