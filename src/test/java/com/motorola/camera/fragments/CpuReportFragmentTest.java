/*
 * Checks that CpuReportFragment fills its cpuReport list while it is the page shown, and fills it
 * again after the activity pauses and resumes. The fragment is added to a Robolectric activity and
 * marked shown through setUserVisibleHint. listed() is the condition that StandInDevice.runUntil
 * polls before and after the pause.
 */
package com.motorola.camera.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.motorola.camera.R;
import com.motorola.camera.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The developer menu's CPU page refreshes its list while it is the page shown. */
@RunWith(RobolectricTestRunner.class)
public class CpuReportFragmentTest {

    /**
     * The list counts as filled once its adapter, cast to the HeaderViewListAdapter the ListView
     * wraps around it, has an adapter inside; a null adapter gives false.
     */
    private static boolean listed(ListView list) {
        return list.getAdapter() != null
                && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null;
    }

    @Test
    public void theShownPageRefreshesAgainAfterTheAppReturns() throws InterruptedException {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        CpuReportFragment fragment = new CpuReportFragment();
        controller.get().getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // The pager shows the page.
        fragment.setUserVisibleHint(true);
        ListView list = controller.get().findViewById(R.id.cpuReport);
        assertTrue(StandInDevice.runUntil(() -> listed(list)));

        // The user leaves the app and returns, the page still shown.
        controller.pause();
        // 200 ms of real time pass, then the main looper is idled, so that whatever was queued
        // around the pause has run before the list is emptied.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Emptying the adapter makes listed() false, so the check at 141 passes only if the resume
        // refills the list.
        list.setAdapter(null);
        controller.resume();
        assertTrue(StandInDevice.runUntil(() -> listed(list)));
    }
}
