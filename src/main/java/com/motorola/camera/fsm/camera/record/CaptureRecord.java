/*
 * Holds the per-capture state that the camera state machine fills in and the saving code reads:
 * the sequence identity, a settings snapshot, the storage target, file name, location, orientation
 * and an analytics metadata bundle. A record gets a fresh sequence id when it is built.
 * populateCaptureRecord then pulls current values from SettingsManager and the orientation source,
 * and populateExtendedInfo adds touch and focus details only when extended info was requested.
 * Subclasses override the protected getters to change what population stores, and
 * cancelCapturesInBgQueue flags records still held by ImageCaptureManager through mExitBeforeDone.
 */
package com.motorola.camera.fsm.camera.record;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.storage.MediaFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class CaptureRecord {

    /**
     * The copy constructor shares this identifier, so a copy and its source carry equal ids.
     */
    public SequenceIdentifier mSeqId;
    public final int mSessionId;
    public Map<String, String> mSettingValues;
    public boolean mAnalyticsLog;

    public Bundle mMetaData = new Bundle();

    public Uri mStorageLocation;
    public Location mGpsLocation;
    public int mCameraFacingId;
    public String mCameraId;
    public ShotType mShotType;

    public int mOrientation;

    // Shutter Lag Analytics
    public long mElapsedIntervalStart;

    /**
     * Set to true by cancelCapturesInBgQueue on every record still outstanding in
     * ImageCaptureManager.
     */
    public boolean mExitBeforeDone;
    public Uri mExtraOutput;

    public final boolean mRecordExtendedInfo;
    public Bundle mShotBundle = new Bundle();
    public FileName mFileName;
    public long mCaptureTime;
    public int mCaptureMode;
    public ParcelFileDescriptor mFileDescriptor;
    /**
     * The file the capture is written to; replaced when storage falls back to another file.
     */
    public MediaFile mMediaFile;

    /**
     * Placeholder record with session 0 and no shot data; building it at class load draws one id
     * from the persisted sequence counter, like any other record.
     */
    public static final CaptureRecord EMPTY = new CaptureRecord(0, false, new Bundle(), ShotType.SINGLE);

    /**
     * Starts with an empty settings map until populateCaptureRecord takes a snapshot. The entries
     * of shotBundle are copied into the record's own bundle, and a null shotBundle leaves that
     * bundle empty.
     */
    public CaptureRecord(int sessionId, boolean recordExtendedInfo, Bundle shotBundle,
                         ShotType shotType) {

        mSettingValues = Collections.emptyMap();
        mSeqId = SequenceIdentifier.getNewInstance(shotType);
        mSessionId = sessionId;
        mRecordExtendedInfo = recordExtendedInfo;
        if (shotBundle != null) {
            mShotBundle.putAll(shotBundle);
        }
        mShotType = shotType;
        mCaptureMode = SettingsHelper.getCurrentMode();
    }

    /**
     * FileName, the GPS Location, the settings map and both bundles are copied into new objects,
     * while the Uris, file descriptor and media file are shared with the source. mAnalyticsLog and
     * mElapsedIntervalStart are not copied and stay false and 0.
     */
    public CaptureRecord(CaptureRecord otherRecord) {
        mSeqId = otherRecord.mSeqId;
        mSessionId = otherRecord.mSessionId;
        mCaptureTime = otherRecord.mCaptureTime;
        mStorageLocation = otherRecord.mStorageLocation;
        mFileName = new FileName(otherRecord.mFileName);
        mExtraOutput = otherRecord.mExtraOutput;
        mGpsLocation = otherRecord.mGpsLocation != null ? new Location(otherRecord.mGpsLocation) : null;
        mOrientation = otherRecord.mOrientation;
        mShotType = otherRecord.mShotType;
        mCaptureMode = otherRecord.mCaptureMode;
        mCameraFacingId = otherRecord.mCameraFacingId;
        mCameraId = otherRecord.mCameraId;
        mRecordExtendedInfo = otherRecord.mRecordExtendedInfo;
        mExitBeforeDone = otherRecord.mExitBeforeDone;
        mFileDescriptor = otherRecord.mFileDescriptor;
        mMediaFile = otherRecord.mMediaFile;

        mSettingValues = new HashMap<>();
        mSettingValues.putAll(otherRecord.mSettingValues);
        mMetaData.putAll(otherRecord.mMetaData);
        mShotBundle.putAll(otherRecord.mShotBundle);
    }

    public String toString() {
        return "CaptureRecord{" +
                mSeqId + " " + "mSessionId=" + mSessionId +
                " mCameraId=" + mCameraId +
                " mCameraFacingId=" + mCameraFacingId +
                " mShotType=" + mShotType +
                " mCaptureMode " + mCaptureMode +
                " mCaptureTime=" + mCaptureTime +
                " mGpsLocation=" + mGpsLocation +
                " mOrientation=" + mOrientation +
                " mExitBeforeDone=" + mExitBeforeDone +
                " mMetaData=" + mMetaData +
                " mSettingValues=" + mSettingValues +
                " mStorageLocation=" + mStorageLocation +
                " mFileName=" + mFileName +
                " mExtraOutput=" + mExtraOutput +
                "}";
    }

    /**
     * Wall-clock milliseconds, used as mCaptureTime and from there for the file name and the
     * location time.
     */
    public long getCaptureTimeForRecord() {
        return System.currentTimeMillis();
    }

    /**
     * Runs the settings-based population first, then adds the face count from the face-detect
     * sub-state machine and the analytics session sequence id to the metadata bundle.
     */
    public void populateCaptureRecord(FsmContext context) {
        populateCaptureRecord();

        FaceDetectStateMachine fd = (FaceDetectStateMachine) context
                .getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT);

        mMetaData.putInt("FACES_DETECTED", fd.facesDetected());
        mMetaData.putLong("ANALYTICS_SEQID", CameraApp.getInstance().getAnalytics().getSessionSeqId());
    }

    /**
     * Order matters: mShotType must be set before the FileName is built from it, and mCaptureTime
     * before the FileName and the location timestamp use it. mSettingValues is replaced with a
     * fresh snapshot rather than merged.
     */
    public void populateCaptureRecord() {
        mShotType = getCaptureType();
        mCaptureMode = getCaptureMode();
        mCameraId = SettingsManager.getCurrentCameraId();
        mCameraFacingId = SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();
        mCaptureTime = getCaptureTimeForRecord();
        mStorageLocation = getStoragePath();
        mFileName = new FileName(mShotType, mCaptureTime);
        CaptureIntent captureIntent = SettingsManager.get(SettingsManager.CAPTURE_INTENT).getValue();
        mExtraOutput = captureIntent.getExtraOutput();

        // Stamps the capture time onto the location held by the GEO_LOCATION setting before
        // getGpsLocation reads that setting; with no location set, nothing is stamped.
        Location setLoc = SettingsManager.get(SettingsManager.GEO_LOCATION).getValue();
        if (setLoc != null) {
            setLoc.setTime(mCaptureTime);
        }

        mGpsLocation = getGpsLocation();

        mOrientation = getOrientation();
        mSettingValues = SettingsManager.pullSettingsForCheck();
    }

    /**
     * Does nothing unless the record was created with recordExtendedInfo. Focus areas count as
     * supported when the camera reports at least one AF region.
     */
    public void populateExtendedInfo() {
        if (!mRecordExtendedInfo) {
            return;
        }

        MeteringRectangle[] analyticsROI = SettingsManager.get(
            SettingsManager.ROI).getValue();

        boolean isFocusAreasSupported =
            SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;

        mMetaData.putBoolean("FOCUS_AREAS_SUPPORTED", isFocusAreasSupported);

        mMetaData.putBoolean("CAF_SUPPORTED", SettingsHelper.isCAFSupported());

        mMetaData.putParcelable("TOUCH_LOCATION", getTouchLocation());

        // A touch rectangle is stored only when the ROI setting holds exactly one metering
        // rectangle; with null or several rectangles, null is stored under the key.
        Rect roiTouchRect = null;
        if (analyticsROI != null && analyticsROI.length == 1) {
            roiTouchRect = analyticsROI[0].getRect();
        }
        mMetaData.putParcelable("ROI_TOUCH_RECT", roiTouchRect);

        mMetaData.putInt("TIMER_CHECKIN", getCaptureTimerCheckin());
    }

    public void markCaptureStart() {
        // Record current time for shutter lag analytics purposes
        mElapsedIntervalStart = SystemClock.elapsedRealtime();
    }

    public static void cancelCapturesInBgQueue() {
        if(Util.DEBUG) {
            Log.d(CaptureRecord.class.getSimpleName(), "cancelCapturesInBgQueue");
        }

        //Find the candidates to cancel
        Set<SequenceIdentifier> candidates = new HashSet<SequenceIdentifier>();
        candidates.addAll(ImageCaptureManager.getOutstandingCaptureRecords());

        for(SequenceIdentifier seqId : candidates) {
            try {
                // The lookup throws NoSuchElementException when the record left the manager after
                // the snapshot was taken; such ids are skipped.
                ImageCaptureManager.getCaptureRecord(seqId).mExitBeforeDone = true;

            } catch(NoSuchElementException e) {
                /* Record is no longer in the list */
            }
        }
    }

    protected PointF getTouchLocation() {
        return mShotBundle.getParcelable("LOCATION");
    }

    protected int getCaptureTimerCheckin() {
        return mShotBundle.getInt("TIMER", 0);
    }

    protected Location getGpsLocation() {
        return (SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE).getValue()
                ? SettingsManager.get(SettingsManager.GEO_LOCATION).getValue()
                : null);
    }

    /**
     * Turns the current device orientation into one relative to the sensor, using this camera's
     * lens facing and sensor orientation.
     */
    protected int getOrientation() {
        int cameraApiLensFacing = SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
        int orientation = Util.correctOrientationRelativeToSensor(OrientationEvent.getOrientation(),
                cameraApiLensFacing,
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION));
        return orientation;
    }

    protected Uri getStoragePath() {
        return Storage.getUriForCurrentLocation();
    }

    protected int getKeyCode() {
        return mShotBundle.getInt("KEY_CODE", 0);
    }

    /**
     * Returns the current field, so the base populateCaptureRecord keeps the shot type given at
     * construction; subclasses may return another value.
     */
    protected ShotType getCaptureType() {
        return mShotType;
    }

    protected int getCaptureMode() {
        return mCaptureMode;
    }

}
