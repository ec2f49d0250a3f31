/*
 * Shows instrument-report rows from the events database as an expandable list: each group row is a
 * per-key average, and its child rows are the individual readings for that key. Database work runs
 * as DBOperations on a single-thread executor that is created when first needed, and each
 * operation sends its result cursor, wrapped and tagged, to mHandler, which binds it to the
 * adapter. Group rows load first. Child rows load when the adapter asks for them, or after a group
 * reload for each position recorded in mOpenGroupSet. Subclasses supply the keytype through
 * getGroup, and the per-subclass TAG keys the saved switch state.
 */
package com.motorola.camera.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.instrumentreport.DebugReportDisplayStrings;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * The abstract ReportFragment class for the Instrument Report content
 */
public abstract class ReportFragment extends Fragment implements RequeryBehavior {

    /**
     * Uses the runtime subclass name, so each report page logs under its own name and stores its
     * switch state under its own preference key.
     */
    protected final String TAG = getClass().getSimpleName();
    protected static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String STATIC_TAG = ReportFragment.class.getSimpleName();

    /**
     * Delete clause for the clear button; its single argument is getGroup(), so only rows of this
     * page's keytype are removed.
     */
    private static final String CLEAR_RAWQUERY = "keytype = ?";
    /**
     * Child query: every reading matching one group row's keytag, frontcamera, coldstart and mode,
     * newest first. The four arguments come from GetChildDataDBOperation in that order.
     */
    private static final String KEYTAG_RAWQUERY = "SELECT keytag, keyvalue, frontcamera, coldstart, mode, flash, focus, hdr, _id FROM events " +
            "WHERE keytag = ? AND frontcamera = ? AND coldstart = ? AND mode = ? ORDER BY " +
            "timestamp DESC";
    /**
     * Group query: one row per keytag, frontcamera, coldstart and mode, with keyvalue replaced by
     * its rounded average, limited to the given keytype and taglevel. _id is selected for the
     * adapter's row ids.
     */
    private static final String COLLECTION_RAWQUERY = "SELECT keytag, ROUND(AVG(keyvalue)) AS keyvalue, frontcamera, coldstart, mode, _id FROM " +
            "events WHERE keytype = ? AND taglevel = ? GROUP BY keytag, frontcamera, coldstart, " +
            "mode ORDER BY keytag ASC";
    /**
     * Message codes for mHandler; GROUP_DATA_IO and CHILD_DATA_IO also tag each
     * ReportCursorWrapper so the view binder can tell child rows from group rows.
     */
    private static final int GROUP_DATA_IO = 1;
    private static final int CHILD_DATA_IO = 2;
    private static final int CLEAR_DATA_IO = 3;

    private ExecutorService mExecutor;
    /**
     * Expanded group positions, kept by the adapter's expand and collapse callbacks. They are
     * stored as positions rather than keys, so if a reload shifts rows, whatever row now sits at a
     * stored position is reopened.
     */
    private Set<Integer> mOpenGroupSet = new HashSet<>();
    private SimpleCursorTreeAdapter mAdapter;
    private ExpandableListView mExpandableListView;

    /**
     * Inflates the report layout and sets up the clear button, the report list and the switch.
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return the resulting View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.instrument_report_container, container, false);

        Button clearBtn = (Button) rootView.findViewById(R.id.instrument_report_clear_btn);
        // Both operations go to the same single-thread executor, so the delete completes before
        // the reload queries the table.
        clearBtn.setOnClickListener(v -> {
            doDataIO(new ClearDataDBOperation());
            doDataIO(new GetGroupDataDBOperation());
        });

        mExpandableListView = (ExpandableListView) rootView.findViewById(R.id.instrumentReport);
        ExpandableListView.OnChildClickListener onChildClickListener =
                new ReportListChildClickListener();
        mExpandableListView.setOnChildClickListener(onChildClickListener);

        // Built with a null cursor; the group cursor arrives later through mHandler.
        mAdapter = new ReportListAdapter(CameraApp.getInstance(),
                R.layout.instrument_report_group_item,
                new String[] { "keytag", "keyvalue" },
                new int[] { R.id.tagHeader, R.id.tagValue },

                R.layout.instrument_report_child_item,
                new String[] { "keytag", "keyvalue" },
                new int[] { R.id.tagHeader, R.id.tagValue });

        // The cast relies on every cursor handed to the adapter being a ReportCursorWrapper, which
        // holds for both group and child results.
        mAdapter.setViewBinder((view, cursor, columnIndex) -> {
            ReportCursorWrapper wrapper = (ReportCursorWrapper) cursor;
            TextView textView = (TextView) view;

            // Values are shown as stored; the other bound column, keytag, is mapped to display
            // text, and the flag passed along says whether the row is a child reading.
            if (wrapper.getColumnName(columnIndex).equals("keyvalue")) {
                textView.setText(wrapper.getString(columnIndex));
                return true;
            }

            textView.setText(
                    DebugReportDisplayStrings.getInstance().getDisplayString(
                    wrapper.getString(columnIndex),
                    cursor,
                    wrapper.mTag == CHILD_DATA_IO));
            return true;
        });
        mExpandableListView.setAdapter(mAdapter);
        doDataIO(new GetGroupDataDBOperation());

        // The switch shows the inverse of the stored flag, and the listener saves the inverse of
        // the new checked state. So the preference under TAG is true exactly when the switch is
        // off; with the base default of false, a page with no saved value shows the switch
        // checked.
        boolean boolSwitch = retrieveCheckBoxStatus();
        Switch switchBtn = (Switch) rootView.findViewById(R.id.instrument_report_switch_btn);
        switchBtn.setChecked(!boolSwitch);
        switchBtn.setOnCheckedChangeListener((view, isChecked) -> {
            SharedPreferences debugReportPreferences =
                    CameraApp.getInstance().getDebugReportPreferences();

            // If the preferences object is null, the toggle changes only the switch and is not
            // saved.
            if (debugReportPreferences != null) {
                SharedPreferences.Editor editor = debugReportPreferences.edit();
                editor.putBoolean(TAG, !isChecked);
                editor.apply();
            }
        });

        return rootView;
    }

    /**
     *  Handler used for UI Interaction
     */
    private final Handler mHandler = new Handler(m -> {
        // mHandler is created in a field initializer with no Looper argument, so it runs on the
        // looper of the thread that constructs the fragment; every adapter and view change
        // requested by the worker thread passes through here.
        switch (m.what) {
            case GROUP_DATA_IO: {
                ReportCursorWrapper wrapper = (ReportCursorWrapper) m.obj;
                // A wrapper closed before delivery is ignored, and the adapter keeps its current
                // groups.
                if (wrapper != null && !wrapper.isClosed()) {
                    mAdapter.setGroupCursor(wrapper);
                    // Setting a new group cursor leaves the open groups without fresh children, so
                    // each open position is requested again. moveToPosition is required because
                    // GetChildDataDBOperation reads the key columns at the cursor's current row.
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        if (mOpenGroupSet.contains(i)) {
                            wrapper.moveToPosition(i);
                            doDataIO(new GetChildDataDBOperation(wrapper));
                        }
                    }
                }
                break;
            }

            case CHILD_DATA_IO: {
                ReportCursorWrapper wrapper = (ReportCursorWrapper) m.obj;
                // arg1 carries the group position captured when the request was made, so the
                // children go to the group that asked for them.
                int groupPosition = m.arg1;
                if (wrapper != null) {
                    mAdapter.setChildrenCursor(groupPosition, wrapper);
                    // Re-expands only if the group is still marked open, so a group collapsed
                    // while its query ran stays collapsed.
                    if (mOpenGroupSet.contains(groupPosition)) {
                        mExpandableListView.expandGroup(groupPosition);
                    }
                }
                break;
            }
            case CLEAR_DATA_IO:
                // Drops the displayed rows; the group reload queued after the clear supplies the
                // new cursor.
                mAdapter.notifyDataSetInvalidated();
                break;
        }
        return true;
    });


    public void onDestroy() {
        // Closes the group cursor and the child cursors held by the adapter when the fragment
        // goes away.
        if (mAdapter != null && mAdapter.getCursor() != null) {
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    public void onDestroyView() {
        if (mExecutor != null) {
            // shutdown lets already queued operations run but rejects new ones; the next doDataIO
            // builds a fresh executor.
            try {
                mExecutor.shutdown();
            } catch (SecurityException e) {
                if (Util.DEBUG) Log.e(TAG, "security exeception:" + e);
            }
        }
        super.onDestroyView();
    }

    /**
     * Reloads the group data
     */
    @Override
    public void reQuery() {
        doDataIO(new GetGroupDataDBOperation());
    }

    private class ClearDataDBOperation extends DBOperations {
        public void query() {
            Bundle bundle = new Bundle();
            bundle.putString("WHERE_CLAUSE", CLEAR_RAWQUERY);

            // The keytype to clear is this page's group, e.g. "KPI" for the KPI page.
            String[] arg = new String[] { getGroup() };
            bundle.putStringArray("WHERE_ARGS", arg);
            InstrumentReportDBAccessor.getInstance().deleteData(bundle);
            Message message = new Message();
            message.what = CLEAR_DATA_IO;
            mHandler.sendMessage(message);
        }
    }

    private void doDataIO(DBOperations dbOperations) {
        // Creates the executor on first use, and again after onDestroyView has shut it down, e.g.
        // when reQuery or the view is used again.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors
                    .newSingleThreadExecutor(new GetDataFromDBThreadFactory());
        }
        DBOperationsRunnable runnable = new DBOperationsRunnable(dbOperations);
        try {
            mExecutor.execute(runnable);
        } catch (RejectedExecutionException e) {
            if (Util.DEBUG) {
                Log.e(TAG, "Error executing current measure runnable:"
                        + e + " - " + dbOperations.getClass().getName());
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Error executing current measure runnable:"
                    + e + " - " + dbOperations.getClass().getName());

        }

    }

    private class GetGroupDataDBOperation extends DBOperations {
        public void query() {
            Bundle bundle = new Bundle();

            // Matches keytype to this page's group and taglevel to "0".
            String[] arg = new String[] { getGroup(),"0" };
            bundle.putString("RAW_SQL", COLLECTION_RAWQUERY);
            bundle.putStringArray("SELECTION_ARGS", arg);

            Cursor cursor = InstrumentReportDBAccessor.getInstance().rawQueryData(bundle);
            // A null cursor sends no message, so the list keeps whatever it showed before.
            if (cursor != null) {
                ReportCursorWrapper wrapper = new ReportCursorWrapper(cursor, GROUP_DATA_IO);

                Message message = new Message();
                message.what = GROUP_DATA_IO;
                message.obj = wrapper;
                mHandler.sendMessage(message);
            }
        }
    }

    private class GetChildDataDBOperation extends DBOperations {
        private Cursor mGroupCursor;
        private int mGroupPosition;
        private String[] mSelectionArgs;

        GetChildDataDBOperation(Cursor cursor) {
            mGroupCursor = cursor;
            // The position and key columns are read in the constructor, so later moves of the
            // shared group cursor cannot change which group this request belongs to.
            mGroupPosition = mGroupCursor.getPosition();
            // The group's key columns are read here, on the calling thread, so the worker thread
            // never moves or reads the shared group cursor.
            mSelectionArgs = new String[] {mGroupCursor.getString(
                    mGroupCursor.getColumnIndex("keytag")),
                    mGroupCursor.getString(
                            mGroupCursor.getColumnIndex("frontcamera")),
                    mGroupCursor.getString(
                            mGroupCursor.getColumnIndex("coldstart")),
                    mGroupCursor.getString(
                            mGroupCursor.getColumnIndex("mode")),
            };
        }

        public void query() {
            // If the group cursor was closed before this task ran, for instance after onDestroy,
            // no child query is made.
            if (!mGroupCursor.isClosed()){
                Bundle bundle = new Bundle();

                String[] arg = mSelectionArgs;

                bundle.putString("RAW_SQL", KEYTAG_RAWQUERY);
                bundle.putStringArray("SELECTION_ARGS", arg);
                Cursor cursor = InstrumentReportDBAccessor.getInstance().rawQueryData(bundle);

                if (cursor != null) {
                    ReportCursorWrapper wrapper = new ReportCursorWrapper(cursor, CHILD_DATA_IO);
                    Message message = new Message();
                    message.what = CHILD_DATA_IO;
                    message.obj = wrapper;
                    message.arg1 = mGroupPosition;
                    mHandler.sendMessage(message);
                }
            }
        }
    }

    private static class ReportListChildClickListener
            implements ExpandableListView.OnChildClickListener {

        /**
         * Consumes child clicks so that they have no effect
         */
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            return true;
        }
    }

    /**
     * The Cursor Adapter used to retrieve and bind the report data
     */
    private class ReportListAdapter extends SimpleCursorTreeAdapter {

        ReportListAdapter(Context ctx, int groupLayout, String[] groupFrom, int[] groupTo,
                          int childLayout, String[] childFrom, int[] childTo) {
            super(ctx, null, groupLayout, groupFrom, groupTo,
                    childLayout, childFrom, childTo);
        }

        /**
         * The adapter calls this when it needs a group's children. Returning null leaves the group
         * empty until the CHILD_DATA_IO message calls setChildrenCursor.
         */
        @Override
        protected ReportCursorWrapper getChildrenCursor(Cursor groupCursor) {
            doDataIO(new GetChildDataDBOperation(groupCursor));
            return null; // Cursor will return from the IO operation
        }

        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            // Recording the position lets a later group reload reopen this group and refetch its
            // children.
            mOpenGroupSet.add(groupPosition);
        }

        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            mOpenGroupSet.remove(groupPosition);
        }
    }

    private static class ReportCursorWrapper extends CursorWrapper {
        /**
         * Either GROUP_DATA_IO or CHILD_DATA_IO, matching the query that produced the cursor.
         */
        private int mTag;

        ReportCursorWrapper(Cursor cursor, int tag) {
            super(cursor);
            mTag = tag;
        }
    }

    private static class GetDataFromDBThreadFactory implements ThreadFactory {

        public Thread newThread(Runnable r) {
            // Every subclass's worker thread carries the base class name, since STATIC_TAG is
            // fixed to ReportFragment.
            Thread t = new Thread(r, STATIC_TAG);
            return t;
        }
    }

    private static class DBOperationsRunnable implements Runnable {
        DBOperations mDBOperations;

        DBOperationsRunnable(DBOperations dbOperations) {
            this.mDBOperations = dbOperations;
        }

        public void run() {
            mDBOperations.query();
        }
    }

    /**
     * Inner and non-static, so each operation can reach getGroup() and mHandler of its fragment.
     */
    private abstract class DBOperations {
        public abstract void query();
    }

    /**
     * Retrieve the active state for the CheckBox at the top of the page
     * Defaults to false
     */
    protected boolean retrieveCheckBoxStatus() {
        SharedPreferences debugReportPreferences =
                CameraApp.getInstance().getDebugReportPreferences();
        // Subclasses may override this default; it must match the inversion used by the switch in
        // onCreateView.
        return debugReportPreferences.getBoolean(TAG, false);
    }

    /**
     * Get the group to extract information from database
     * @return database group
     */
    protected abstract String getGroup();
}
