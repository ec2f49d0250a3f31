/*
 * Shows video analysis records from the events table in an expandable list: each group is one
 * distinct keytag of keytype "VideoAnalysis", and each child row is one measurement row for that
 * keytag. Every database read or delete is wrapped in a DBOperations and run by doDataIO on one
 * background thread. Results come back as messages to mHandler, which runs on the looper of the
 * thread that built the fragment and is the only place the adapter's cursors are set.
 * mOpenGroupSet, kept up to date by the adapter's expand and collapse callbacks, lets a group
 * reload fetch children again for the groups that were open. The clear button deletes the rows and
 * reloads the groups, and the switch stores a boolean in the debug report preferences.
 */
package com.motorola.camera.fragments;

import android.annotation.SuppressLint;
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
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;
import com.motorola.camera.instrumentreport.VideoAnalysis;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class VideoReportFragment extends Fragment implements RequeryBehavior {

    private static final String TAG = "VideoReportFragment";
    /**
     * The preference key for the switch state, read by retrieveCheckBoxStatus and written by the
     * switch listener.
     */
    private static final String STATIC_TAG = VideoAnalysis.class.getSimpleName();
    /**
     * Returns one row per distinct keytag for the given keytype; _id is selected because the
     * cursor tree adapter needs an _id column in its cursors.
     */
    private static final String CALIBRATION_GROUP_RAWQUERY = "select keytype, keytag, _id from " +
            "events WHERE keytype =? group by keytag";
    /**
     * A where clause for deleteData, not a full query; its one argument is filled with
     * "VideoAnalysis".
     */
    private static final String CLEAR_RAWQUERY = "keytype = ?";

    /**
     * These codes travel in Message.what so the handler can tell group, child and clear results
     * apart.
     */
    private static final int GROUP_DATA_IO = 1;
    private static final int CHILD_DATA_IO = 2;
    private static final int CLEAR_DATA_IO = 3;

    private ExpandableListView mExpandableListView;
    private Set<Integer> mOpenGroupSet = new HashSet<Integer>();
    private SimpleCursorTreeAdapter mAdapter;
    private ExecutorService mExecutor;

    /**
     * Every cursor given to the adapter is wrapped in this type, because the handler and the view
     * binder cast to it.
     */
    private static class ReportCursorWrapper extends CursorWrapper {
        ReportCursorWrapper(Cursor cursor, int type) {
            super(cursor);
        }
    }

    /**
     * One unit of database work; query runs on the executor thread, never on the UI thread.
     */
    private abstract class DBOperations {
        public abstract void query();
    }

    private static class DBOperationsRunnable implements Runnable {
        DBOperations mDBOperations;

        DBOperationsRunnable(DBOperations dbOperations) {
              mDBOperations = dbOperations;
        }

        @Override
        public void run() {
            mDBOperations.query();
        }
    }

    /**
     * Loads the group rows on the executor thread; when the accessor returns null, no message is
     * sent and the list keeps its current groups.
     */
    private class GetGroupDataDBOperation extends DBOperations {
        @Override
        public void query() {
            Cursor groupCursor;
            Bundle queryData = new Bundle();
            queryData.putString("RAW_SQL", CALIBRATION_GROUP_RAWQUERY);

            String[] queryArgs = new String[1];
            queryArgs[0] = "VideoAnalysis";
            queryData.putStringArray("SELECTION_ARGS", queryArgs);
            groupCursor = InstrumentReportDBAccessor.getInstance().rawQueryData(queryData);
            if (groupCursor != null) {
                groupCursor = new ReportCursorWrapper(groupCursor, GROUP_DATA_IO);

                Message msg = new Message();
                msg.what = GROUP_DATA_IO;
                msg.obj = groupCursor;
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Deletes every row whose keytype is "VideoAnalysis"; the CLEAR_DATA_IO message is sent after
     * deleteData returns.
     */
    private class ClearDataDBOperation extends DBOperations {
        @Override
        public void query() {
            Bundle bundle = new Bundle();
            String[] whereArgs = new String[1];
            whereArgs[0] = "VideoAnalysis";
            bundle.putString("WHERE_CLAUSE", CLEAR_RAWQUERY);
            bundle.putStringArray("WHERE_ARGS", whereArgs);
            InstrumentReportDBAccessor.getInstance().deleteData(bundle);
            Message msg = new Message();
            msg.what = CLEAR_DATA_IO;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * The handler must run on the thread that owns the views, since it changes the adapter and
     * expands groups.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // reQuery can queue a group load before onCreateView has built the adapter; such
            // results are dropped here.
            if (mAdapter == null) {
                return;
            }
            switch (msg.what) {
                case CLEAR_DATA_IO:
                    mAdapter.notifyDataSetInvalidated();
                    break;
                case CHILD_DATA_IO:
                    ReportCursorWrapper childData = (ReportCursorWrapper) msg.obj;
                    int groupPosition = msg.arg1;
                    if (Util.DEBUG) {
                        Log.d(TAG, " groupPosition:" + groupPosition + " mAdapter:" +
                                mAdapter);
                    }
                    // A cursor position of -1 means it was not on a row when the operation
                    // captured it, so that result is skipped.
                    if (childData != null && groupPosition > -1) {
                        mAdapter.setChildrenCursor(groupPosition, childData);
                        // Expanding again after the new children arrive makes a group that was
                        // open show them.
                        if (mOpenGroupSet.contains(groupPosition)) {
                            mExpandableListView.expandGroup(groupPosition);
                        }
                    }
                    break;

                case GROUP_DATA_IO:

                    ReportCursorWrapper groupData = (ReportCursorWrapper) msg.obj;
                    if (groupData != null) {
                        // For example, with four groups and groups 0 and 2 open, the loop below
                        // queues child loads for positions 0 and 2; each load reads its keytag at
                        // construction, before the next moveToPosition.
                        mAdapter.setGroupCursor(groupData);

                        // Reload the children of groups that were open before the requery
                        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                            if (mOpenGroupSet.contains(i)) {
                                groupData.moveToPosition(i);
                                GetChildDataDBOperation childDataDB =
                                        new GetChildDataDBOperation(groupData);
                                doDataIO(childDataDB);
                            }
                        }
                    }
                    break;
                default:
            }
        }
    };

    private class ReportListAdapter extends SimpleCursorTreeAdapter {
        ReportListAdapter(Context context, int groupLayout,
                String[] groupFrom, int[] groupTo,
                int childLayout, String[] childFrom, int[] childTo) {

            // Starts with no group cursor; the first GROUP_DATA_IO message supplies it.
            super(context, null, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        // Children are loaded in the background and delivered through mHandler
        @Override
        protected ReportCursorWrapper getChildrenCursor(Cursor groupCursor) {
            // The adapter calls this with the group cursor on the group's row, and the constructor
            // reads that row right away.
            GetChildDataDBOperation childData = new GetChildDataDBOperation(groupCursor);

            doDataIO(childData);
            return null;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);

            // Open groups are tracked by position so the GROUP_DATA_IO handling can reload their
            // children after a group reload.
            mOpenGroupSet.add(groupPosition);
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);

            mOpenGroupSet.remove(groupPosition);
        }

    }

    /**
     * Returns false when the key has never been stored.
     */
    protected boolean retrieveCheckBoxStatus() {

        boolean checked = false;
        CameraApp app = CameraApp.getInstance();
        SharedPreferences sp = app.getDebugReportPreferences();
        checked = sp.getBoolean(STATIC_TAG, false);
        return checked;
    }

    @Override
    public void reQuery() {

        GetGroupDataDBOperation groupData = new GetGroupDataDBOperation();

        doDataIO(groupData);
    }

    /**
     * Returning true marks child clicks as handled, so they cause no further action.
     */
    private static class ReportListChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                int childPosition, long id) {
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_report_container,container,false);
        Button clear = (Button)view.findViewById(R.id.video_report_clear_btn);
        // Both operations go to the same single-thread executor, so the delete finishes before the
        // group query runs. The preference count is set to 0 at the same time.
        clear.setOnClickListener((View v) -> {

            ClearDataDBOperation clearData = new ClearDataDBOperation();
            doDataIO(clearData);

            GetGroupDataDBOperation groupData = new GetGroupDataDBOperation();
            doDataIO(groupData);
            CameraApp app = CameraApp.getInstance();
            SharedPreferences sp = app.getDebugReportPreferences();
            if (sp != null) {
                String KEY_VIDEO_REC_COUNT = "Video Rec Count";
                SharedPreferences.Editor editPrefs = sp.edit();
                editPrefs.putInt(KEY_VIDEO_REC_COUNT, 0);
                editPrefs.apply();
            }
        });

        if (Util.VERBOSE) {
            Log.v(TAG, "in VideoReportFragment onCreateView");
        }
        mExpandableListView = (ExpandableListView)view.findViewById(R.id.videoReportEV);
        ReportListChildClickListener reportListChildClickListener =
                new ReportListChildClickListener();
        mExpandableListView.setOnChildClickListener(reportListChildClickListener);
        // Group rows map keytag to tagHeader; child columns map by position to the view ids in the
        // second array, so both arrays must keep the same order.
        mAdapter = new ReportListAdapter(CameraApp.getInstance(),
                R.layout.instrument_report_group_item, new String[] {
                        "keytag"
                }, new int[] {
                        R.id.tagHeader
                }, R.layout.video_report_child_item, new String[] {
                        "keyvalue",
                        "currentdrain",
                        "batterytemp",
                        "batterylevel",
                        "mediaserver",
                        "qcdaemon",
                        "motcam"
                }, new int[] {
                        R.id.tagInt,
                        R.id.tagCurrentDrain,
                        R.id.tagTemperature,
                        R.id.tagBattery,
                        R.id.tagMediaserver,
                        R.id.tagQCDaemon,
                        R.id.tagMotcamera
                }
        );
        // Shows each bound column as its string value; returning true tells the adapter that
        // binding is done.
        mAdapter.setViewBinder((View vew, Cursor cursor, int columnIndex) -> {
                    TextView textView = (TextView)vew;
                    ReportCursorWrapper reportCursorWrapper = (ReportCursorWrapper)cursor;
                    String text = reportCursorWrapper.getString(columnIndex);
                    textView.setText(text);
                    return true;
                });
        mExpandableListView.setAdapter(mAdapter);
        // Initial load; the children come later, when the adapter asks for them.
        GetGroupDataDBOperation groupData = new GetGroupDataDBOperation();
        doDataIO(groupData);
        boolean checked = retrieveCheckBoxStatus();

        if (Util.VERBOSE) {
            Log.v(TAG, "retrieveCheckBoxStatus:" + checked);
        }
        Switch aSwitch = (Switch) view.findViewById(R.id.video_report_switch_btn);
        aSwitch.setChecked(checked);
        // apply writes the new state in the background, without blocking the UI thread.
        aSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                CameraApp app = CameraApp.getInstance();
                SharedPreferences sharedPreferences = app.getDebugReportPreferences();
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editPrefs = sharedPreferences.edit();
                    editPrefs.putBoolean(STATIC_TAG, isChecked);

                    if (Util.VERBOSE) {
                        Log.v(TAG, "checked:" + isChecked);
                    }
                    editPrefs.apply();
                }
        });

        return view;
    }

    @Override
    public void onDestroy() {

        // Closes the group cursor and the child cursors held by the adapter.
        if (mAdapter != null && mAdapter.getCursor() != null) {
            // Checks the cursor first so changeCursor is skipped when no group data ever arrived.
            mAdapter.changeCursor(null);
        }
        if (mExecutor != null) {
            // shutdown lets queued operations finish but accepts no new ones; a later doDataIO
            // would create a fresh executor.
            mExecutor.shutdown();
        }
        super.onDestroy();
    }

    private class GetChildDataDBOperation extends DBOperations {
        /**
         * The selected columns must include every name in the adapter's child column list, plus
         * _id for the cursor tree adapter.
         */
        private static final String CALIBRATION_RAWQUERY = "select keyvalue, currentdrain, " +
                " batterytemp, batterylevel, mediaserver, qcdaemon, motcam, _id from events WHERE "
                + "keytag = ? ";

        private Cursor mGroupCursor;

        private int mGroupPosition;

        private String mKeyTag;

        /**
         * The position and keytag are read here, on the calling thread, because the shared group
         * cursor may be moved by the adapter or by the requery loop before query runs.
         */
        GetChildDataDBOperation(Cursor groupCursor) {
            mGroupCursor = groupCursor;
            // The position is saved here and later sent in arg1 so the handler knows which group
            // the children belong to.
            mGroupPosition = mGroupCursor.getPosition();
            mKeyTag = mGroupCursor.getString(mGroupCursor.getColumnIndex("keytag"));
        }

        public void query() {

            // If the group cursor was closed after this operation was built, no query runs and no
            // message is sent.
            if (mGroupCursor.isClosed() != true) {
                Cursor childCursor;
                Bundle queryData = new Bundle();
                // Uses the keytag captured at construction, so the shared cursor is not moved
                // on this thread.
                String[] queryArgs = new String[1];
                queryArgs[0] = mKeyTag;
                queryData.putString("RAW_SQL",
                        CALIBRATION_RAWQUERY);
                queryData.putStringArray("SELECTION_ARGS",
                        queryArgs);
                childCursor = InstrumentReportDBAccessor.getInstance().rawQueryData(queryData);
                if (childCursor != null) {
                    // The wrapper lets the handler's cast to ReportCursorWrapper succeed.
                    childCursor = new ReportCursorWrapper(childCursor, CHILD_DATA_IO);
                    Message msg = new Message();
                    msg.what = CHILD_DATA_IO;
                    msg.obj = childCursor;
                    msg.arg1 = mGroupPosition;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Creates the executor lazily, and again after onDestroy has shut it down. It has a single
     * thread, so operations run one at a time in the order they were submitted. A rejected
     * submission is logged and that operation is dropped.
     */
    private void doDataIO(DBOperations dbOp) {

        if (mExecutor == null || mExecutor.isShutdown()) {
            GetDataFromDBThreadFactory threadFactory = new GetDataFromDBThreadFactory();
            mExecutor = Executors.newSingleThreadExecutor(threadFactory);
        }

        DBOperationsRunnable dbRunnable
                = new DBOperationsRunnable(dbOp);

        try {
            mExecutor.execute(dbRunnable);
        } catch (RejectedExecutionException re) {
            if (Util.DEBUG) {
                Log.e(TAG, "Error executing current measure runnable:"
                        + re + " - " + dbOp.getClass().getName());
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Error executing current measure runnable:" + e
                    + " - " + dbOp.getClass().getName());
        }
    }

    /**
     * Names each worker thread after TAG so it can be spotted in thread dumps and logs.
     */
    private static class GetDataFromDBThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, TAG);
        }
    }
}
