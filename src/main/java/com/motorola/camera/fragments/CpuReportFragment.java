/*
 * Shows a per-core CPU status list that CpuReportHelper keeps updating while the page is visible
 * and resumed. Statistics start when the page becomes visible to the user, or when it resumes
 * while visible. They stop when the page is hidden, paused or its view is destroyed. Each onStats
 * delivery replaces the list adapter with one built from the new array.
 */
package com.motorola.camera.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;

public class CpuReportFragment extends Fragment implements RequeryBehavior,
        CpuReportHelper.CpuStatsListener{

    private static final String TAG = "CpuReportFragment";

    /**
     * Passed to CpuReportHelper as the interval between updates on every start call.
     */
    private static final long UPDATE_INTERVAL = 1000;

    private static final String HYPHEN = "-";

    private static final String SLASH = "/";

    private ListView mListView;

    /**
     * Created with the fragment, so it is bound to that thread's looper, and handed to
     * CpuReportHelper with each start call.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewGroup = inflater.inflate(R.layout.cpu_report_container, container,
                false);

        mListView = (ListView) viewGroup.findViewById(R.id.cpuReport);
        // The header is an extra list row, but getView still receives positions counted from the
        // first entry of the stats array.
        mListView.addHeaderView(inflater.inflate(R.layout.cpu_report_header, mListView, false));
        Button refresh = (Button) viewGroup.findViewById(R.id.cpu_report_refresh_btn);
        // The refresh button from the container layout is hidden on this page, which relies on the
        // periodic updates instead.
        refresh.setVisibility(View.GONE);
        return viewGroup;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops updates when the view goes away, so onStats is not asked to fill a list view that
        // no longer exists.
        CpuReportHelper.stopCpuStats(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stats start from setUserVisibleHint, and again from onResume while the page stays
        // visible to the user.
        CpuReportHelper.stopCpuStats(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            CpuReportHelper.startCpuStats(this, mHandler, UPDATE_INTERVAL);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser){
            CpuReportHelper.startCpuStats(this, mHandler, UPDATE_INTERVAL);
        }
        else {
            CpuReportHelper.stopCpuStats(this);
        }
    }

    @Override
    public void reQuery() {
        //no implementation required
    }

    @Override
    public void onStats(CpuReportHelper.CpuStatus[] stats) {
        // Each update builds a new adapter from the array, so the rows match the latest stats and
        // the array length sets the row count.
        mListView.setAdapter(new CpuStatusAdapter(CameraApp.getInstance(), stats));
    }

    private class CpuStatusAdapter extends ArrayAdapter<CpuReportHelper.CpuStatus> {

        private LayoutInflater mInflater;

        CpuStatusAdapter(Context context, CpuReportHelper.CpuStatus[] stats) {
            super(context, R.layout.cpu_report_child_item, stats);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView rows are reused, so every field below is set on each call; otherwise a
            // recycled row could show a previous CPU's values.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.cpu_report_child_item, parent, false);
            }

            TextView name = (TextView) view.findViewById(R.id.tagName);
            TextView status = (TextView) view.findViewById(R.id.tagStatus);
            TextView frequency = (TextView) view.findViewById(R.id.tagFrequency);

            CpuReportHelper.CpuStatus stats = getItem(position);

            // The label uses the position, so stats[i] is shown as CPU i.
            name.setText(String.format(getResources().getString(R.string.cpu), position));

            // Example: a present, online entry with mCurrent 1200 and mMaximum 1800 shows the
            // online label and "1200/1800". A present but offline entry shows the offline label
            // and a hyphen. A null or absent entry shows a hyphen in both columns.
            if(stats != null && stats.mPresent && stats.mOnline) {
                status.setText(R.string.online);
                frequency.setText(stats.mCurrent + SLASH + stats.mMaximum);
            }
            else {
                if (stats != null && stats.mPresent) {
                    status.setText(R.string.offline);
                } else {
                    status.setText(HYPHEN);
                }
                frequency.setText(HYPHEN);
            }
            return view;
        }
    }
}
