/*
 * Shows calibration rows from the instrument report database as a two-level expandable list, with
 * the device's AU tag and the app version above it. Every query runs on one background worker that
 * doDataIO creates on demand. Each result cursor is posted to mHandler, which installs it in the
 * adapter on the handler's thread. Groups load first. A group's children load when the adapter
 * asks for them, or when mOpenGroupSet marks that group as open after a new group cursor arrives.
 * onDestroyView shuts the worker down and onDestroy closes the cursors the adapter holds.
 */
package com.motorola.camera.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.shared.DeviceProperties;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class CalibrationDataFragment extends android.app.Fragment implements
        RequeryBehavior {
    private final String TAG = this.getClass().getSimpleName();
    private static final String STATIC_TAG = "CalibrationDataFragment";

    // Constants that identify DB operations request type
    private static final int GROUP_DATA_IO = 1;

    private static final int CHILD_DATA_IO = 2;

    /**
     * Grouping by keytype turns each distinct keytype into one group row. GetGroupDataDBOperation
     * binds the single ? to "1", and GetChildDataDBOperation reads column 0 (keytype) of this
     * result.
     */
    private static final String CALIBRATION_GROUP_RAWQUERY
        = "select keytype, calbrtnvalue, _id from events WHERE calibrationkeytype =? group by keytype";

    /**
     * Starts with no cursor and is set back to null in onDestroy. mHandler checks for null so it
     * can drop results that arrive late.
     */
    private SimpleCursorTreeAdapter mAdapter = null;

    private ExpandableListView mExpandableListView;

    private ExecutorService mExecutor;

    /**
     * Holds the positions of currently expanded groups, kept up to date by ReportListAdapter's
     * expand and collapse callbacks. mHandler reads it to reload children and re-expand groups
     * after the group cursor is replaced. Entries are group positions, not keytypes.
     */
    private Set<Integer> mOpenGroupSet = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewGroup = inflater.inflate(
                R.layout.instrument_calibration_report_container, container, false);

        // Both header views are filled synchronously from device and package data before the list
        // is built.
        setupAuTag(viewGroup);
        setupAppSwVersion(viewGroup);

        mExpandableListView = (ExpandableListView) viewGroup.findViewById(R.id.calibrationinstrumentReport);
        ExpandableListView.OnChildClickListener OnChildClickListener =
                new ReportListChildClickListener();
        mExpandableListView.setOnChildClickListener(OnChildClickListener);

        TextView emptyText = (TextView) viewGroup.findViewById(R.id.empty_expandable_list_item);
        mExpandableListView.setEmptyView(emptyText);
        // Group rows bind keytype to the header. Child rows bind keytag and calbrtnvalue, the
        // columns that CALIBRATION_RAWQUERY selects.
        String[] groupFrom = new String[] { "keytype" };
        int[] groupTo = new int[] { R.id.tagHeader };
        String[] childFrom = new String[] { "keytag", "calbrtnvalue" };
        int[] childTo = new int[] { R.id.tagHeader, R.id.tagValue };

        // The adapter is created without a cursor, so the list shows emptyText until the first
        // group result reaches mHandler.
        mAdapter = new ReportListAdapter(
                CameraApp.getInstance(), R.layout.instrument_report_group_item, groupFrom, groupTo,
                R.layout.instrument_report_child_item, childFrom, childTo);

        // The cast holds because every cursor given to the adapter is a ReportCursorWrapper built
        // by one of the DB operations. Each mapped column is shown as its string value. Returning
        // true on every path means the adapter's default binding never runs.
        mAdapter.setViewBinder((view, cursor, columnIndex) -> {
            ReportCursorWrapper tempCursor = (ReportCursorWrapper) cursor;
            TextView tempTextView = (TextView) view;
            switch (cursor.getColumnName(columnIndex)) {
                case "keytype":
                    tempTextView.setText(tempCursor.getString(columnIndex));
                    return true;
                case "keytag":
                    tempTextView.setText(tempCursor.getString(columnIndex));
                    return true;
                case "calbrtnvalue":
                    tempTextView.setText(tempCursor.getString(columnIndex));
                    return true;
                default:
                    if (Util.DEBUG) {
                        Log.e(TAG, "Invalid Set text occurred");
                    }
                    break;
            }
            return true;
        });
        mExpandableListView.setAdapter(mAdapter);

        // Only queues the first group load; its result arrives later through mHandler, not before
        // this method returns.
        doDataIO(new GetGroupDataDBOperation());
        return viewGroup;
    }

    @Override
    public void onDestroy() {
        // The group cursor and all child cursors are closed here. By now the executor was already
        // shut down in onDestroyView.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            // With the field cleared, mHandler closes and drops any cursor that is still in
            // flight.
            mAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mExecutor != null) {
            try {
                // shutdown lets already queued operations finish but rejects new ones until
                // doDataIO creates a fresh executor.
                mExecutor.shutdown();
            } catch (SecurityException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, "security exception:" + e);
                }
            }
        }
        super.onDestroyView();
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {

            InstrumentReportDBAccessor private_db = InstrumentReportDBAccessor.getInstance();

            // Ignore results that arrive after the adapter was cleared or the DB was stopped.
            if (mAdapter == null || private_db.isStopped()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Adapter is null or db is closed");
                }
                // No adapter will own a dropped cursor, so it is closed here.
                if (inputMessage.obj instanceof Cursor) {
                    Util.closeSilently((Cursor) inputMessage.obj);
                }
                return;
            }

            switch (inputMessage.what) {
                case GROUP_DATA_IO: {
                    ReportCursorWrapper tempCursor = (ReportCursorWrapper) inputMessage.obj;
                    if (tempCursor == null) {
                        break;
                    }

                    // Replaces the previous group cursor. The adapter then calls getChildrenCursor
                    // again as groups need their children.
                    mAdapter.setGroupCursor(tempCursor);

                    // Example: three groups come back after reQuery while groups 0 and 2 were
                    // expanded. The loop moves the cursor to 0 and then 2 and queues one child
                    // load for each. Each operation captures its position and keytype before the
                    // cursor moves on.
                    int count = mAdapter.getGroupCount();
                    for (int i = 0; i < count; i++) {
                        if (mOpenGroupSet.contains(i)) {
                            tempCursor.moveToPosition(i);
                            doDataIO(new GetChildDataDBOperation(tempCursor));
                        }
                    }

                    break;
                }
                case CHILD_DATA_IO: {
                    ReportCursorWrapper tempCursor = (ReportCursorWrapper) inputMessage.obj;
                    int groupPosition = inputMessage.arg1;

                    if (Util.DEBUG) {
                        Log.d(TAG, " groupPosition:" + groupPosition + " mAdapter:"
                                + mAdapter);
                    }

                    // A position of -1 means the group cursor was before its first row when the
                    // operation was built, so there is no group to attach the rows to.
                    if ((tempCursor == null) || (groupPosition <= -1)) {
                        break;
                    }
                    // Attaches the rows to the group position captured when the operation was
                    // built, which relies on the group order being unchanged since then.
                    mAdapter.setChildrenCursor(groupPosition, tempCursor);

                    // Reopen previously expanded groups if necessary
                    if (mOpenGroupSet.contains(groupPosition)) {
                        mExpandableListView.expandGroup(groupPosition);
                    }

                    break;
                }
            }
        }
    };

    /**
     * Runs on the worker thread. If the accessor returns a null cursor, the load ends silently and
     * the list keeps what it shows.
     */
    private class GetGroupDataDBOperation extends DBOperations {
        public void query() {
            Cursor tempCursor;
            Bundle bundle = new Bundle();
            String[] selection = new String[] { "1"};
            bundle.putString("RAW_SQL", CALIBRATION_GROUP_RAWQUERY);
            bundle.putStringArray("SELECTION_ARGS", selection);
            tempCursor = InstrumentReportDBAccessor.getInstance().rawQueryData(bundle);
            if (tempCursor == null) {
                return;
            }

            ReportCursorWrapper cursor = new ReportCursorWrapper(
                    tempCursor, GROUP_DATA_IO);

            // Called on background thread -- tell the UI thread to run
            Message message = new Message();
            message.what = GROUP_DATA_IO;
            message.obj = cursor;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Loads the children of one group. The position and keytype are captured at construction
     * because the UI thread can move the shared group cursor before query runs.
     */
    private class GetChildDataDBOperation extends DBOperations {
        private Cursor mGroupCursor;

        private int mGroupPosition;

        private String mGroupKeyType;

        private static final String BACK_CAM_TAG = "CalibrationBackCam";

        private static final String CALIBRATION_RAWQUERY
                = "select keytag, calbrtnvalue, _id from events WHERE keytype = ? ";

        public GetChildDataDBOperation(Cursor groupCursor) {
            mGroupCursor = groupCursor;
            // Read on the caller's thread, so the position is the row the caller moved to;
            // getPosition gives -1 if the cursor is before its first row.
            mGroupPosition = mGroupCursor.getPosition();
            // Column 0 holds the group's keytype.
            mGroupKeyType = mGroupCursor.getString(0);
        }

        public void query() {
            Cursor tempCursor = null;

            // The group cursor can be closed, for example by onDestroy, before the worker reaches
            // this operation; the load is then skipped.
            if (mGroupCursor.isClosed()) {
                return;
            }

            Bundle bundle = new Bundle();

            // Example: a group whose keytype is "CalibrationBackCam" binds that value to the ? of
            // CALIBRATION_RAWQUERY, and a group with keytype "X" binds "CalibrationFrontCam".
            String[] selectBackCam = new String[] { BACK_CAM_TAG };
            String[] selectFrontCam = new String[] { "CalibrationFrontCam" };
            bundle.putString("RAW_SQL", CALIBRATION_RAWQUERY);
            // Any keytype other than BACK_CAM_TAG selects the front camera rows.
            if (mGroupKeyType
                    .equals(BACK_CAM_TAG)) {
                bundle.putStringArray("SELECTION_ARGS",
                        selectBackCam);
            } else {
                bundle.putStringArray("SELECTION_ARGS",
                        selectFrontCam);
            }
            tempCursor = InstrumentReportDBAccessor.getInstance().rawQueryData(bundle);
            if (tempCursor == null) {
                return;
            }

            ReportCursorWrapper cursor = new ReportCursorWrapper(
                    tempCursor, CHILD_DATA_IO);

            // Called on background thread -- tell the UI thread to run
            Message message = new Message();
            message.what = CHILD_DATA_IO;
            message.obj = cursor;
            // arg1 carries the captured position, which mHandler uses to choose the group for
            // setChildrenCursor.
            message.arg1 = mGroupPosition;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Unit of work for doDataIO. query runs on the worker thread and reports its results only by
     * posting to mHandler.
     */
    private abstract class DBOperations {
        public abstract void query();
    }

    /**
     * Wraps a DBOperations as the Runnable the executor accepts.
     */
    private static class DBOperationsRunnable implements Runnable {
        DBOperations dbOperations;

        public DBOperationsRunnable(DBOperations dbOperations) {
            this.dbOperations = dbOperations;
        }

        @Override
        public void run() {
            dbOperations.query();
        }
    }

    private class ReportListAdapter extends SimpleCursorTreeAdapter {

        public ReportListAdapter(Context context, int groupLayout, String[] groupFrom, int[] groupTo,
                                 int childLayout, String[] childFrom, int[] childTo) {

            super(context, null, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected ReportCursorWrapper getChildrenCursor(Cursor groupCursor) {
            doDataIO(new GetChildDataDBOperation(groupCursor));

            return null;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            // Recorded after the superclass call so that mHandler can reload and re-expand this
            // position when the group cursor is replaced.
            mOpenGroupSet.add(groupPosition);
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            mOpenGroupSet.remove(groupPosition);
        }
    }

    private static class ReportCursorWrapper extends CursorWrapper {
        ReportCursorWrapper(Cursor cursor, int action) {
            super(cursor);
        }
    }

    private static class ReportListChildClickListener implements
            ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            // Returning true marks every child click as handled, so clicking a row does nothing
            // further.
            return true;
        }
    }

    @Override
    public void reQuery() {
        // Reloads the groups. Children of open groups are refreshed from mOpenGroupSet when the
        // new group cursor arrives.
        doDataIO(new GetGroupDataDBOperation());
    }

    private void doDataIO(DBOperations dbOperations) {
        // Recreates the executor if it was never made or was shut down in onDestroyView, so a
        // reQuery after the view is destroyed still runs. With one thread, operations run in
        // submission order, so a group load queued before child loads finishes first.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor(new GetDataFromDBThreadFactory());
        }

        DBOperationsRunnable measureRunnable = new DBOperationsRunnable(dbOperations);

        try {
            mExecutor.execute(measureRunnable);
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

    private static class GetDataFromDBThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            // Every worker thread gets the same name, STATIC_TAG.
            Thread thread = new Thread(r, STATIC_TAG);
            return thread;
        }
    }

    // Set up the Au tag. Display the tag only if the string has a value.
    private void setupAuTag(View viewGroup)
    {
        TextView auTagView = (TextView) viewGroup.findViewById(R.id.au_tag_text_item);
        String strAuTag =  DeviceProperties.getString(
                DeviceProperties.DEV_PROP_STR.QCOM_VERSION);
        if (Util.DEBUG) {
            Log.d(TAG, "AU TAG value is strAuTag:" + strAuTag);
        }

        // A missing or empty property hides the view instead of showing the format string with an
        // empty value.
        if (strAuTag == null || strAuTag.isEmpty()) {
            auTagView.setText("");
            auTagView.setVisibility(View.GONE);
        } else {
            // The resource string is a format pattern that receives the property value.
            auTagView.setText(String.format(this.getResources().getString(
                    R.string.camera_info_qcom_tag), strAuTag));
            auTagView.setVisibility(View.VISIBLE);
        }
    }

    // Display the App SW version.
    private void setupAppSwVersion(View viewGroup){

        String strAppSwVersion = null;
        TextView camAppVersionView = (TextView) viewGroup.findViewById(R.id.camera_app_version);

        PackageManager pm = getContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), 0);
            strAppSwVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Version stays unknown and the view is hidden below
        }

        // A missing package, a null versionName or an empty versionName all leave the view hidden.
        if (strAppSwVersion == null || strAppSwVersion.isEmpty()) {
            camAppVersionView.setText("");
            camAppVersionView.setVisibility(View.GONE);
        } else {
            camAppVersionView.setText(String.format(this.getResources().getString(
                    R.string.camera_info_app_version), strAppSwVersion));
            camAppVersionView.setVisibility(View.VISIBLE);
        }
    }
}
