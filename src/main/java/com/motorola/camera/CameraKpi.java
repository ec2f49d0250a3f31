/*
 * Times named camera stages and passes each measured duration to listeners registered for that
 * stage. startKpiRecord stores an elapsedRealtime start stamp; endKpiRecord turns it into elapsed
 * milliseconds, commits it and clears the stamp. commitKpiRecord can also be called directly with
 * a time measured elsewhere. Registering, unregistering and committing are synchronized on the
 * instance, but the start-stamp map is not.
 */
package com.motorola.camera;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraKpi {

    public static final String TAG = "CameraKpiTag";

    /**
     * One start stamp per KPI, so starting the same KPI again replaces the earlier stamp.
     */
    private HashMap<KPI, Long> mCameraKpis;
    /**
     * Listener lists per KPI; a list that becomes empty is removed rather than kept.
     */
    private HashMap<KPI, ArrayList<CameraKpiListener>> mListener;

    public enum KPI {
        AWB_AE_CONVERGENCE,
        BLUR_CHECKIN,
        CAMERA_OPEN_TASK_RUNTIME,
        CAMERA_RECEIVER,
        CAPTURE_WAIT_ON_SAVE,
        GET_MEDIA_DATA,
        HAL_FOCUS_CALLBACK,
        HAL_GET_PARAMS,
        HAL_PICTURE_CALLBACK_JPEG,
        HAL_PICTURE_CALLBACK_POST_VIEW,
        HAL_PICTURE_CALLBACK_RAW,
        HAL_OPEN,
        HAL_RELEASE,
        HAL_SET_PARAMS,
        HAL_SHUTTER_CALLBACK,
        MR_PREPARE,
        MR_START,
        MR_STOP,
        MR_RELEASE,
        MULTI_SHOT_TO_SHOT,
        MULTI_SHOT_AVG,
        MULTI_SHOT_COUNT,
        ON_CREATE,
        ON_PAUSE,
        ON_RESUME,
        PANORAMA_SAVE,
        VIDEO_COMPLETION,
        SAVE_IMAGE_DB,
        SAVE_IMAGE_FILE,
        SET_PREVIEW_DISPLAY,
        SHOT_TO_SHOT_O,
        SHUTTER_LAG_O,
        START_PREVIEW,
        START_TO_HAL_OPEN,
        STARTUP_PREVIEW_FRAME_O,
        TAP_FOCUS_O,
        TAP_TO_TAKE_PICTURE,
        TOGGLE_CAMERA_O,
        TOGGLE_MODE_O,
        TOTAL_STARTUP_O,
        TOTAL_STARTUP_W_CAF_O,
        UI_START
    }

    public CameraKpi() {
        mCameraKpis = new HashMap<>();
        mListener = new HashMap<>();
    }

    public synchronized void setKpiListener(CameraKpiListener listener, List<KPI> kpiList) {
        if (kpiList == null || listener == null) {
            if (Util.DEBUG) Log.d(TAG, "listener not setup");
            return;
        }

        for(KPI kpi : kpiList) {
            ArrayList<CameraKpiListener> listenerList = mListener.get(kpi);
            if (listenerList == null) {
                listenerList = new ArrayList<>();
                mListener.put(kpi, listenerList);
            }
            // A listener already in the list is not added twice, so it gets each update once.
            if (!listenerList.contains(listener)) listenerList.add(listener);
        }
    }

    public synchronized void unsetKpiListener(CameraKpiListener listener, List<KPI> kpiList) {
        if (kpiList == null || listener == null) {
            return;
        }

        for(KPI kpi : kpiList) {
            ArrayList<CameraKpiListener> listenerList = mListener.get(kpi);

            if (listenerList == null) continue;

            if (listenerList.contains(listener)) {
                listenerList.remove(listener);
            }

            // Dropping empty lists lets commitKpiRecord take its early return for that KPI.
            if (listenerList.isEmpty()) {
                mListener.remove(kpi);
            }
        }
    }

    public void startKpiRecord(KPI kpi) {
        // A restart discards the old stamp: start at 1000, start again at 1500, end at 1800
        // reports 300 ms.
        mCameraKpis.put(kpi, SystemClock.elapsedRealtime());
    }

    /**
     * Ending a KPI that was never started, or was already ended or removed, does nothing; start at
     * 5000 and end at 5250 commits 250 ms.
     */
    public void endKpiRecord(KPI kpi) {
        Long start = mCameraKpis.get(kpi);
        if (start != null) {
            commitKpiRecord(kpi, SystemClock.elapsedRealtime() - start);
            mCameraKpis.remove(kpi);
        }
    }

    /**
     * Abandons a measurement without logging it or notifying anyone.
     */
    public void removeKpiRecord(KPI kpi) {
        mCameraKpis.remove(kpi);
    }

    public boolean contains(KPI kpi) {
        return mCameraKpis.containsKey(kpi);
    }

    private void printLog(KPI kpi, long time) {
        // Logging depends on the KPI flag, but listeners are notified either way.
        if (Util.KPI) {
            Log.i(TAG, kpi + " : " + time + " ms");
        }
    }

    /**
     * time is unboxed for logging and listeners, so it must not be null. Listeners run in
     * registration order while the lock is held; one that registers or unregisters for the same
     * KPI from inside onKpiUpdate changes the list mid-iteration and makes it throw.
     */
    public synchronized void commitKpiRecord(KPI kpi, Long time) {

        printLog(kpi, time);

        ArrayList<CameraKpiListener> listenerList = mListener.get(kpi);

        if (listenerList == null) {
            return;
        }

        for(CameraKpiListener listener : listenerList) {
            listener.onKpiUpdate(kpi, time);
        }
    }

    public interface CameraKpiListener {
        public void onKpiUpdate(KPI type, long time);
    }
}
