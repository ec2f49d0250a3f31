/*
 * Records camera KPI timings into the instrument-report database. onKpiUpdate wraps each reported
 * value in a KPIMeasurementClass and posts it to a Handler. The Handler snapshots the current
 * camera settings on its own thread, then passes the object to measure(). measure() queues the
 * database insert on a lazily created single-thread executor. The debug-report preference, read at
 * construction and again whenever the debug UI state exits, can switch recording off. Entering app
 * closing shuts the executor down, and the next measurement creates a fresh one. Two static maps,
 * keyed by KPI name, supply the tag level and parent tag stored with each row.
 */
package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.fragments.KpiReportFragment;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class MeasureKpi extends StateChangeListener implements
                                                           CameraKpi.CameraKpiListener {

    private static final String TAG = MeasureKpi.class.getSimpleName();

    /*Message type*/
    private static final int MEASURE_KPI = 1;

    /**
     * Both maps are keyed by KPI.name(). A name missing from either map makes get() return null,
     * so that row's column is stored as NULL.
     */
    private static final HashMap<String,Integer> mKpiTagLevelMap = new HashMap<>();
    private static final HashMap<String,String> mKpiParentTagMap = new HashMap<>();

    /**
     * Wrapped as unmodifiable, so any attempt to add or remove an entry throws
     * UnsupportedOperationException.
     */
    public static final List<CameraKpi.KPI> mKpiList = Collections.unmodifiableList(
            Arrays.asList(CameraKpi.KPI.HAL_FOCUS_CALLBACK,
                          CameraKpi.KPI.HAL_SHUTTER_CALLBACK,
                          CameraKpi.KPI.HAL_PICTURE_CALLBACK_JPEG,
                          CameraKpi.KPI.PANORAMA_SAVE, CameraKpi.KPI.MR_STOP,
                          CameraKpi.KPI.SHOT_TO_SHOT_O, CameraKpi.KPI.SHUTTER_LAG_O,
                          CameraKpi.KPI.START_TO_HAL_OPEN,
                          CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O,
                          CameraKpi.KPI.TOGGLE_CAMERA_O,
                          CameraKpi.KPI.TOGGLE_MODE_O, CameraKpi.KPI.TOTAL_STARTUP_O,
                          CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O,
                          CameraKpi.KPI.MULTI_SHOT_TO_SHOT, CameraKpi.KPI.MULTI_SHOT_AVG,
                          CameraKpi.KPI.MULTI_SHOT_COUNT, CameraKpi.KPI.VIDEO_COMPLETION));

    /**
     * Created with Handler's no-argument constructor, so it is bound to the Looper of the thread
     * that constructs MeasureKpi. getSettings runs on that thread.
     */
    private final MeasureKpiHandler mHandler = new MeasureKpiHandler(this);
    /**
     * Stays null until the first measure() call. stop() shuts it down, and measure() replaces it
     * with a new executor when it sees it shut down.
     */
    private ExecutorService mExecutor;
    /**
     * True means KPI recording is switched off. The preference key is KpiReportFragment's simple
     * name, and the default of false means recording is on.
     */
    private boolean mStopKpi = CameraApp.getInstance().getDebugReportPreferences()
            .getBoolean(KpiReportFragment.class.getSimpleName(), false);

    @Override
    public void onKpiUpdate(CameraKpi.KPI kpi, long value) {
        // While recording is off, updates are dropped entirely rather than queued for later.
        if (mStopKpi) {
            return;
        }

        // A null KPI is ignored here because the KPIMeasurementClass constructor calls kpi.name()
        // and would throw.
        if (kpi != null) {
            if (Util.VERBOSE) {
                Log.v(TAG, "onKpiUpdate for: " + kpi.name());
            }
            // The value is captured now, but the settings are captured later in the Handler. The
            // stored settings therefore reflect the moment the message is processed, not the
            // moment the KPI was reported.
            KPIMeasurementClass kpimc = new KPIMeasurementClass(kpi, value);
            Message msg = new Message();
            msg.what = MEASURE_KPI;
            msg.obj = kpimc;
            mHandler.sendMessage(msg);
        }
    }


    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // stateChanged handles only these two kinds of key, app closing and the debug UI, so any
        // new reaction to another state needs its key added here too.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(DebugUiState.DEBUG_UI_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // App closing stops the executor. When the debug UI closes, the preference is re-read so
        // that a change made in the KPI report screen takes effect without a restart.
        if (StateHelper.isEnteringAppClosing(event)) {
            stop();
        } else if (event.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            // DebugUiState is exiting, re-enable/disable KPI reporting.
            mStopKpi = CameraApp.getInstance().getDebugReportPreferences().getBoolean(
                    KpiReportFragment.class.getSimpleName(), false);
        }
    }

    static {
        // Parent links group the HAL focus, shutter and JPEG callbacks under SHOT_TO_SHOT_O, and
        // START_PREVIEW, STARTUP_PREVIEW_FRAME_O and TOTAL_STARTUP_O under TOTAL_STARTUP_W_CAF_O.
        // Entries put with null are top-level tags.
        mKpiParentTagMap.put(CameraKpi.KPI.HAL_FOCUS_CALLBACK.name(),
                CameraKpi.KPI.SHOT_TO_SHOT_O.name());
        mKpiParentTagMap.put(CameraKpi.KPI.HAL_GET_PARAMS.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.HAL_SET_PARAMS.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.HAL_SHUTTER_CALLBACK.name(),
                CameraKpi.KPI.SHOT_TO_SHOT_O.name());
        mKpiParentTagMap.put(CameraKpi.KPI.HAL_PICTURE_CALLBACK_JPEG.name(),
                CameraKpi.KPI.SHOT_TO_SHOT_O.name());
        mKpiParentTagMap.put(CameraKpi.KPI.PANORAMA_SAVE.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.MR_STOP.name(), null);

        mKpiParentTagMap.put(CameraKpi.KPI.SHOT_TO_SHOT_O.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.SHUTTER_LAG_O.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.START_PREVIEW.name(),
                CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O.name());
        mKpiParentTagMap.put(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O.name(),
                CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O.name());
        mKpiParentTagMap.put(CameraKpi.KPI.TOGGLE_CAMERA_O.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.TOGGLE_MODE_O.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.TOTAL_STARTUP_O.name(),
                CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O.name());
        mKpiParentTagMap.put(CameraKpi.KPI.START_TO_HAL_OPEN.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O.name(), null);

        mKpiParentTagMap.put(CameraKpi.KPI.MULTI_SHOT_TO_SHOT.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.MULTI_SHOT_AVG.name(), null);
        mKpiParentTagMap.put(CameraKpi.KPI.MULTI_SHOT_COUNT.name(), null);

        mKpiParentTagMap.put(CameraKpi.KPI.VIDEO_COMPLETION.name(), null);

        // Levels used: 0 for top-level tags, 1 for the startup parts under TOTAL_STARTUP_W_CAF_O,
        // and 4 for HAL-level and MR_STOP timings. For example, a HAL_SHUTTER_CALLBACK row is
        // stored with taglevel 4 and parenttag "SHOT_TO_SHOT_O".
        mKpiTagLevelMap.put(CameraKpi.KPI.HAL_FOCUS_CALLBACK.name(), 4);
        mKpiTagLevelMap.put(CameraKpi.KPI.HAL_GET_PARAMS.name(), 4);
        mKpiTagLevelMap.put(CameraKpi.KPI.HAL_SET_PARAMS.name(), 4);
        mKpiTagLevelMap.put(CameraKpi.KPI.HAL_SHUTTER_CALLBACK.name(), 4);
        mKpiTagLevelMap.put(CameraKpi.KPI.HAL_PICTURE_CALLBACK_JPEG.name(), 4);
        mKpiTagLevelMap.put(CameraKpi.KPI.PANORAMA_SAVE.name(), 0);
        mKpiTagLevelMap.put(CameraKpi.KPI.MR_STOP.name(), 4);

        mKpiTagLevelMap.put(CameraKpi.KPI.SHOT_TO_SHOT_O.name(), 0);
        mKpiTagLevelMap.put(CameraKpi.KPI.SHUTTER_LAG_O.name(), 0);
        mKpiTagLevelMap.put(CameraKpi.KPI.START_PREVIEW.name(), 1);
        mKpiTagLevelMap.put(CameraKpi.KPI.START_TO_HAL_OPEN.name(), 0);
        mKpiTagLevelMap.put(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O.name(), 1);
        mKpiTagLevelMap.put(CameraKpi.KPI.TOGGLE_CAMERA_O.name(), 0);
        mKpiTagLevelMap.put(CameraKpi.KPI.TOGGLE_MODE_O.name(), 0);
        mKpiTagLevelMap.put(CameraKpi.KPI.TOTAL_STARTUP_O.name(), 0);
        mKpiTagLevelMap.put(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O.name(), 0);

        mKpiTagLevelMap.put(CameraKpi.KPI.MULTI_SHOT_TO_SHOT.name(), 0);
        mKpiTagLevelMap.put(CameraKpi.KPI.MULTI_SHOT_AVG.name(), 0);
        mKpiTagLevelMap.put(CameraKpi.KPI.MULTI_SHOT_COUNT.name(), 0);

        mKpiTagLevelMap.put(CameraKpi.KPI.VIDEO_COMPLETION.name(), 0);
    }

    /**
     * Carries one measurement to the executor thread, so the database insert runs off the
     * Handler's thread.
     */
    private static class KPIMeasurementRunnable implements Runnable {
        KPIMeasurementClass mKPIMeasurementObject;

        public KPIMeasurementRunnable(KPIMeasurementClass kpiMeasurementObject) {
            mKPIMeasurementObject = kpiMeasurementObject;
        }

        @Override
        public void run() {
            mKPIMeasurementObject.writeToDB();
        }
    }

    /**
     * Holds one KPI reading together with the camera settings captured for it. The constructor
     * fills in the KPI fields, and getSettings() must run before writeToDB() or the settings
     * columns get default values.
     */
    private static class KPIMeasurementClass {

        private CameraKpi.KPI mKPI;
        private String mName;
        private long mTime;
        private boolean mFrontCamera;
        private boolean mColdStart;
        private boolean mTtfSetting;
        private String mFlashSetting;
        private String mHdrSetting;
        private boolean mPanoramaSetting;
        /**
         * -1 is what gets stored in the mode column for every KPI except TOGGLE_MODE_O, because
         * only that KPI overwrites this value in getSettings.
         */
        private int mModeSetting = -1;

        KPIMeasurementClass(CameraKpi.KPI kpi, long value) {
            mKPI = kpi;
            mTime = value;
            mName = mKPI.name();
        }

        /**
         * Called by the Handler just before measure(). Setting values are mapped to strings: for
         * HDR, 2 becomes "auto", 1 becomes "on" and any other value becomes "off". Flash likewise
         * falls back to "off" for any value other than auto, on or torch.
         */
        void getSettings() {
            int temp = SettingsManager.get(SettingsManager.HDR).getValue();
            mHdrSetting = temp == 2 ? "auto" : (temp == 1 ? "on" : "off");
            temp = SettingsManager.get(SettingsManager.FLASH).getValue();
            mFlashSetting = temp == SettingsManager.FLASH_AUTO ? "auto" : (temp == SettingsManager.FLASH_ON ? "on" : (temp == SettingsManager.FLASH_TORCH ? "torch" : "off"));
            mTtfSetting = SettingsManager.get(SettingsManager.DTFE).getValue();
            mFrontCamera = SettingsManager.isCurrentFrontCamera();
            // On the front camera the panorama column instead records whether MODE_LENOVO_SELFIE
            // is the current mode, so a true value means different modes depending on the camera.
            if (mFrontCamera) {
                mPanoramaSetting = SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE);
            } else {
                mPanoramaSetting = SettingsHelper.isCurrentMode(SettingsManager.MODE_PANORAMA);
            }
            mColdStart = CameraApp.getInstance().mIsColdStart;
            if (CameraKpi.KPI.TOGGLE_MODE_O == mKPI) {
                mModeSetting = SettingsHelper.getCurrentMode();
            }
        }

        /**
         * This function inserts settings read from CameraApp & time etc. in
         * database.
         */
        private void writeToDB() {
            // Runs on the executor thread. It sees the fields set by getSettings because
            // submitting to an ExecutorService makes earlier writes visible to the task.
            ContentValues values = new ContentValues();
            values.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_TAG, mName);
            values.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_VALUE, mTime);
            values.put(InstrumentReportDBHelper.COLUMN_NAME_FRONT_CAMERA, mFrontCamera);
            // The cold-start flag is stored only for startup KPIs; every other KPI records false,
            // even on a cold launch.
            if (isKPITypeStartup()) {
                values.put(InstrumentReportDBHelper.COLUMN_NAME_COLD_START, mColdStart);
            } else {
                values.put(InstrumentReportDBHelper.COLUMN_NAME_COLD_START, false);
            }
            values.put(InstrumentReportDBHelper.COLUMN_NAME_MODE, mModeSetting);
            values.put(InstrumentReportDBHelper.COLUMN_NAME_HDR, mHdrSetting);
            values.put(InstrumentReportDBHelper.COLUMN_NAME_FLASH, mFlashSetting);
            values.put(InstrumentReportDBHelper.COLUMN_NAME_FOCUS, mTtfSetting);
            values.put(InstrumentReportDBHelper.COLUMN_NAME_PANORAMA, mPanoramaSetting);
            values.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_TYPE,
                    InstrumentReportDBHelper.KEY_TYPE_KPI);
            // Startup names such as HAL_OPEN or ON_CREATE have no entry in either map, so their
            // rows get NULL for taglevel and parenttag.
            values.put(InstrumentReportDBHelper.COLUMN_NAME_TAG_LEVEL, mKpiTagLevelMap.get(mName));
            values.put(InstrumentReportDBHelper.COLUMN_NAME_PARENT_TAG, mKpiParentTagMap.get(mName));
            InstrumentReportDBAccessor.getInstance().insertData(values);
        }

        public void stop() {}

        /**
         * Matches eight startup-related KPIs by comparing names.
         */
        private boolean isKPITypeStartup() {
            if (CameraKpi.KPI.HAL_OPEN.name().equals(mName)
                    || CameraKpi.KPI.CAMERA_OPEN_TASK_RUNTIME.name().equals(mName)
                    // create activity
                    || CameraKpi.KPI.ON_CREATE.name().equals(mName)
                    // first preview frame displayed
                    || CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O.name().equals(mName)
                    // preview started
                    || CameraKpi.KPI.START_PREVIEW.name().equals(mName)
                    // start to hal open
                    || CameraKpi.KPI.START_TO_HAL_OPEN.name().equals(mName)
                    // total camera start
                    || CameraKpi.KPI.TOTAL_STARTUP_O.name().equals(mName)
                    // total camera start including CaF
                    || CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O.name().equals(mName)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Static and holding only a weak reference, so messages still waiting in the queue do not keep
     * MeasureKpi alive.
     */
    private static final class MeasureKpiHandler
            extends Handler {

        private final WeakReference<MeasureKpi> mMeasureKpi;

        private MeasureKpiHandler(MeasureKpi measureKpi) {
            mMeasureKpi = new WeakReference<>(measureKpi);
        }

        @Override
        public void handleMessage(Message msg) {
            KPIMeasurementClass kpimc;

            switch (msg.what) {
                case MEASURE_KPI:
                    kpimc = (KPIMeasurementClass) msg.obj;
                    // Settings are read before the reference is checked. If MeasureKpi has already
                    // been collected, the reading is then discarded without being stored.
                    kpimc.getSettings();
                    if (mMeasureKpi.get() != null) {
                        mMeasureKpi.get().measure(kpimc);
                    }
                    break;
            }
        }
    }

    /**
     * shutdown() rejects new tasks but lets inserts already queued finish. A SecurityException
     * from it is only logged.
     */
    private void stop() {
        if (mExecutor != null) {
            try {
                mExecutor.shutdown();
            } catch (SecurityException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "security exeception:" + e);
                }
            }
        }
    }

    private void measure(KPIMeasurementClass kpimc) {
        KPIMeasurementRunnable kpiRunnable =
                new KPIMeasurementRunnable(kpimc);
        // Creates the executor on the first use, or again after an app-closing shutdown. A single
        // thread means inserts run one at a time, in the order they were submitted.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor(new KPIMeasureThreadFactory());
        }
        try {
            // If the executor rejects the task, for example because it was shut down after the
            // check above, the reading is logged in debug builds and lost.
            mExecutor.execute(kpiRunnable);
        } catch (RejectedExecutionException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error executing kpi measure runnable:" + e);
            }
        } catch (NullPointerException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error executing kpi measure runnable:" + e);
            }
        }
    }

    private static class KPIMeasureThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            // Every worker thread is named with TAG, "MeasureKpi", so insert work can be picked
            // out in thread dumps.
            Thread result = new Thread(runnable, TAG);
            return result;
        }
    }
}
