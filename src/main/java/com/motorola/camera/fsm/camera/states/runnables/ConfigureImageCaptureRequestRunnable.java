package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;

import com.motorola.camera.BurstShotFileUtils;
import com.motorola.camera.CameraApp;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.ViewPoint;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.List;

/**
 * Configures any update for the capture request required for image capture
 */
public class ConfigureImageCaptureRequestRunnable extends ConfigureCaptureRequestRunnable {

    /**
     * Delay in milliseconds (one second) before the base request configuration runs when front
     * flash is on.
     */
    private static final long FRONT_FLASH_DELAY = 1000L;

    /** Bundle type for get the corresponding context */
    protected final FsmContext.BundleType mBundleType;

    /**
     * Configures any update for the capture request required for image capture
     * @param shotType of the capture
     */
    public ConfigureImageCaptureRequestRunnable(ShotType shotType) {
        super(shotType);
        // Maps the shot type to the FSM bundle that holds its shot context. Every later lookup
        // through mBundleType uses this value.
        switch (shotType) {
            case SINGLE:
                mBundleType = FsmContext.BundleType.SINGLE_SHOT;
                break;
            case MULTI:
                mBundleType = FsmContext.BundleType.MULTI_SHOT;
                break;
            case PANORAMA:
                mBundleType = FsmContext.BundleType.PANO_SHOT;
                break;
            default:
                // Other shot types don't create a capture record, so no bundle is needed
                mBundleType = null;
        }
    }

    @Override
    protected void onCreateCaptureRecord(FsmContext context) {
        // Only these three shot types have a bundle type, so only they can get a capture record.
        if (ShotType.SINGLE == mShotType || ShotType.MULTI == mShotType || ShotType.PANORAMA == mShotType) {
            Bundle shotContext = getFsmContext().getBundle(mBundleType);

            // Support post-capture review for single image capture
            boolean reviewRequired = (SettingsHelper.isPostCaptureReview() && (ShotType.SINGLE == mShotType));
            // Review is only ever requested for single shots. Multi and panorama shots always
            // store false.
            shotContext.putBoolean("REVIEW_REQUIRED", reviewRequired);
            // Add unique id for burst shot
            if (ShotType.MULTI == mShotType) {
                shotContext.putString("UUID", BurstShotFileUtils.generateBurstGroupID());
            }

            // In OCR mode this returns after the review flag and burst id are stored, so no
            // sequence id, record or SEQ_ID is written.
            if (SettingsHelper.isOCRMode()) {
                // No capture record is created in OCR mode
                return;
            }

            // Register the capture that's about to be started for time measurements.
            int seqId = getNewCaptureSequenceId();

            CameraApp.getInstance().getAnalytics().startShotToShotLogging(mShotType, seqId, 0);
            // The record is built from this shot's bundle, so the review flag and burst id written
            // above must already be in it.
            ImageCaptureRecord imageCaptureRecord = getNewCaptureRecord(seqId);
            // Populate the CaptureRecord with details about the capture.
            imageCaptureRecord.populateCaptureRecord(context);

            // Set ViewPoint if it's in the shotContext
            if (shotContext.containsKey("INITIAL_VIEWPOINT")) {
                imageCaptureRecord.setViewPoint((ViewPoint) shotContext.get("INITIAL_VIEWPOINT"));
            }

            // Focus info is added before populateExtendedInfo runs and before the record is handed
            // to ImageCaptureManager.
            setFocusInfo(imageCaptureRecord);
            imageCaptureRecord.populateExtendedInfo();
            ImageCaptureManager.addCaptureRecord(imageCaptureRecord);
            // Stored so that onPostConfigureCaptureRequest can tag each request with this same
            // sequence id.
            shotContext.putParcelable("SEQ_ID", imageCaptureRecord.mSeqId);
        }
    }

    @Override
    protected void onConfigureCaptureRequest(FsmContext context) {
        // Orientation is set on every request for this shot type before the base configuration
        // runs, including in the delayed case.
        List<RequestWrapper> captureRequests = context.getModeSetup().getCaptureRequests(mShotType);
        for (RequestWrapper request : captureRequests) {
            // Set JPEG orientation
            request.mBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation());
        }
        Bundle bundle = context.getBundle(FsmContext.BundleType.SESSION);
        boolean isFrontFlash = bundle.getBoolean("FRONT_FLASH", false);
        // Front flash defaults to false when the session bundle has no entry. When it is on, the
        // base configuration is posted on the FSM handler and runs after this method returns.
        if (isFrontFlash) {
            // With front flash on, configure the capture request after a delay
            context.getHandler()
                    .postDelayed(() -> super.onConfigureCaptureRequest(context),
                            FRONT_FLASH_DELAY);
        } else {
            super.onConfigureCaptureRequest(context);
        }
    }

    @Override
    protected void onPostConfigureCaptureRequest(FsmContext context) {
        // Each request of this shot type is tagged with the SEQ_ID stored in
        // onCreateCaptureRecord. When no SEQ_ID was stored, as in OCR mode, the tag is null.
        List<RequestWrapper> captureRequests = context.getModeSetup().getCaptureRequests(mShotType);
        for (RequestWrapper request : captureRequests) {
            // Tag this request
            request.mBuilder.setTag(getFsmContext().getBundle(mBundleType).getParcelable("SEQ_ID"));
        }
        super.onPostConfigureCaptureRequest(context);
    }

    /**
     * Returns a new {@link ImageCaptureRecord}
     * @param captureSequenceId The sequence id of the capture
     * @return The new capture record
     */
    protected ImageCaptureRecord getNewCaptureRecord(int captureSequenceId) {
        return new ImageCaptureRecord(captureSequenceId, true, getFsmContext().getBundle(mBundleType), mShotType);
    }

    /**
     * Populates the metadata for a {@link CaptureRecord} with the correct information about focus
     * @param captureRecord The capture record that should have the metadata added
     */
    protected void setFocusInfo(CaptureRecord captureRecord) {
        Bundle bundle = getFsmContext().getBundle(mBundleType);
        // Focus counts as successful when passive focus reports success, even if the shot bundle
        // has no FOCUS_SUCCESS entry.
        captureRecord.mMetaData.putBoolean("FOCUS_SUCCESS",
                // If we have passive focus reported we should use it as the focus state
                (getAutoFocusStateMachine().isPassiveFocusEnabledAndSuccessful()
                // Otherwise we just check the focus state in the shot context
                || bundle.getBoolean("FOCUS_SUCCESS", false)));

        captureRecord.mMetaData.putBoolean("ANALYTICS_IS_CAF", getAutoFocusStateMachine().isPassiveFocus());

        // Zero when the shot bundle holds no focus time.
        captureRecord.mMetaData.putLong("FOCUS_TIME",
                bundle.getLong("FOCUS_TIME", 0L));
    }

    /**
     * @return The {@link AutoFocusStateMachine}
     */
    private AutoFocusStateMachine getAutoFocusStateMachine() {
        return (AutoFocusStateMachine) getFsmContext().getSubStateMachine(
                FsmContext.SubStateMachineType.AUTO_FOCUS);
    }

    /**
     * @return The JPEG orientation corrected relative to the sensor
     */
    private int getOrientation() {
        // Combines the device orientation with lens facing and sensor orientation to get the JPEG
        // orientation.
        return Util.correctOrientationRelativeToSensor(OrientationEvent.getOrientation(),
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING),
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION));
    }
}
