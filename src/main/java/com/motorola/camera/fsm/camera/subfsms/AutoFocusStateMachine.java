/*
 * Tracks camera2 autofocus per camera id and writes AF mode and trigger values into capture
 * request builders. Capture results flow through onCaptureCompleted, which drops repeats, stores
 * the latest AF state, mode and lens state per camera, and, for the current camera only, calls one
 * listener method chosen from the requested mode and the reported state. The mode setters record
 * the requested mode in mCurrentAfMode and write it to builders; setPassiveAutoFocus and
 * setManualFocus also cache it so restoreCacheFocusMode can return to it. Until
 * setActiveAutoFocus, setPassiveAutoFocus or setManualFocus runs, or setAutoFocusMode runs where
 * AF is supported, the lock, unlock, trigger and updateCaptureRequest calls throw
 * IllegalStateException.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class AutoFocusStateMachine extends SubStateMachine<AutoFocusStateMachine.AutoFocusStateListener> {
    private static final String TAG = AutoFocusStateMachine.class.getSimpleName();
    /**
     * Sentinel for "no value yet" in modes and states; camera2 AF mode and state constants are all
     * non-negative, so -1 cannot collide with a real report.
     */
    public static final int AF_UNINITIALIZED = -1;

    /**
     * One holder per camera id, created on that camera's first usable result and emptied by
     * resetState; being a TreeMap, toString lists cameras in id order.
     */
    private TreeMap<String, FocusHolder> mFocusMap = new TreeMap<String, FocusHolder>();
    /**
     * The requested mode, not the reported one: onCaptureCompleted branches on it, and
     * updateCurrentFocusMode and updateCaptureRequest copy it into builders.
     */
    private int mCurrentAfMode = AF_UNINITIALIZED;
    /**
     * Set only by setPassiveAutoFocus and setManualFocus, so a switch to AUTO through
     * setActiveAutoFocus or setAutoFocusMode leaves the previous continuous or manual mode here
     * for restoreCacheFocusMode.
     */
    private int mCacheAfMode = AF_UNINITIALIZED;
    /**
     * Written only on PASSIVE_FOCUSED and PASSIVE_UNFOCUSED reports and not cleared by resetState,
     * so it holds the last passive outcome across mode switches.
     */
    private boolean mIsPassiveFocusSuccessful;

    /**
     * Runs under the instance lock, so listeners are called while it is held. A result is ignored
     * unless it carries both AF state and AF mode, and again if it repeats the camera's last
     * report; otherwise the holder is updated, and only a result for the current camera reaches
     * the listeners.
     */
    @Override
    public synchronized void onCaptureCompleted(String cameraId, CaptureResult partialResult) {
        if(partialResult == null) {
            Log.w(TAG, "onCaptureCompleted - missing result, skipping AF update");
            return;
        }

        if (CaptureResult.CONTROL_AF_STATE == null) {
            Log.e(TAG, "onCaptureCompleted - missing android.control.afState key, skipping AF update");
            return;
        }

        if (CaptureResult.CONTROL_AF_MODE == null) {
            Log.e(TAG, "onCaptureCompleted - missing android.control.afMode key, skipping AF update");
            return;
        }

        Integer afState = partialResult.get(CaptureResult.CONTROL_AF_STATE);
        Integer reportedAfMode = partialResult.get(CaptureResult.CONTROL_AF_MODE);
        Integer reportedLensState =
                partialResult.get(CaptureResult.LENS_STATE);

        // Treating a missing lens state as stationary makes such a result count as manual focus
        // completed rather than started.
        if (reportedLensState == null) {
            reportedLensState = CaptureResult.LENS_STATE_STATIONARY;
        }

        if (afState == null) {
            Log.w(TAG, "onCaptureCompleted - missing android.control.afState !");
            return;
        }

        if (reportedAfMode == null) {
            Log.w(TAG, "onCaptureCompleted - missing android.control.afMode !");
            return;
        }

        FocusHolder holder = mFocusMap.get(cameraId);

        // A fresh holder starts with -1 for state and mode but STATIONARY for the lens, so in AF
        // mode OFF a first result with a stationary or missing lens state matches the manual-focus
        // check below and is skipped.
        if (holder == null) {
            holder = new FocusHolder();
            mFocusMap.put(cameraId, holder);
        }

        // Skip when AF state and mode are unchanged, or when in manual focus
        // and the lens state is unchanged.
        boolean unchangedAFState = (holder.mLastAfState == afState && reportedAfMode == holder.mLastAfMode);
        // Example: two consecutive PASSIVE_SCAN results in CONTINUOUS_PICTURE are reported once;
        // in mode OFF, a lens change from moving to stationary gets through even though the AF
        // state stays INACTIVE.
        boolean unchangedManualFocusState = (reportedAfMode == CaptureResult.CONTROL_AF_MODE_OFF &&
                holder.mLastLensState == reportedLensState);
        if(unchangedAFState || unchangedManualFocusState) {
            return;
        }

        // Any changed report clears this camera's waiting-unlock flag; the holder already exists
        // here, so the call takes effect.
        setWaitingUnlock(cameraId, false);

        // Stored before the current-camera check, so results from other cameras still update and
        // deduplicate their own holders even though they reach no listener.
        holder.mLastAfState = afState;
        holder.mLastAfMode = reportedAfMode;
        holder.mLastLensState = reportedLensState;

        if (Util.DEBUG) {
            Log.d(TAG, toString());
        }

        // Objects.equals keeps a null current camera id from throwing; it simply matches nothing
        // but a null cameraId.
        if (!Objects.equals(SettingsManager.getCurrentCameraId(), cameraId)) {
            return;
        }

        // The branch follows the requested mode, so AF_UNINITIALIZED also takes the autofocus
        // path. The boolean passed to success and fail is true for the locked states reached
        // through a trigger and false for the continuous-mode states; any AF state not listed
        // dispatches nothing.
        if (mCurrentAfMode != CaptureRequest.CONTROL_AF_MODE_OFF) {
            // Auto focus (or similar) is enabled.
            if (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                // This happens before the focus motor starts up.
                for (AutoFocusStateListener listener : getListeners()) {
                    listener.onAutoFocusInactive(partialResult);
                }
            } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                for (AutoFocusStateListener listener : getListeners()) {
                    listener.onAutoFocusSuccess(partialResult, true);
                }
            } else if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                for (AutoFocusStateListener listener : getListeners()) {
                    listener.onAutoFocusFail(partialResult, true);
                }
            } else if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                for (AutoFocusStateListener listener : getListeners()) {
                    listener.onAutoFocusScan(partialResult);
                }
            } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                mIsPassiveFocusSuccessful = true;
                for (AutoFocusStateListener listener : getListeners()) {
                    listener.onAutoFocusSuccess(partialResult, false);
                }
            } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
                mIsPassiveFocusSuccessful = false;
                for (AutoFocusStateListener listener : getListeners()) {
                    listener.onAutoFocusFail(partialResult, false);
                }
            } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                for (AutoFocusStateListener listener : getListeners()) {
                    listener.onAutoFocusScan(partialResult);
                }
            }
        } else if (reportedLensState == CaptureResult.LENS_STATE_STATIONARY) {
            for (AutoFocusStateListener listener : getListeners()) {
                listener.onManualFocusCompleted(partialResult);
            }
        } else {
            for (AutoFocusStateListener listener : getListeners()) {
                listener.onManualFocusStarted(partialResult);
            }
        }
    }

    /**
     * Forgets every camera's last report, so each camera's next result is dispatched, and clears
     * the cached mode; mCurrentAfMode and the passive-success flag are kept.
     */
    @Override
    public synchronized void resetState() {
        if (Util.VERBOSE) {
            Log.v(TAG, "resetState");
        }

        mFocusMap.clear();
        mCacheAfMode = AF_UNINITIALIZED;
    }

    /**
     * Re-applies the current mode to every streaming request, then puts IDLE on the preview
     * builder and START on the still builder, so the trigger is carried only by the still request.
     */
    public synchronized void lockAutoFocus(FsmContext context,
            CaptureRequest.Builder previewBuilder,
            CaptureRequest.Builder stillBuilder) {
        if (Util.VERBOSE) {
            Log.v(TAG, "lockAutoFocus");
        }

        // Checked before any builder is touched, so a failed call leaves both builders unchanged.
        if (mCurrentAfMode == AF_UNINITIALIZED) {
            throw new IllegalStateException("AF mode was not enabled");
        }

        updateCurrentFocusMode(context);

        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        stillBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START);
    }

    /**
     * Same order as lockAutoFocus, but the still builder carries CANCEL to release a held focus
     * lock.
     */
    public synchronized void unlockAutoFocus(FsmContext context,
            CaptureRequest.Builder previewBuilder,
            CaptureRequest.Builder stillBuilder) {
        if (Util.VERBOSE) {
            Log.v(TAG, "unlockAutoFocus");
        }

        if (mCurrentAfMode == AF_UNINITIALIZED) {
            throw new IllegalStateException("AF mode was not enabled");
        }

        updateCurrentFocusMode(context);

        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        stillBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
    }

    /**
     * Writes only the triggers, without re-applying the mode: START when lock is true, CANCEL when
     * it is false, and IDLE on the preview builder either way.
     */
    public synchronized void triggerAutoFocus(CaptureRequest.Builder previewBuilder,
        CaptureRequest.Builder stillBuilder, boolean lock) {
        if (Util.VERBOSE) {
            Log.v(TAG, "triggerAutoFocus, start: " + lock);
        }

        if (mCurrentAfMode == AF_UNINITIALIZED) {
            throw new IllegalStateException("AF mode was not enabled");
        }

        // change trigger to idle
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
            CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        if (lock) {
            // lock triggered
            stillBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);
        } else {
            // unlock triggered
            stillBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        }
    }

    /**
     * Switches to AUTO on both builders and starts a lock at once; streaming requests and the
     * cached mode are left alone, so restoreCacheFocusMode can still bring back the earlier mode.
     */
    public synchronized void setActiveAutoFocus(CaptureRequest.Builder previewBuilder,
            CaptureRequest.Builder stillBuilder) {
        if (Util.VERBOSE) {
            Log.v(TAG, "setActiveAutoFocus");
        }

        mCurrentAfMode = CaptureRequest.CONTROL_AF_MODE_AUTO;

        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, mCurrentAfMode);
        stillBuilder.set(CaptureRequest.CONTROL_AF_MODE, mCurrentAfMode);

        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        // Force a lock as soon as we switch to auto focus.
        stillBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START);
    }

    /**
     * CONTINUOUS_PICTURE when a picture is intended, CONTINUOUS_VIDEO otherwise; only the still
     * builder is written, and the choice is cached for restoreCacheFocusMode.
     */
    public synchronized void setPassiveAutoFocus(boolean intendPictureTaking,
            CaptureRequest.Builder stillBuilder) {
        if (Util.VERBOSE) {
            Log.v(TAG, "setPassiveAutoFocus - picture " + intendPictureTaking);
        }

        if (intendPictureTaking) {
            mCurrentAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        } else {
            mCurrentAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        }
        mCacheAfMode = mCurrentAfMode;

        stillBuilder.set(CaptureRequest.CONTROL_AF_MODE, mCurrentAfMode);
    }

    /**
     * Turns autofocus off and clamps the requested distance into the range from 0 to the lens's
     * minimum focus distance characteristic. Example: with a characteristic of 10, an input of 12
     * becomes 10 and an input of -1 becomes 0.
     */
    public synchronized void setManualFocus(float distanceMeters,
            CaptureRequest.Builder stillBuilder) {
        mCurrentAfMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        mCacheAfMode = mCurrentAfMode;

        float minFocusDistance =
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        distanceMeters = Math.min(distanceMeters, minFocusDistance);
        distanceMeters = Math.max(0, distanceMeters);

        stillBuilder.set(CaptureRequest.CONTROL_AF_MODE, mCurrentAfMode);
        stillBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distanceMeters);
    }

    /**
     * Sets the trigger key to null on the given builder; no field is read or written, so no lock
     * is taken.
     */
    public void clearAfTrigger(CaptureRequest.Builder stillBuilder) {
        stillBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
    }

    /**
     * Does nothing, not even a change to mCurrentAfMode, when autofocus is unsupported; otherwise
     * writes AUTO to every streaming request without touching the cached mode.
     */
    public synchronized void setAutoFocusMode(FsmContext context) {
        if (!SettingsHelper.isAutoFocusSupported()) {
            return;
        }

        mCurrentAfMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        for (RequestWrapper rw : context.getModeSetup().getStreamingRequests()) {
            rw.mBuilder.set(CaptureRequest.CONTROL_AF_MODE, mCurrentAfMode);
            // Under that 3A-library check, the trigger is also reset to IDLE in the same pass.
            if (SettingsHelper.isSamsung3ALib()) {
                // With the Samsung 3A lib, the AF trigger is also reset to idle.
                rw.mBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
        }
    }

    /**
     * Example: after setPassiveAutoFocus(true) and then setAutoFocusMode, this call puts
     * CONTINUOUS_PICTURE back; with nothing cached, the current mode is simply applied again.
     */
    public synchronized void restoreCacheFocusMode(FsmContext context) {
        if (mCacheAfMode != AF_UNINITIALIZED) {
            mCurrentAfMode = mCacheAfMode;
        }
        updateCurrentFocusMode(context);

        if (SettingsHelper.isSamsung3ALib()) {
            for (RequestWrapper rw : context.getModeSetup().getStreamingRequests()) {
                // the focus mode is restored first, then the AF trigger is reset to idle
                rw.mBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
        }
    }

    /**
     * Skipped entirely when the helper reports the current mode as unsupported, leaving every
     * streaming request as it was.
     */
    public synchronized void updateCurrentFocusMode(FsmContext context) {
        if (!SettingsHelper.isFocusModeSupported(mCurrentAfMode)) {
            return;
        }
        for (RequestWrapper rw : context.getModeSetup().getStreamingRequests()) {
            rw.mBuilder.set(CaptureRequest.CONTROL_AF_MODE, mCurrentAfMode);
        }
    }

    /**
     * The null builder is rejected before the mode check, so it raises IllegalArgumentException
     * even before any mode is set.
     */
    public synchronized void updateCaptureRequest(CaptureRequest.Builder repeatingBuilder) {
        if (repeatingBuilder == null) {
            throw new IllegalArgumentException("repeatingBuilder shouldn't be null");
        }
        if (mCurrentAfMode == AF_UNINITIALIZED) {
            throw new IllegalStateException("AF mode was not enabled");
        }

        repeatingBuilder.set(CaptureRequest.CONTROL_AF_MODE, mCurrentAfMode);
    }

    /**
     * Example output: " currentAfMode:CONTROL_AF_MODE_AUTO cid:0 FocusHolder{lastAfMode:...
     * lastAfState:...}", with consecutive cameras appended with no separator between them.
     */
    @Override
    public java.lang.String toString() {
        StringBuilder sb = new StringBuilder(128);

        for (Map.Entry<String, FocusHolder> e : mFocusMap.entrySet()) {
            sb.append("cid:").append(e.getKey()).append(" ").append(e.getValue().toString());
        }

        return " currentAfMode:" + getAfModeAsString(mCurrentAfMode) + sb.toString();
    }

    /**
     * The last reported AF state, AF mode and lens state for one camera, plus its waiting-unlock
     * flag, which toString leaves out.
     */
    private static class FocusHolder {
        private int mLastAfState = AF_UNINITIALIZED;
        private int mLastAfMode = AF_UNINITIALIZED;
        private int mLastLensState = CaptureResult.LENS_STATE_STATIONARY;
        private boolean mWaitingUnlock = false;

        @Override
        public java.lang.String toString() {
            return "FocusHolder{" +
                    "lastAfMode:" + getAfModeAsString(mLastAfMode) +
                    " lastAfState:" + getAfStateAsString(mLastAfState) +
                    "}";
        }
    }

    /**
     * Returns AF_UNINITIALIZED for a camera with no stored result since the last reset.
     */
    public synchronized int getAfState(String cameraId) {
        FocusHolder holder = mFocusMap.get(cameraId);

        return holder != null ? holder.mLastAfState : AF_UNINITIALIZED;
    }

    /**
     * A no-op for a camera that has no holder yet, so the flag cannot be set before that camera's
     * first stored result; getWaitingUnlock then returns false.
     */
    public synchronized void setWaitingUnlock(String cameraId, boolean waitingUnlock) {
        FocusHolder holder = mFocusMap.get(cameraId);

        if (holder != null) {
            holder.mWaitingUnlock = waitingUnlock;
        }
    }

    /**
     * True only for the two continuous modes, judged from the requested mode rather than from any
     * reported one.
     */
    public synchronized boolean isPassiveFocus() {
        return (CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE == mCurrentAfMode ||
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO == mCurrentAfMode);
    }

    /**
     * Combining both conditions means a success recorded earlier counts only while a continuous
     * mode is again requested.
     */
    public synchronized boolean isPassiveFocusEnabledAndSuccessful() {
        return isPassiveFocus() && mIsPassiveFocusSuccessful;
    }

    public synchronized boolean getWaitingUnlock(String cameraId) {
        FocusHolder holder = mFocusMap.get(cameraId);
        return holder != null ? holder.mWaitingUnlock : false;
    }

    /**
     * Names for logging; any other value, including AF_UNINITIALIZED, prints as UNKNOWN(-1) and so
     * on.
     */
    private static String getAfModeAsString(int mode) {
        switch (mode) {
            case CaptureRequest.CONTROL_AF_MODE_OFF:
                return "CONTROL_AF_MODE_OFF";

            case CaptureRequest.CONTROL_AF_MODE_AUTO:
                return "CONTROL_AF_MODE_AUTO";

            case CaptureRequest.CONTROL_AF_MODE_MACRO:
                return "CONTROL_AF_MODE_MACRO";

            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                return "CONTROL_AF_MODE_CONTINUOUS_VIDEO";

            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                return "CONTROL_AF_MODE_CONTINUOUS_PICTURE";

            case CaptureRequest.CONTROL_AF_MODE_EDOF:
                return "CONTROL_AF_MODE_EDOF";

            default:
                return "UNKNOWN(" + mode + ")";
        }
    }

    private static String getAfStateAsString(int state) {
        switch (state) {
            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                return "CONTROL_AF_STATE_INACTIVE";

            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                return "CONTROL_AF_STATE_PASSIVE_SCAN";

            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                return "CONTROL_AF_STATE_PASSIVE_FOCUSED";

            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                return "CONTROL_AF_STATE_ACTIVE_SCAN";

            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                return "CONTROL_AF_STATE_FOCUSED_LOCKED";

            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                return "CONTROL_AF_STATE_NOT_FOCUSED_LOCKED";

            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                return "CONTROL_AF_STATE_PASSIVE_UNFOCUSED";

            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    public enum Lib3A {
        MOTO,
        QCOM_MTK,
        SAMSUNG,
    }

    /**
     * Called from onCaptureCompleted while the instance lock is held; a listener on that thread
     * may call back into this object because Java monitors are reentrant.
     */
    public interface AutoFocusStateListener {
        public void onAutoFocusSuccess(CaptureResult partialResult, boolean autoFocus);

        public void onAutoFocusFail(CaptureResult partialResult, boolean autoFocus);

        public void onAutoFocusInactive(CaptureResult partialResult);

        public void onAutoFocusScan(CaptureResult partialResult);

        public void onManualFocusStarted(CaptureResult partialResult);

        public void onManualFocusCompleted(CaptureResult partialResult);
    }

    /**
     * Reduces the callbacks to one moving flag: true on any scan, false on success or failure
     * whether locked or continuous; inactive and manual-focus callbacks are ignored.
     */
    public static abstract class AutoFocusMovingCallback implements AutoFocusStateListener {
        @Override
        public void onAutoFocusSuccess(CaptureResult partialResult, boolean autoFocus) {
            onAutoFocusMoving(false);
        }

        @Override
        public void onAutoFocusFail(CaptureResult partialResult, boolean autoFocus) {
            onAutoFocusMoving(false);
        }

        @Override
        public void onAutoFocusInactive(CaptureResult partialResult) {
        }

        @Override
        public void onAutoFocusScan(CaptureResult partialResult) {
            onAutoFocusMoving(true);
        }

        @Override
        public void onManualFocusStarted(CaptureResult partialResult) {
        }

        @Override
        public void onManualFocusCompleted(CaptureResult partialResult) {
        }

        public abstract void onAutoFocusMoving(boolean start);
    }
}
