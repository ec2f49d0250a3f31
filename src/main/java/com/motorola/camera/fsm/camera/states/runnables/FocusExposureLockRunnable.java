/*
 * Locks or unlocks auto-focus and auto-exposure on the current camera and, on dual-camera devices,
 * on the secondary one, then reports the outcome with a LOCK_COMPLETE trigger. run turns the lock
 * type and the ROI-lock setting into three goals: focus lock, AE precapture trigger and exposure
 * lock. setupMaster and setupSlave then apply these goals to the request builders and record each
 * camera's progress as flags in a LockHolder, keyed by camera id. A one-shot capture is sent per
 * camera. Its partial and total results, AF listener callbacks and a delayed timeout all run on
 * the FSM handler, update the flags and call checkLockComplete, which sends the trigger once every
 * holder is done.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureRequestAdapter;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.Flags;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Runs as a repeating-request step of the camera FSM. Each run rebuilds the lock map, so one
 * instance can be reused for several lock or unlock passes.
 */
public class FocusExposureLockRunnable extends SetRepeatingRequestRunnable {
    private static final String TAG = FocusExposureLockRunnable.class.getSimpleName();
    /**
     * Sentinel for "no state seen yet" in the last AF/AE state and frame-number fields. isAfLocked
     * also treats it as already locked.
     */
    private static final int UNINITIALIZED = -1;

    /**
     * Number of total capture results counted in panorama mode, after the AF state is flagged
     * uncertain, before completion is forced.
     */
    private static final int FOCUS_TIMEOUT_COUNT = 50; // num of frame
    /**
     * Delay in milliseconds before FocusTimeoutRunnable marks focus as timed out.
     */
    private static final int FOCUS_TIMEOUT_DUR = 3000;

    /**
     * Selects how run derives the focus-lock, precapture-trigger and exposure-lock goals from the
     * lock/unlock request and the ROI-lock setting.
     */
    public enum LockType {
        CAPTURE,
        MS_CAPTURE,
        ROI_DRAG,       // Lock focus when in ROI drag
        TTF_TRIGGER,    // Lock focus when trigger ttf
        ROI_LOCK,       // Lock focus and exposure when in ROI lock
        CINEMAGRAPH,    // Lock focus and exposure on cinemagraph mode
        PANORAMA        // Lock focus and exposure on panorama mode
    }

    /**
     * Per-camera progress markers. FOCUS_LOCK, FOCUS_UNLOCK, EXPOSURE_LOCK, EXPOSURE_UNLOCK and
     * EXPOSURE_PRETRIG_CHECK record what was requested, while the LOCKED, UNLOCKED, READY and
     * NOT_REQUIRED values record outcomes that checkLockComplete accepts as done.
     */
    private enum Flag {
        FOCUS_UNLOCK,
        FOCUS_LOCK,
        FOCUS_SUCCESS,
        FOCUS_FAILED,
        FOCUS_LOCKED,
        FOCUS_UNLOCKED,
        FOCUS_TIMEOUT,
        FOCUS_NOT_REQUIRED,
        EXPOSURE_PRETRIG_CHECK,
        EXPOSURE_PRECAPTURE,
        EXPOSURE_READY,
        EXPOSURE_PRETRIG_NOT_REQUIRED,
        EXPOSURE_TIME_SENSITIVITY_REQUIRED,
        EXPOSURE_UNLOCK,
        EXPOSURE_LOCK,
        EXPOSURE_LOCKED,
        EXPOSURE_UNLOCKED,
        EXPOSURE_LOCK_NOT_REQUIRED,
        STREAM_MONO_CAPTURE,
        EXPOSURE_LOCK_AFTER_EXPOSURE_READY,
    }

    /**
     * True once LOCK_COMPLETE has been sent for this run. Result handlers check it to drop late
     * callbacks.
     */
    private boolean mIsComplete;

    /**
     * Goals computed at the start of run and read later by the setup methods and
     * checkLockComplete. checkSceneModeExposureLock may switch mExposureLock to true mid-run.
     */
    private boolean mFocusLock;
    private boolean mExposureLock;
    private boolean mPreTrigger;

    protected final LockType mLockType;
    protected final boolean mLock;

    /**
     * Progress for one camera. A fresh holder, with its own timeout runnable, is created on every
     * run.
     */
    private static class LockHolder {
        private Flags<Flag> mFlags = new Flags<>(Flag.class);
        /**
         * Last AF and AE states handled, used to react only to changes. The AE frame number also
         * rejects results older than one already processed.
         */
        private int mLastAfState = UNINITIALIZED;
        private int mLastAeState = UNINITIALIZED;
        private long mLastAeFrameNum = UNINITIALIZED;
        /**
         * Set by the one-shot capture callbacks. Until the one-shot has reported, the partial and
         * total result handlers ignore results for this camera.
         */
        private boolean mOneShotPartialReceived = false;
        private boolean mOneShotReceived = false;
        private FocusTimeoutRunnable mTimeoutRunnable;
        private AutoFocusStateMachine.AutoFocusStateListener mAfStateListener;
        /**
         * Holds the elapsed-realtime start of the focus request until handleFocusState replaces it
         * with the elapsed duration reported in FOCUS_TIME.
         */
        private long mFocusLockTime;
        private float mFocalLength;
        private boolean mIsComplete = false;
    }

    /**
     * Keyed by camera id, with at most the current camera and the secondary camera. Completion
     * requires every remaining holder to be complete. An empty map means nothing is pending.
     */
    private LinkedHashMap<String, LockHolder> mLockMap = new LinkedHashMap<>(2);
    /**
     * Panorama-only watchdog: counts total results while mFocusStatusUncertain is set. Both are
     * reset when the run completes.
     */
    private int mFrameCnt;
    private boolean mFocusStatusUncertain;

    public FocusExposureLockRunnable(LockType type, boolean lock) {
        mLockType = type;
        mLock = lock;
    }

    @Override
    public void run(StateKey key, FsmContext fsmContext, Object trigger) {
        // Reset per run so results and state from a previous pass cannot satisfy this one.
        mIsComplete = false;
        mLockMap.clear();

        boolean roiLock = SettingsManager.get(SettingsManager.ROI_LOCK).getValue();
        if(Util.DEBUG) {
            Log.d(TAG, "run lockType:" + mLockType + " lock:" + mLock + " roiLock:" + roiLock);
        }
        switch (mLockType) {
            case CAPTURE:
                // For CAPTURE with lock=true and ROI lock off: if isPreTriggerNeeded is true, the
                // goals are focus lock plus precapture, and exposure lock is false (it may later
                // be applied as a deferred lock). If AE is already converged and there is no flash
                // scene, the goals are focus plus exposure lock. With ROI lock on, focus and
                // exposure stay locked and precapture is skipped.
                mFocusLock = mLock || roiLock;
                mPreTrigger = mLock && !roiLock && isPreTriggerNeeded(fsmContext);
                mExposureLock = (!mPreTrigger && mLock) || roiLock;
                break;
            case MS_CAPTURE:
                mFocusLock = mLock || roiLock;
                // Unlike CAPTURE, a precapture trigger is always requested when locking without
                // ROI lock, regardless of the AE state.
                mPreTrigger = mLock && !roiLock;
                mExposureLock = mLock || roiLock;
                break;
            case ROI_DRAG:
                // ROI drag and touch-to-focus only move focus. Exposure is neither pre-triggered
                // nor locked.
                mFocusLock = mLock;
                mPreTrigger = false;
                mExposureLock = false;
                break;
            case TTF_TRIGGER:
                mFocusLock = mLock;
                mPreTrigger = false;
                mExposureLock = false;
                break;
            case ROI_LOCK:
                mFocusLock = mLock;
                mPreTrigger = false;
                mExposureLock = mLock;
                break;
            case CINEMAGRAPH:
                mFocusLock = mLock || roiLock;
                mPreTrigger = mLock && !roiLock;
                mExposureLock = mLock || roiLock;
                break;
            case PANORAMA:
                mFocusLock = mLock;
                mPreTrigger = false;
                mExposureLock = mLock;
                break;
            default:
                sendLockComplete(fsmContext, null);
                break;
        }

        // With manual AE (AE mode OFF) in the pro modes on this hardware, a precapture trigger
        // needs AE running. AE is switched to ON_AUTO_FLASH on both the preview and one-shot
        // builders, and the single-shot bundle records the change so that an unlock pass can
        // switch it back.
        if (Util.isHardwareMtk() && SettingsHelper.isProFamilyMode()) {
            if (mPreTrigger) {
                CaptureRequest.Builder previewBuilder = fsmContext.getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST);
                CaptureRequest.Builder aeBuilder = fsmContext.getModeSetup().getBuilder(RequestBuilders.ONESHOT_PREVIEW_REQUEST);
                if (previewBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_OFF) {
                    previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    aeBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT).putBoolean("ae_mode_manual_changed", true);
                }
                if (Util.DEBUG) {
                    Log.d(TAG, "preTrigger manual change ae_mode to AE_MODE_ON_AUTO_FLASH");
                }
            }
            // On unlock, restores AE mode OFF if an earlier precapture pass had switched it on.
            if (!mLock && fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT).getBoolean("ae_mode_manual_changed", false)) {
                CaptureRequest.Builder previewBuilder = fsmContext.getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST);
                CaptureRequest.Builder aeBuilder = fsmContext.getModeSetup().getBuilder(RequestBuilders.ONESHOT_PREVIEW_REQUEST);
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                aeBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                if (Util.DEBUG) {
                    Log.d(TAG, "unLock manual change ae_mode to AE_MODE_OFF");
                }
            }
        }

        // setupMaster returns whether the current camera has work pending. setupSlave returns
        // whether the secondary camera needs a one-shot capture, which includes the stream-only
        // mono case.
        final boolean needsProcess = setupMaster(fsmContext);
        boolean mono = setupSlave(fsmContext);
        // super.run is called first, so the repeating requests carry the updated builders before
        // the one-shot captures are sent. checkLockComplete is also called right away, because
        // some outcomes (such as a synchronous exposure lock) are already flagged before any
        // result arrives.
        if (!mLockMap.isEmpty() && (needsProcess || mono)) {
            super.run(key, fsmContext, trigger);
            if (needsProcess) {
                sendCapture(fsmContext, true);
            }
            if (mono) {
                sendCapture(fsmContext, false);
            }
            if (needsProcess) {
                // Clears the AF trigger from the capture builder after its one-shot request was
                // built and sent, so later requests from that builder do not repeat it.
                getAutoFocus(fsmContext).clearAfTrigger(getBuilder(fsmContext, true, true));
                String masterId = getCameraId(true);
                checkLockComplete(masterId, mLockMap.get(masterId));
            }
            if (mono) {
                getAutoFocus(fsmContext).clearAfTrigger(getBuilder(fsmContext, false, true));
                String slaveId = getCameraId(false);
                checkLockComplete(slaveId, mLockMap.get(slaveId));
            }
        } else {
            // Stop AF/AE repeating
            if (SettingsHelper.isDualCamera()
                    && !SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE_SHOW_SLAVE).getValue()
                    && (!SettingsManager.get(SettingsManager.DUAL_RT_DEPTH).getValue() || !SettingsHelper.isDualDepthMode())
                    && !(mLock && mLockType == LockType.CAPTURE)) {
                // Applies the same repeating-stop condition that checkLockComplete uses on
                // completion, except for its mono-only check. Here it runs because nothing is left
                // to wait for.
                stopRepeating(fsmContext, false);
            }
            super.run(key, fsmContext, trigger);
            // No camera has pending work, so completion is sent straight away with no focus
            // bundle.
            sendLockComplete(getFsmContext(), null);
            mIsComplete = true;
        }
    }

    /**
     * Called from AF listener callbacks. The AF state and focal length are read from the result
     * now, and the flag update is posted to the FSM handler, where checkFocus also runs. Acting
     * only when the state differs from mLastAfState keeps the listener and the result path from
     * handling the same transition twice. This is the only path that updates mFocalLength after
     * setup.
     */
    private void processAutoFocusChanges(String cameraId, CaptureResult result, boolean locked, boolean success) {
        LockHolder lockHolder = mLockMap.get(cameraId);
        if (mIsComplete || lockHolder == null) {
            return;
        }
        final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        final Float focalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);

        getFsmContext().getHandler().post(() -> {
            boolean checkLockCompleteNeeded = false;
            if (lockHolder.mLastAfState != afState) {
                handleFocusState(lockHolder, locked, success);
                lockHolder.mLastAfState = afState;
                lockHolder.mFocalLength = focalLength;
                checkLockCompleteNeeded = true;
            }

            if (checkLockCompleteNeeded) {
                checkLockComplete(cameraId, lockHolder);
            }
        });
    }

    @Override
    protected void processForPartialChanges(String cameraId, CaptureResult result) {
        super.processForPartialChanges(cameraId, result);
        LockHolder lockHolder = mLockMap.get(cameraId);
        if (mIsComplete || lockHolder == null || !lockHolder.mOneShotPartialReceived) {
            return;
        }

        getFsmContext().getHandler().post(() -> {
            if (CameraService.getCameraStateManager().getCameraSession(cameraId) == CameraStateManager.Status.CLOSE) {
                return;
            }
            boolean checkLockCompleteNeeded = false;
            checkLockCompleteNeeded |= checkFocus(lockHolder, result);
            // The flag true makes checkExposure skip partial results when HDR needs full exposure
            // data, and when AE state is missing.
            checkLockCompleteNeeded |= checkExposure(lockHolder, result, true);
            if (checkLockCompleteNeeded) {
                checkLockComplete(cameraId, lockHolder);
            }
        });
    }

    @Override
    protected void processForChanges(String cameraId, TotalCaptureResult result) {
        super.processForChanges(cameraId, result);

        LockHolder lockHolder = mLockMap.get(cameraId);
        if (!mIsComplete && lockHolder != null && lockHolder.mOneShotReceived) {
            getFsmContext().getHandler().post(() -> {
                if (CameraService.getCameraStateManager().getCameraSession(cameraId) == CameraStateManager.Status.CLOSE) {
                    return;
                }
                boolean checkLockCompleteNeeded = false;
                checkLockCompleteNeeded |= checkFocus(lockHolder, result);
                checkLockCompleteNeeded |= checkExposure(lockHolder, result, false);
                if (checkLockCompleteNeeded) {
                    checkLockComplete(cameraId, lockHolder);
                }
            });
        }

        // After checkLockComplete flags uncertainty (focus lock requested but AF reports
        // unlocked), completion is forced on the 50th counted result. No focus bundle is sent,
        // pending timeouts and AF listeners are removed, and the map is emptied so that later
        // callbacks stop.
        if(mLockType == LockType.PANORAMA && mFocusStatusUncertain) {
            mFrameCnt++;
            if(mFrameCnt >= FOCUS_TIMEOUT_COUNT) {
                Log.w(TAG, "Lock focus time out");
                sendLockComplete(getFsmContext(), null);
                for (LockHolder lh : mLockMap.values()) {
                    getFsmContext().getHandler().removeCallbacks(lh.mTimeoutRunnable);
                    if (lh.mAfStateListener != null) {
                        getAutoFocus(getFsmContext()).removeStateListener(lh.mAfStateListener);
                        lh.mAfStateListener = null;
                    }
                }
                mLockMap.clear();
                mIsComplete = true;
                mFocusStatusUncertain = false;
                mFrameCnt = 0;
            }
        }

    }

    @Override
    protected boolean shouldStreamSlaveInLpm() {
        return super.shouldStreamSlaveInLpm()
                || mLockMap.containsKey(getCameraId(false));
    }

    @Override
    protected void sendComplete(FsmContext fsmContext, Object trigger) {
        if (mLockMap.isEmpty()) {
            mRefCnt--;
            if (mRefCnt <= 0 && !mIsComplete) {
                sendLockComplete(fsmContext, null);
            }
            return;
        }
        LockHolder slaveHolder = mLockMap.get(getCameraId(false));
        if (slaveHolder == null) {
            return;
        }
        // This holder has no focus or exposure work and waits only for its stream request, so
        // completion of that request counts as done.
        if (slaveHolder.mFlags.contains(Flag.STREAM_MONO_CAPTURE)
                && slaveHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED)
                && slaveHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED)
                && slaveHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)) {
            if (Util.DEBUG) {
                Log.d(TAG, "sendComplete for STREAM_MONO_CAPTURE");
            }
            slaveHolder.mIsComplete = true;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Creates the current camera's holder and applies focus, precapture and exposure setup in that
     * order. The order matters because the exposure decision depends on mPreTrigger and the scene
     * mode. If all three report NOT_REQUIRED, the holder is removed and false is returned.
     */
    private boolean setupMaster(FsmContext fsmContext) {
        String cameraId = getCameraId(true);
        LockHolder masterHolder = new LockHolder();
        masterHolder.mTimeoutRunnable = new FocusTimeoutRunnable(cameraId);
        mLockMap.put(cameraId, masterHolder);

        // setup focus lock
        setupFocusLock(fsmContext, masterHolder, true);
        // setup exposure pre trigger
        setupPreTrigger(fsmContext, masterHolder, true);
        // setup exposure lock
        Mcf.SceneMode sceneMode = getSceneMode(fsmContext);
        // For a CAPTURE lock with precapture in low-light, fusion, fusion-low-light or
        // depth-render scenes, the exposure lock is not applied now. checkSceneModeExposureLock
        // applies it once AE reports ready.
        if (mPreTrigger && mLock && LockType.CAPTURE == mLockType &&
                (Mcf.SceneMode.LOW_LIGHT == sceneMode ||
                       Mcf.SceneMode.FUSION == sceneMode ||
                       Mcf.SceneMode.FUSION_LOW_LIGHT == sceneMode ||
                       Mcf.SceneMode.DEPTH_RENDER == sceneMode)
                ) {
            masterHolder.mFlags.add(Flag.EXPOSURE_LOCK_AFTER_EXPOSURE_READY);
        } else  {
            setupExposureLock(fsmContext, masterHolder, true);
        }
        // setup master camera to full frame mode
        setupFullFrame(fsmContext, true, cameraId);
        if (Util.DEBUG) {
            Log.d(getTag(), String.format(Locale.US, "cid:%s run flags:%s",
                    cameraId,
                    masterHolder.mFlags));
        }
        final boolean removed = masterHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED)
                && masterHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED)
                && masterHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED);
        if (removed) {
            mLockMap.remove(cameraId);
        }

        return !removed;
    }

    /**
     * Prepares the secondary camera on dual-camera devices. The return value says whether a
     * one-shot capture must be sent to it. The result is false when the holder ends up removed.
     */
    private boolean setupSlave(FsmContext fsmContext) {
        if (!SettingsHelper.isDualCamera()) {
            return false;
        }
        final String cameraId = getCameraId(false);
        LockHolder slaveHolder = new LockHolder();
        slaveHolder.mTimeoutRunnable = new FocusTimeoutRunnable(cameraId);
        mLockMap.put(cameraId, slaveHolder);
        boolean mono = false;

        Mcf.SceneMode sceneMode = getSceneMode(fsmContext);
        // CAPTURE in HDR, NORMAL or FLASH scenes and every MS_CAPTURE run leave the secondary
        // camera untouched.
        if ((LockType.CAPTURE == mLockType &&
                (Mcf.SceneMode.HDR == sceneMode
                        || Mcf.SceneMode.NORMAL == sceneMode
                        || Mcf.SceneMode.FLASH == sceneMode))
                ||
                (LockType.MS_CAPTURE == mLockType)
                ) {

            // Do not apply focus lock on slave camera for these capture scenes or MS_CAPTURE
            mLockMap.remove(cameraId);
            return false;
        }

        // setup focus lock
        mono = setupFocusLock(fsmContext, slaveHolder, false);
        // setup exposure pre trigger
        mono |= setupPreTrigger(fsmContext, slaveHolder, false);
        // Any run with a precapture goal sends a secondary one-shot, even when its own trigger
        // setup reported it as not required.
        mono |= this.mPreTrigger;
        // setup exposure lock
        if(this.mPreTrigger && mLock && LockType.CAPTURE == mLockType &&
                (Mcf.SceneMode.LOW_LIGHT == sceneMode ||
                        Mcf.SceneMode.FUSION == sceneMode ||
                        Mcf.SceneMode.FUSION_LOW_LIGHT == sceneMode ||
                        Mcf.SceneMode.DEPTH_RENDER == sceneMode)
                ) {
            slaveHolder.mFlags.add(Flag.EXPOSURE_LOCK_AFTER_EXPOSURE_READY);
        } else  {
            mono |= setupExposureLock(fsmContext, slaveHolder, false);
        }
        // setup slave camera access to full frame mode
        setupFullFrame(fsmContext, false, cameraId);
        // A CAPTURE lock always keeps the secondary holder for streaming, so the holder survives
        // the removal check below even with nothing to lock.
        if (mLock && LockType.CAPTURE == mLockType) {
            slaveHolder.mFlags.add(Flag.STREAM_MONO_CAPTURE);
            mono = true;
        }
        if (Util.DEBUG) {
            Log.d(getTag(), String.format(Locale.US, "cid:%s run flags:%s",
                    cameraId, slaveHolder.mFlags));
        }
        if (slaveHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED)
                && slaveHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED)
                && slaveHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)
                && !slaveHolder.mFlags.contains(Flag.STREAM_MONO_CAPTURE)
                ) {
            mLockMap.remove(cameraId);
            mono = false;
        }
        return mono;
    }

    /**
     * Reports locked for FOCUSED_LOCKED, NOT_FOCUSED_LOCKED, or no known AF state. An earlier
     * unlock that is still awaited, as recorded by setWaitingUnlock, overrides this to false.
     */
    private boolean isAfLocked(FsmContext fsmContext, boolean isMaster) {
        int afState = getAfState(fsmContext, isMaster);
        return (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                || afState == UNINITIALIZED)
                && !getAutoFocus(fsmContext).getWaitingUnlock(getCameraId(isMaster));
    }

    /**
     * Passive-focused counts as good enough to skip locking only for CAPTURE, and only when
     * SettingsHelper.isMcfPassiveFocusedGranted allows it.
     */
    private boolean isAfPassiveFocusedGranted(FsmContext fsmContext, boolean isMaster) {
        int afState = getAfState(fsmContext, isMaster);
        boolean isFocusFinished = SettingsHelper.isMcfPassiveFocusedGranted();
        return (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                && isFocusFinished && mLockType == LockType.CAPTURE;
    }

    /**
     * Acts only when the desired lock state differs from the current one (a granted
     * passive-focused state counts as locked) and AF is passive, or always for TTF_TRIGGER.
     * Example: lock requested with AF in PASSIVE_SCAN gives isAfLocked=false and granted=false,
     * which differs from true, so AF is locked and FOCUS_LOCK is flagged. With AF already
     * FOCUSED_LOCKED, both are true and no request is made. Returns whether focus results must be
     * awaited.
     */
    private boolean setupFocusLock(final FsmContext context, final LockHolder holder, boolean isMaster) {
        boolean focusNeeded = false;
        final CaptureRequest.Builder previewBuilder = getBuilder(context, isMaster, false);
        final CaptureRequest.Builder captureBuilder = getBuilder(context, isMaster, true);
        final AutoFocusStateMachine autoFocus = getAutoFocus(context);
        final String cameraId = isMaster ? SettingsManager.getCurrentCameraId() : SettingsManager.getBackSlaveCamera();
        // If the AF lock is already locked, don't need to lock again
        boolean isAfLocked = isAfLocked(context, isMaster);
        // if need passive focus done, don't need to lock again
        boolean isAfPassiveFocusedGranted = isAfLocked ||
                isAfPassiveFocusedGranted(context, isMaster);

        if (Util.DEBUG) {
            Log.d(TAG, "isAfLocked=" + isAfLocked + " needToLock="+mFocusLock + " bypassAfLock="+isAfPassiveFocusedGranted);
        }

        boolean triggerFocus = mLockType == LockType.TTF_TRIGGER;

        if ((mFocusLock != isAfPassiveFocusedGranted && autoFocus.isPassiveFocus()) || triggerFocus) {
            // Cameras without AF support, and pro modes with manual focus enabled, fall through to
            // the not-required path.
            if (SettingsHelper.isAutoFocusSupported(cameraId)
                    && (!SettingsHelper.isProFamilyMode()
                    || !SettingsHelper.isManualFocusEnabled())) {
                focusNeeded = true;
                if (mFocusLock) {
                    if (triggerFocus) {
                        autoFocus.triggerAutoFocus(previewBuilder, captureBuilder, true);
                    } else {
                        autoFocus.lockAutoFocus(context, previewBuilder, captureBuilder);
                    }
                    holder.mFlags.add(Flag.FOCUS_LOCK);
                    // The listener and start time are set only on the lock path, so lock duration
                    // and the AF callbacks are tracked only for locks.
                    setupFocusListener(context, holder, cameraId);
                    CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.HAL_FOCUS_CALLBACK);
                    holder.mFocusLockTime = SystemClock.elapsedRealtime();
                } else {
                    if (triggerFocus) {
                        autoFocus.triggerAutoFocus(previewBuilder, captureBuilder, false);
                    } else {
                        autoFocus.unlockAutoFocus(context, previewBuilder, captureBuilder);
                    }
                    if (isAfLocked) {
                        // Records that an unlock is pending, so isAfLocked reports false until the
                        // AF state machine clears the flag.
                        autoFocus.setWaitingUnlock(cameraId, true);
                    }
                    holder.mFlags.add(Flag.FOCUS_UNLOCK);
                    //panorama need check FOCUS_UNLOCKED, and force lock AE
                    //after focus state converged to passive_unfocused
                    if(!SettingsHelper.isHasselblad() || LockType.PANORAMA != mLockType) {
                        // Unlock is normally treated as done at once. When
                        // SettingsHelper.isHasselblad() is true in panorama mode, FOCUS_UNLOCKED
                        // must instead come from AF results.
                        holder.mFlags.add(Flag.FOCUS_UNLOCKED);
                    }
                }
            }
        }

            /* update focal length */
        if (!focusNeeded) {
            // With no focus work, the reported focal length is the first entry of the available
            // focal lengths. The focus outcome is marked as already matching the goal, so
            // checkLockComplete does not wait for focus.
            float[] focalLengths = SettingsManager.getCameraCharacteristic(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            holder.mFocalLength = focalLengths[0];
            holder.mFlags.add(Flag.FOCUS_NOT_REQUIRED);
            holder.mFlags.add(mFocusLock ? Flag.FOCUS_LOCKED : Flag.FOCUS_UNLOCKED);
        }
        return !holder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED);
    }

    private void setupFocusListener(final FsmContext context, final LockHolder holder, final String cameraId) {
        // Forwards AF callbacks only while this runnable is running. Scan and inactive callbacks
        // report unlocked and unsuccessful, and manual-focus events are ignored.
        holder.mAfStateListener = new AutoFocusStateMachine.AutoFocusStateListener() {

            @Override
            public void onAutoFocusSuccess(CaptureResult result, boolean locked) {
                if (!isRunning()) {
                    return;
                }
                processAutoFocusChanges(cameraId, result, locked, true);
            }

            @Override
            public void onAutoFocusFail(CaptureResult result, boolean locked) {
                if (!isRunning()) {
                    return;
                }
                processAutoFocusChanges(cameraId, result, locked, false);
            }

            @Override
            public void onAutoFocusScan(CaptureResult result) {
                if (!isRunning()) {
                    return;
                }
                processAutoFocusChanges(cameraId, result, false, false);
            }

            @Override
            public void onAutoFocusInactive(CaptureResult result) {
                if (!isRunning()) {
                    return;
                }
                processAutoFocusChanges(cameraId, result, false, false);
            }

            @Override
            public void onManualFocusCompleted(CaptureResult result) {
            }

            @Override
            public void onManualFocusStarted(CaptureResult result) {
            }
            };

        // Registered on the shared AF state machine. It is removed again by checkLockComplete on
        // completion or by the panorama watchdog.
        getAutoFocus(context).addStateListener(holder.mAfStateListener);
    }

    /**
     * HDR captures and depth render with dual-stream support skip exposure locking. Otherwise the
     * request flag is added, and if ExposureStateMachine.lockExposure returns true, the outcome
     * flag is added at once, so exposure never waits on AE results here. A false return marks the
     * lock as not required. Returns whether exposure was changed.
     */
    private boolean setupExposureLock(final FsmContext context, final LockHolder holder, boolean isMaster) {
        if (LockType.CAPTURE == mLockType &&
                Mcf.SceneMode.HDR == getSceneMode(context)) {
            // HDR capture: exposure lock not required
            holder.mFlags.add(Flag.EXPOSURE_LOCK_NOT_REQUIRED);
            return false;
        }
        final Mcf.SceneMode sceneMode = getSceneMode(context);
        if (Mcf.SceneMode.DEPTH_RENDER == sceneMode && SettingsHelper.isDualStreamDepthSupportedByRamSize()) {
            holder.mFlags.add(Flag.EXPOSURE_LOCK_NOT_REQUIRED);
            return false;
        }

        holder.mFlags.add(mExposureLock ? Flag.EXPOSURE_LOCK : Flag.EXPOSURE_UNLOCK);
        if (ExposureStateMachine.lockExposure(context, mExposureLock)) {
            holder.mFlags.add(mExposureLock ? Flag.EXPOSURE_LOCKED : Flag.EXPOSURE_UNLOCKED);
            return true;
        } else {
            holder.mFlags.add(Flag.EXPOSURE_LOCK_NOT_REQUIRED);
            return false;
        }
    }

    /**
     * Converged, flash-required and locked all count as settled AE. No exposure info for the
     * camera counts as not converged.
     */
    private boolean isAeConverged(FsmContext context, boolean isMaster) {
        Integer ae = getAeState(context, isMaster);
        return (ae != null) && (ae == CaptureResult.CONTROL_AE_STATE_CONVERGED
                || ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                || ae == CaptureResult.CONTROL_AE_STATE_LOCKED);
    }

    private Mcf.SceneMode getSceneMode(FsmContext context) {
        Bundle bundle = context.getBundle(FsmContext.BundleType.SINGLE_SHOT);
        // A missing entry yields null, which matches no scene in the identity comparisons used
        // throughout.
        return (Mcf.SceneMode)bundle.getSerializable("SCENE_MODE");
    }

    private int getAfState(final FsmContext context, boolean isMaster) {
        final AutoFocusStateMachine autoFocus = (AutoFocusStateMachine) context.getSubStateMachine(
                FsmContext.SubStateMachineType.AUTO_FOCUS);

        return autoFocus.getAfState(getCameraId(isMaster));
    }

    private Integer getAeState(FsmContext context, boolean isMaster) {
        final ExposureStateMachine exposure = (ExposureStateMachine) context.getSubStateMachine(
                FsmContext.SubStateMachineType.EXPOSURE);

        final ExposureStateMachine.ExposureInfo exposureInfo = exposure.getExposureInfo(getCameraId(isMaster));
        // Returns null when the exposure state machine has no info for the camera yet.
        return (exposureInfo != null) ? exposureInfo.mState : null;
    }

    /**
     * Sets or clears the AE precapture trigger on both builders for one camera. Returns true only
     * when a trigger was placed and AE results must be awaited.
     */
    private boolean setupPreTrigger(final FsmContext context, final LockHolder holder, boolean isMaster) {
        final CaptureRequest.Builder previewBuilder = getBuilder(context, isMaster, false);
        final CaptureRequest.Builder captureBuilder = getBuilder(context, isMaster, true);
        final boolean isAeConverged = isAeConverged(context, isMaster);
        final Mcf.SceneMode sceneMode = getSceneMode(context);
        if (Util.DEBUG) {
            Log.d(TAG, "setupPreTrigger sceneMode:"+sceneMode+" lockType:"+mLockType+" AE converged:"+isAeConverged);
        }
        //Scene mode is HDR. Need to check the AE converged result first if the standard auto-exposure is fine.
        if(LockType.CAPTURE == mLockType  &&
            Mcf.SceneMode.HDR == sceneMode && this.mLock){
                if(isAeConverged) {
                    holder.mFlags.add(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED);
                    return false;
                } else {
                    holder.mFlags.add(Flag.EXPOSURE_TIME_SENSITIVITY_REQUIRED);
                }
        }

        if (mPreTrigger) {
            if (ExposureStateMachine.preCaptureTrigger(previewBuilder, captureBuilder)) {
                holder.mFlags.add(Flag.EXPOSURE_PRETRIG_CHECK);
            } else {
                holder.mFlags.add(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED);
            }
        } else {
            // Without a precapture goal, any trigger left on the builders is cleared, so the
            // following requests do not restart precapture.
            ExposureStateMachine.clearPreCaptureTrigger(previewBuilder, captureBuilder);
            holder.mFlags.add(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED);
        }
        return !holder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED);
    }

    /**
     * For the secondary camera in the low-light scene, outside fusion mode or when fusion is
     * streaming, the FULL_YUV surface is added to its preview builder while locking and removed on
     * unlock. This does nothing when only the slaved mono setup applies.
     */
    private void setupFullFrame(FsmContext fsmContext, boolean isMaster, String cameraId) {
        if (SettingsHelper.isDualMonoOnlySlaved()) {
            return;
        }

        final CaptureRequest.Builder previewBuilder = getBuilder(fsmContext, isMaster, false);
        final Mcf.SceneMode sceneMode = getSceneMode(fsmContext);

        if (Mcf.SceneMode.LOW_LIGHT == sceneMode
                && (!SettingsHelper.isDualCameraMode(SettingsManager.DUAL_FUSION)
                || JsonConfig.isDualFusionStreaming())
                && !isMaster) {
            final SurfaceManager surfaceManager = fsmContext.getSurfaceManager();
            if (mLock) {
                if(Util.DEBUG) {
                    Log.d(TAG, "setupFullFrame(cameraId=" + cameraId +") add target");
                }
                RequestBuilderHelper.addTarget(surfaceManager, cameraId, previewBuilder,
                        SurfaceManager.SurfaceType.FULL_YUV);
            } else {
                if(Util.DEBUG) {
                    Log.d(TAG, "setupFullFrame(cameraId=" + cameraId +") remove target");
                }
                RequestBuilderHelper.removeTarget(surfaceManager, cameraId, previewBuilder,
                        SurfaceManager.SurfaceType.FULL_YUV);
            }
        }
    }

    /**
     * Picks the mode builder by camera role and request kind. The capture indices are the same
     * ones sendCapture builds its one-shot from.
     */
    protected CaptureRequest.Builder getBuilder(final FsmContext context, boolean isMaster, boolean isCapture) {
        return context.getModeSetup().getBuilder(isMaster
                ? (isCapture ? 2 : 1)
                : (isCapture ? 8 : 6));
    }

    /**
     * Capture errors raise an ERROR trigger that carries this runnable. Successful completion is
     * handled through the result adapter instead.
     */
    private final CameraListener mCameraListener = new CameraListener() {
        @Override
        public void onComplete(Void result) {
        }

        @Override
        public void onError(Exception e) {
            sendError();
        }
    };

    /**
     * Builds a one-shot request from the camera's capture builder and submits it, with callbacks
     * on the FSM handler. The callbacks set the one-shot flags that open the partial and total
     * result handlers. Partial results are ignored when the mode has no preview builders. The
     * focus timeout is armed after submission.
     */
    private void sendCapture(FsmContext fsmContext, boolean isMaster) {
        final String currentCameraId =
                isMaster ? SettingsManager.getCurrentCameraId() : SettingsManager.getBackSlaveCamera();

        final AbstractMode modeSetup = fsmContext.getModeSetup();
        final CaptureRequest captureRequest = modeSetup
                .getBuilder(isMaster ? 2 : 8)
                .build();

        final boolean isEmptyPreviewBuilders = modeSetup.isEmptyPreviewBuilders();
        final String cameraId = currentCameraId;
        CameraService.capture(currentCameraId, captureRequest, mCameraListener, new CaptureRequestAdapter() {
                    @Override
                    public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult) {
                        // A missing holder means the run has completed or the camera was dropped,
                        // so late results are ignored.
                        if (mLockMap.get(cameraId) == null) {
                            return;
                        }
                        if (!isEmptyPreviewBuilders) {
                            mLockMap.get(cameraId).mOneShotPartialReceived = true;
                            processForPartialChanges(cameraId, partialResult);
                        }
                    }

                    @Override
                    public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result) {
                        if (mLockMap.get(cameraId) == null) {
                            return;
                        }
                        mLockMap.get(cameraId).mOneShotReceived = true;
                        processForChanges(cameraId, result);
                    }
                }, fsmContext.getHandler());

        checkFocusTimeout(currentCameraId);
    }

    /**
     * Only CAPTURE, MS_CAPTURE and CINEMAGRAPH runs with an actual focus lock or unlock request
     * get the 3000 ms timeout. Other types wait for AF results without a time limit.
     */
    private void checkFocusTimeout(String cameraId) {
        if (mLockType != LockType.CAPTURE
                && mLockType != LockType.MS_CAPTURE
                && mLockType != LockType.CINEMAGRAPH) {
            return;
        }
        LockHolder fsm = mLockMap.get(cameraId);
        if (fsm != null && (fsm.mFlags.contains(Flag.FOCUS_LOCK) || fsm.mFlags.contains(Flag.FOCUS_UNLOCK))) {
            getFsmContext().getHandler().postDelayed(fsm.mTimeoutRunnable, FOCUS_TIMEOUT_DUR);
        }
    }

    /**
     * Maps the AF state to locked/success flags: FOCUSED_LOCKED gives locked and success,
     * NOT_FOCUSED_LOCKED gives locked and failed, PASSIVE_FOCUSED gives unlocked and success, and
     * anything else gives unlocked and failed. Returns true only on a change, so a repeated state
     * does not trigger another completion check.
     */
    private boolean checkFocus(LockHolder lockHolder, CaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

        if (afState == null) {
            Log.w(getTag(), "onCaptureCompleted - missing android.control.afState !");
            return false;
        } else if (lockHolder.mLastAfState != afState) {
            if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState) {
                handleFocusState(lockHolder, true, true);
            } else if (CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                handleFocusState(lockHolder, true, false);
            } else if (CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState){
                handleFocusState(lockHolder, false, true);
            } else {
                handleFocusState(lockHolder, false, false);
            }
            lockHolder.mLastAfState = afState;
            return true;
        }
        return false;
    }

    /**
     * Handles AE only when both the state and the frame are new. Example: after CONVERGED was
     * handled at frame 120, a PRECAPTURE result from frame 118 is rejected because 118 < 120, and
     * a CONVERGED result from frame 125 is rejected because the state is unchanged. Returns true
     * when flags were updated.
     */
    private boolean checkExposure(LockHolder lockHolder, CaptureResult result, boolean needsCheckPartial) {
        if (needsCheckPartial && lockHolder.mFlags.contains(Flag.EXPOSURE_TIME_SENSITIVITY_REQUIRED)) {
            return false;
        }

        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        Integer hardwareLevel = SettingsManager.getCurrentCharacteristics().get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (null == aeState) {
            // A missing AE state is ignored for partial results; for full results it is
            // treated as converged only on legacy devices or when the hardware level is unknown
            if (needsCheckPartial) {
                return false;
            } else {
                if (null == hardwareLevel || hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
                } else {
                    Log.w(getTag(), "onCaptureCompleted - missing android.control.mAeState!");
                    return false;
                }
            }
        }
        long timestamp = result.getFrameNumber();
        if (lockHolder.mLastAeState != aeState && lockHolder.mLastAeFrameNum < timestamp) {
            handleExposureState(lockHolder, aeState);
            lockHolder.mLastAeState = aeState;
            lockHolder.mLastAeFrameNum = timestamp;
            return true;
        }
        return false;
    }

    /**
     * Replaces the previous outcome so that exactly one of success/failed and one of
     * locked/unlocked is present. On reaching the requested state, the stored start time becomes
     * the elapsed time: a start of 10000 ms and a lock at 10450 ms give 450 ms.
     */
    private void handleFocusState(LockHolder lockHolder, boolean isLocked, boolean isSuccess) {
        lockHolder.mFlags.remove(Flag.FOCUS_LOCKED);
        lockHolder.mFlags.remove(Flag.FOCUS_UNLOCKED);
        lockHolder.mFlags.remove(Flag.FOCUS_FAILED);
        lockHolder.mFlags.remove(Flag.FOCUS_SUCCESS);
        lockHolder.mFlags.add(isSuccess ? Flag.FOCUS_SUCCESS : Flag.FOCUS_FAILED);
        lockHolder.mFlags.add(isLocked ? Flag.FOCUS_LOCKED : Flag.FOCUS_UNLOCKED);

        // record focus lock/unlock duration
        if (lockHolder.mFlags.containsAll(Arrays.asList(Flag.FOCUS_LOCK, Flag.FOCUS_LOCKED))) {
            CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.HAL_FOCUS_CALLBACK);
            lockHolder.mFocusLockTime = SystemClock.elapsedRealtime() - lockHolder.mFocusLockTime;
        } else if (lockHolder.mFlags.containsAll(Arrays.asList(Flag.FOCUS_UNLOCK, Flag.FOCUS_UNLOCKED))) {
            lockHolder.mFocusLockTime = SystemClock.elapsedRealtime() - lockHolder.mFocusLockTime;
        }
    }

    /**
     * Acts only while a precapture check is pending. PRECAPTURE is recorded, and converged,
     * flash-required or locked mean AE is ready.
     */
    private void handleExposureState(LockHolder lockHolder, Integer aeState) {
        if (lockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED)
                && lockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)) {
            return;
        }
        if (lockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_CHECK)) {
            if (CaptureResult.CONTROL_AE_STATE_PRECAPTURE == aeState) {
                lockHolder.mFlags.add(Flag.EXPOSURE_PRECAPTURE);
            } else if (CaptureResult.CONTROL_AE_STATE_CONVERGED == aeState
                    || CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState
                    || CaptureResult.CONTROL_AE_STATE_LOCKED == aeState) {
                lockHolder.mFlags.add(Flag.EXPOSURE_READY);
                // If flash is needed and not turned off, the deferred exposure lock is dropped,
                // exposure lock counts as not required, and the single-shot scene mode becomes
                // FLASH for the following capture.
                if (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState
                        && SettingsManager.get(SettingsManager.FLASH).getValue() != SettingsManager.FLASH_OFF) {
                    lockHolder.mFlags.remove(Flag.EXPOSURE_LOCK_AFTER_EXPOSURE_READY);
                    lockHolder.mFlags.add(Flag.EXPOSURE_LOCK_NOT_REQUIRED);
                    getFsmContext().getBundle(FsmContext.BundleType.SINGLE_SHOT).putSerializable("SCENE_MODE", Mcf.SceneMode.FLASH);
                }
            }
        }
    }

    /**
     * A holder is complete when its focus, precapture and exposure outcomes each match the goals.
     * Example: goals lock/precapture/no-lock with flags FOCUS_LOCKED, EXPOSURE_READY and
     * EXPOSURE_UNLOCKED pass all three. FOCUS_TIMEOUT satisfies the focus part either way. When
     * all holders are complete, the trigger carries the current camera's focus bundle, or null if
     * that camera has no holder.
     */
    private void checkLockComplete(String cameraId, LockHolder lockHolder) {
        boolean allEventsDone = true;
        if (mFocusLock) {
            allEventsDone &= lockHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED)
                    || lockHolder.mFlags.contains(Flag.FOCUS_LOCKED)
                    || lockHolder.mFlags.contains(Flag.FOCUS_TIMEOUT);
        } else {
            allEventsDone &= lockHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED)
                    || lockHolder.mFlags.contains(Flag.FOCUS_UNLOCKED)
                    || lockHolder.mFlags.contains(Flag.FOCUS_TIMEOUT);
        }
        if (mPreTrigger) {
            allEventsDone &= lockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED)
                    || lockHolder.mFlags.contains(Flag.EXPOSURE_READY)
                    || lockHolder.mFlags.contains(Flag.EXPOSURE_LOCKED);
            // Need to check the EXPOSURE_LOCK_AFTER_EXPOSURE_READY has been executed
            allEventsDone &= checkSceneModeExposureLock(cameraId, lockHolder);
        } else {
            allEventsDone &=
                    lockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED);
        }
        if (mExposureLock) {
            allEventsDone &= lockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)
                    || lockHolder.mFlags.contains(Flag.EXPOSURE_LOCKED);
        } else {
            allEventsDone &= lockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)
                    || lockHolder.mFlags.contains(Flag.EXPOSURE_UNLOCKED);
        }
        if(Util.DEBUG) {
            Log.d(getTag(), "checkLockComplete cid:" + cameraId + " flags: " + lockHolder.mFlags.toString());
        }
        // Once complete, the timeout and AF listener are removed. Holders without a listener keep
        // their posted timeout, which then finds the map cleared or a newer run's holder and stops.
        lockHolder.mIsComplete = allEventsDone;
        if (lockHolder.mIsComplete && lockHolder.mAfStateListener != null) {
            getFsmContext().getHandler().removeCallbacks(lockHolder.mTimeoutRunnable);
            getAutoFocus(getFsmContext()).removeStateListener(lockHolder.mAfStateListener);
            lockHolder.mAfStateListener = null;
        }
        boolean allComplete = true;
        for (LockHolder lh : mLockMap.values()) {
            allComplete &= lh.mIsComplete;
        }
        if (allComplete) {
            // If it is only slaved mode, it will always show slaved.
            // So the exception is if it is monocular capture, we should not stop slaves repeating
            if (SettingsHelper.isDualCamera()
                    && !SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE_SHOW_SLAVE).getValue()
                    && (!SettingsManager.get(SettingsManager.DUAL_RT_DEPTH).getValue() || !SettingsHelper.isDualDepthMode())
                    && !SettingsHelper.isDualMonoOnlySlaved()
                    && !(mLock && mLockType == LockType.CAPTURE)) {
                stopRepeating(getFsmContext(), false);
            }

            LockHolder currentLockHolder = mLockMap.get(SettingsManager.getCurrentCameraId());
            sendLockComplete(getFsmContext(), getFocusBundle(currentLockHolder));
            // Clearing the map and setting mIsComplete makes every pending callback and timeout
            // for this run stop.
            mLockMap.clear();
            mIsComplete = true;
            mFocusStatusUncertain = false;
            mFrameCnt = 0;
        } else if (mLockType == LockType.PANORAMA && mFocusLock && lockHolder.mFlags.contains(Flag.FOCUS_UNLOCKED)) {
                Log.w(TAG, "AF status is uncertain, flags : " + lockHolder.mFlags.toString());
                mFocusStatusUncertain = true;
        }
    }

    /**
     * Decides whether exposure is finished after a precapture. The checks run in a fixed order: a
     * lock that was requested but is not yet confirmed (EXPOSURE_LOCK) waits. Once AE is ready, a
     * deferred lock is applied now. It sets mExposureLock, drops EXPOSURE_UNLOCKED so the earlier
     * unlocked state no longer passes, and pushes the repeating request. With no preview builders
     * it waits and is retried on a later result.
     */
    private boolean checkSceneModeExposureLock(String cameraId, LockHolder lockHolder) {
        if (lockHolder.mFlags.contains(Flag.EXPOSURE_LOCKED)) {
            return true;
        } else if (lockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)) {
            return true;
        } else if (lockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED)) {
            return true;
        } else if (lockHolder.mFlags.contains(Flag.EXPOSURE_LOCK)) {
            return false;
        } else if (lockHolder.mFlags.contains(Flag.EXPOSURE_READY)
                && lockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_AFTER_EXPOSURE_READY)) {
            // Exposure is ready; apply the deferred exposure lock now
            final FsmContext context = getFsmContext();
            if (context.getModeSetup().isEmptyPreviewBuilders()) {
                return false;
            }
            lockHolder.mFlags.remove(Flag.EXPOSURE_LOCK_AFTER_EXPOSURE_READY);
            lockHolder.mFlags.remove(Flag.EXPOSURE_UNLOCKED);
            mExposureLock = true;

            final boolean isMaster = Objects.equals(cameraId,SettingsManager.getCurrentCameraId());
            setupExposureLock(context, lockHolder, isMaster);
            setRepeating(context, isMaster, false);
            return lockHolder.mFlags.contains(Flag.EXPOSURE_LOCKED)
                    || lockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED);
        } else if (lockHolder.mFlags.contains(Flag.EXPOSURE_READY)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shared by every completion path. A null bundle means no focus details are reported.
     */
    protected void sendLockComplete(final FsmContext context, final Bundle bundle) {
        context.sendTrigger(new Trigger(Trigger.Event.LOCK_COMPLETE, bundle));
    }

    private void sendError() {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, FocusExposureLockRunnable.this));
    }

    /**
     * Reports the current camera's focus success, lock state, measured duration and focal length.
     * It returns null when that camera has no holder.
     */
    private Bundle getFocusBundle(LockHolder lockHolder) {
        if (lockHolder == null) {
            return null;
        }
        Bundle bundle = new Bundle(3);
        bundle.putBoolean("FOCUS_SUCCESS", lockHolder.mFlags.contains(Flag.FOCUS_SUCCESS));
        bundle.putBoolean("FOCUS_LOCKED", lockHolder.mFlags.contains(Flag.FOCUS_LOCKED));
        bundle.putLong("FOCUS_TIME", lockHolder.mFocusLockTime);
        bundle.putFloat("FOCAL_LENGTH", lockHolder.mFocalLength);
        return bundle;
    }

    /**
     * Timer for one camera's focus request. It acts only if its own holder is still in the map, so
     * a timer left from an earlier run, whose holder was replaced, does nothing. It marks only
     * focus as timed out, so exposure outcomes must still arrive before completion.
     */
    private class FocusTimeoutRunnable implements Runnable {

        private final String mId;

        public FocusTimeoutRunnable(String id) {
            mId = id;
        }

        @Override
        public void run() {
            if (mLockMap.isEmpty()) {
                return;
            }
            LockHolder lockHolder = mLockMap.get(mId);
            if (lockHolder == null || lockHolder.mTimeoutRunnable != this) {
                return;
            }
            if (!lockHolder.mIsComplete) {
                Log.e(TAG, "id:" + mId + "  lock focus timeout");
                lockHolder.mFlags.add(Flag.FOCUS_TIMEOUT);
                checkLockComplete(mId, lockHolder);
            }
        }
    }

    private AutoFocusStateMachine getAutoFocus(FsmContext fsmContext) {
        return (AutoFocusStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS);
    }

    /**
     * Precapture is needed unless AE is settled on every relevant camera and there is no flash
     * scene. Example: flash AUTO with AE FLASH_REQUIRED counts as a flash scene, so this returns
     * true.
     */
    private boolean isPreTriggerNeeded(FsmContext fsmContext) {
        Mcf.SceneMode sceneMode = getSceneMode(fsmContext);
        boolean isFlashScene = (Mcf.SceneMode.FLASH == sceneMode) || isFlashScene(fsmContext);
        boolean isAeConverged = isAeConverged(fsmContext, true);
        if (SettingsHelper.isDualCamera()) {
            isAeConverged = isAeConverged && isAeConverged(fsmContext, false);
        }
        return !(!isFlashScene && isAeConverged);
    }

    /**
     * Flash ON counts whenever the current camera has a known AE state. Flash AUTO counts only
     * with AE FLASH_REQUIRED. An unknown AE state or flash value gives false.
     */
    private boolean isFlashScene(FsmContext fsmContext) {
        final ExposureStateMachine exposure = (ExposureStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE);
        final ExposureStateMachine.ExposureInfo exposureInfo = exposure.getExposureInfo(SettingsManager.getCurrentCameraId());
        final Integer aeState = (exposureInfo != null) ? exposureInfo.mState : null;

        final Integer flashValue = SettingsManager.get(SettingsManager.FLASH).getValue();
        return (aeState != null) && flashValue != null
                && (SettingsManager.FLASH_ON == flashValue || (SettingsManager.FLASH_AUTO == flashValue && CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED == aeState));
    }

}
