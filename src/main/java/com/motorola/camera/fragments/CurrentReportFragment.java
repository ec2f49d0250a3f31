package com.motorola.camera.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.motorola.camera.CameraApp;

/**
 *  The output body for the current drain report page
 */
public class CurrentReportFragment extends ReportFragment {

    /**
     * This is also the keytype used to query and clear this report's rows.
     */
    private static final String REPORT_GROUP = "Current Drain";

    public static ReportFragment newInstance(String message) {
        ReportFragment fragment = new CurrentReportFragment();
        Bundle args = new Bundle(2);
        args.putString(EXTRA_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Retrieve the active state for the CheckBox at the top of the page
     * Defaults to true
     */
    protected boolean retrieveCheckBoxStatus() {
        // The default is true, unlike the base class default of false. The key is TAG, the
        // subclass name, so this report keeps its own switch value.
        SharedPreferences debugReportPreferences =
                CameraApp.getInstance().getDebugReportPreferences();
        return debugReportPreferences.getBoolean(TAG, true);
    }

    protected String getGroup() {
        return REPORT_GROUP;
    }
}
