/*
 * Holds the context that a camera state machine and its states work with: a background Handler,
 * one Bundle per BundleType, the sub-state machines, a table from mode numbers to AbstractMode
 * setups, the last error, captured video data and a SurfaceManager. The constructor fills every
 * map before it returns, so later getters see a fixed set of entries. Only the error and the video
 * data change afterwards, through their setters. Triggers and notifications are not handled here;
 * they are passed on to the iCameraFsm given at construction, and the mode number read from
 * SettingsHelper picks which setup getModeSetup() returns.
 */
package com.motorola.camera.fsm.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.motorola.camera.Notifier;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.fsm.camera.modes.CinemagraphMode;
import com.motorola.camera.fsm.camera.modes.PanoramaMode;
import com.motorola.camera.fsm.camera.modes.PhotoMode;
import com.motorola.camera.fsm.camera.modes.ProPhotoMode;
import com.motorola.camera.fsm.camera.modes.TextMode;
import com.motorola.camera.fsm.camera.modes.UltraWidePhotoMode;
import com.motorola.camera.fsm.camera.modes.VideoMode;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.DebugStateMachine;
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfMlStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.fsm.camera.subfsms.MultiFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.MultiShotStateMachine;
import com.motorola.camera.fsm.camera.subfsms.RoiStateMachine;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FsmContext {
    private static final String TAG = "FsmContext";
    private final Handler mHandler;
    /**
     * Filled once in the constructor with a fresh Bundle for every BundleType, so lookups by a
     * non-null type never miss.
     */
    private Map<BundleType, Bundle> mBundles;
    private CapturedVideoData mCapturedVideoData;
    private iCameraFsm<Trigger> mCameraFsm;
    public Map<SubStateMachineType, SubStateMachine> mSubStateMachineMap;
    private Object mLastError;
    private SurfaceManager mSurfaceManager = new SurfaceManager();
    private SparseArray<AbstractMode> mModeSetupMap;

    /**
     * Creates a FsmContext.
     *
     * @param cameraFsm The camera fsm.
     */
    public FsmContext(iCameraFsm<Trigger> cameraFsm) {
        // Sized to the enum's constant count because the loop below stores exactly one entry per
        // constant.
        mBundles = new HashMap<>(BundleType.values().length);
        // A LinkedHashMap keeps the order of the puts below, so getSubStateMachines() yields
        // AUTO_FOCUS, ENV_INFO, EXPOSURE and so on, with DEBUG last when present, not the enum's
        // declaration order.
        mSubStateMachineMap = new LinkedHashMap<>(SubStateMachineType.values().length);
        mModeSetupMap = new SparseArray<>();
        mCameraFsm = cameraFsm;
        // The thread is started before getLooper() is called; that call waits until the thread's
        // looper exists, and every message posted to mHandler then runs on this one thread in
        // posting order.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mSubStateMachineMap.put(SubStateMachineType.AUTO_FOCUS,
                new AutoFocusStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.ENV_INFO, new EnvInfoStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.EXPOSURE, new ExposureStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.MULTI_FOCUS,
                new MultiFocusStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.MULTISHOT,
                new MultiShotStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.ROI, new RoiStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.ZOOM, new ZoomStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.FACE_DETECT,
                new FaceDetectStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.MCF, new McfStateMachine());
        mSubStateMachineMap.put(SubStateMachineType.MCF_ML, new McfMlStateMachine());

        // Checked once at construction, so when the developer menu is off there is no DEBUG entry
        // and getSubStateMachine(DEBUG) returns null for the life of this object.
        if (DeveloperMenu.isMenuEnabled()) {
            mSubStateMachineMap.put(SubStateMachineType.DEBUG, new DebugStateMachine());
        }

        // Iterating values() means a constant added to BundleType gets its Bundle without any
        // other change here.
        for (BundleType bundleType : BundleType.values()) {
            mBundles.put(bundleType, new Bundle());
        }

        // Map all modes
        mModeSetupMap.put(SettingsManager.MODE_PHOTO, new PhotoMode());
        // Each put with new creates its own instance. MODE_VIDEO and MODE_VIDEO_SLOW_MO,
        // MODE_PANORAMA and MODE_LENOVO_SELFIE, and MODE_PHOTO_PRO and MODE_PHOTO_MACRO_PRO
        // therefore do not share state.
        mModeSetupMap.put(SettingsManager.MODE_VIDEO, new VideoMode());
        mModeSetupMap.put(SettingsManager.MODE_PANORAMA, new PanoramaMode());
        mModeSetupMap.put(SettingsManager.MODE_LENOVO_SELFIE, new PanoramaMode());
        mModeSetupMap.put(SettingsManager.MODE_VIDEO_SLOW_MO, new VideoMode());
        mModeSetupMap.put(SettingsManager.MODE_PHOTO_PRO, new ProPhotoMode());
        mModeSetupMap.put(SettingsManager.MODE_PHOTO_ULTRA_WIDE, new UltraWidePhotoMode());
        mModeSetupMap.put(SettingsManager.MODE_CINEMAGRAPH, new CinemagraphMode());
        // Apply alternative modes
        mModeSetupMap.put(SettingsManager.MODE_PHOTO_DEPTH,
                mModeSetupMap.get(SettingsManager.MODE_PHOTO));
        // MODE_PHOTO_DEPTH and these keys reuse the instance stored under MODE_PHOTO or
        // MODE_VIDEO, so they must come after those puts or they would store null. Keys mapped to
        // one instance share its builders.
        mModeSetupMap.put(SettingsManager.MODE_PHOTO_SEGMENTATION,
                mModeSetupMap.get(SettingsManager.MODE_PHOTO));
        mModeSetupMap.put(SettingsManager.MODE_SINGLE_BOKEH,
                mModeSetupMap.get(SettingsManager.MODE_PHOTO));
        mModeSetupMap.put(SettingsManager.MODE_PHOTO_LOWLIGHT,
                mModeSetupMap.get(SettingsManager.MODE_PHOTO));
        mModeSetupMap.put(SettingsManager.MODE_PHOTO_MONO,
                mModeSetupMap.get(SettingsManager.MODE_PHOTO));
        mModeSetupMap.put(SettingsManager.MODE_VIDEO_MONO,
                mModeSetupMap.get(SettingsManager.MODE_VIDEO));
        mModeSetupMap.put(SettingsManager.MODE_SELECT_COLOR,
                mModeSetupMap.get(SettingsManager.MODE_PHOTO));
        mModeSetupMap.put(SettingsManager.MODE_VIDEO_TIMELAPSE,
                mModeSetupMap.get(SettingsManager.MODE_VIDEO));
        mModeSetupMap.put(SettingsManager.MODE_PHOTO_FILTER, mModeSetupMap.get(SettingsManager.MODE_PHOTO));
        // MODE_TEXT gets its own TextMode, unlike the aliases around it.
        mModeSetupMap.put(SettingsManager.MODE_TEXT, new TextMode());
        mModeSetupMap.put(SettingsManager.MODE_SUPER_NIGHT,
                mModeSetupMap.get(SettingsManager.MODE_PHOTO));
        mModeSetupMap.put(SettingsManager.MODE_PHOTO_MACRO,
                mModeSetupMap.get(SettingsManager.MODE_PHOTO));
        mModeSetupMap.put(SettingsManager.MODE_VIDEO_MACRO,  mModeSetupMap.get(SettingsManager.MODE_VIDEO));
        mModeSetupMap.put(SettingsManager.MODE_PHOTO_MACRO_PRO, new ProPhotoMode());
    }

    /**
     * Passes the trigger straight to the owning state machine; this class does no dispatching of
     * its own.
     */
    public void sendTrigger(Trigger trigger) {
        mCameraFsm.sendTrigger(trigger);
    }

    public void sendNotify(Notifier.TYPE type, Object reason) {
        mCameraFsm.sendNotify(type, reason);
    }

    public SurfaceManager getSurfaceManager () {
        return mSurfaceManager;
    }

    /**
     * Returns null for a type that was never registered, such as DEBUG when the developer menu is
     * off.
     */
    public SubStateMachine getSubStateMachine(SubStateMachineType type) {
        return mSubStateMachineMap.get(type);
    }

    /**
     * The values view is backed by the map, so it follows the map's insertion order.
     */
    public Collection<SubStateMachine> getSubStateMachines() {
        return mSubStateMachineMap.values();
    }

    public CapturedVideoData getCapturedVideoData () {
        return mCapturedVideoData;
    }

    public void setCapturedVideoData (CapturedVideoData capturedVideoData) {
        mCapturedVideoData = capturedVideoData;
    }

    public Bundle getBundle(BundleType type) {
        return mBundles.get(type);
    }

    /**
     * Every BundleType has a Bundle from the constructor, so only a null type reaches clear() with
     * a null bundle and throws NullPointerException.
     */
    public void clearBundle(BundleType type) {
        Bundle bundle = mBundles.get(type);
        bundle.clear();
    }

    public void setLastError(Object lastError) {
        mLastError = lastError;
    }

    public Object getLastError() {
        return mLastError;
    }

    /**
     * SparseArray.get returns null for a mode number with no entry.
     */
    public AbstractMode getModeSetup(int mode) {
        return mModeSetupMap.get(mode);
    }

    /**
     * Resolves the mode from the current setting on each call, so the result follows mode switches
     * without this object being told.
     */
    public AbstractMode getModeSetup() {
        return getModeSetup(SettingsHelper.getCurrentMode());
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * True while the camera shows on the CLI (the lid's outer display).
     */
    public boolean isCliDisplay() {
        return SettingsHelper.isCurrentDisplayCli();
    }

    /**
     * Calls clearBuilders once per key, so an instance shared by several keys, such as the one
     * under MODE_PHOTO, is cleared several times. Null entries are skipped.
     */
    public void clearModesBuilders() {
        for (int i = 0; i < mModeSetupMap.size(); i++) {
            if (mModeSetupMap.valueAt(i) != null) {
                mModeSetupMap.valueAt(i).clearBuilders();
            }
        }
    }

    @Override
    public String toString() {
        // Reports no fields, giving just "FsmContext{}".
        return "FsmContext{" +
                '}';
    }

    /**
     * Declaration order is alphabetical and differs from the iteration order of
     * mSubStateMachineMap.
     */
    public enum SubStateMachineType {
        AUTO_FOCUS, DEBUG, ENV_INFO, EXPOSURE, FACE_DETECT, MCF, MCF_ML, MULTI_FOCUS, MULTISHOT, ROI, ZOOM
    }

    public enum BundleType {
        ACTIVITY, BOKEH, CINEMAGRAPH, EXP_COMP, ERROR_RETRY, FIRST_USE, GALLERY, HISTORY, MODE, MULTI_SHOT, PANO_SHOT,
        PERMISSIONS, PHOTO_ROLL, PRO_WHEEL, ROI, SESSION, SETTINGS, SINGLE_SHOT, STATE_LISTENER, SMART_CAMERA, TOP_BAR,
        VIDEO, VIEWFINDER, ZOOM, WIFI
    }
}
