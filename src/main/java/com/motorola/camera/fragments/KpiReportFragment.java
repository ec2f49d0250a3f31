package com.motorola.camera.fragments;

import android.os.Bundle;

/**
 *  KPI report fragment. Uses common ReportFragment layout.
 */
public class KpiReportFragment extends ReportFragment{

    /**
     * Used as the keytype value in the report's group query and in Clear.
     */
    private static final String REPORT_GROUP = "KPI";

    /**
     * The message is stored under EXTRA_MESSAGE in the fragment arguments.
     */
    public static ReportFragment newInstance(String message) {
        ReportFragment fragment = new KpiReportFragment();
        Bundle args = new Bundle(2);
        args.putString(EXTRA_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     *  Get the group to extract information from database
     * @return database group
     */
    protected String getGroup() {
        return REPORT_GROUP;
    }
}
