package com.motorola.camera.fsm.camera.modes;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.RggbChannelVector;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * Represents the camera pro photo-taking mode.<br>
 * <br>
 * This mode is very similar to native ({@link PhotoMode}), but exposes a manual control of exposure/iso/wb/exposure comp.
 */
public class ProPhotoMode extends PhotoMode {
    // Kelvin to gain transcoding arguments
    //
    // R_G   : y = 0.0003653846 * x + 0.159615
    // G     : constrained to 1
    // B_G   : y = -0.0003653846 * x + 3.740384
    //
    private static final float RED_ARG1 = 0.0003653846f;
    /**
     * Worked example at 5000 K: red = 0.0003653846 * 5000 + 0.159615 ≈ 1.99 and blue =
     * -0.0003653846 * 5000 + 3.740384 ≈ 1.91. The two lines cross near 4900 K, where both gains
     * are about 1.95. Below that red is the smaller gain, and above it blue is.
     */
    private static final float RED_ARG2 = 0.159615f;
    private static final float BLUE_ARG1 = -0.0003653846f;
    private static final float BLUE_ARG2 = 3.740384f;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetup(FsmContext context) {
        super.onSetup(context);

        // Restore the PRO exposure comp value when coming into PRO mode.
        int ecValue = SettingsManager
                .get(SettingsManager.AE_COMPENSATION_PRO).getValue();
        // This runs after super.onSetup, so the saved PRO value replaces any compensation the
        // parent set. onTeardown writes the value back, so it survives leaving and re-entering the
        // mode.
        SettingsManager.set(SettingsManager.AE_COMPENSATION, ecValue);

        if (SettingsHelper.isLongExposureSupported()
                && !SettingsHelper.isExposureTimeAuto()) {

            // With a manual exposure time, turn off flash modes 1 and 2
            int flashMode = SettingsManager.get(SettingsManager.FLASH)
                .getValue();
            // Only flash values 1 and 2 are reset, and only with long exposure support and a
            // manual exposure time. Any other flash value is kept.
            if (flashMode == SettingsManager.FLASH_ON ||
                flashMode == SettingsManager.FLASH_AUTO) {
                SettingsManager.set(SettingsManager.FLASH,
                        0);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTeardown(FsmContext context) {
        // This mirrors onSetup: the live compensation is saved under the PRO key so the next
        // onSetup can restore it.
        int ecValue = SettingsManager.get(SettingsManager.AE_COMPENSATION)
                .getValue();
        SettingsManager.set(SettingsManager.AE_COMPENSATION_PRO, ecValue);
    }

    /** {@inheritDoc} */
    @Override
    public void onSetupStreamingRequests(FsmContext context,
            RequestWrapper requestWrapper) {
        super.onSetupStreamingRequests(context, requestWrapper);

        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        // On MTK, auto exposure is turned off only when ISO or exposure is manual and flash is not
        // 1. Otherwise the AE mode set by the parent is kept. Other hardware stays in full auto
        // and gets the manual values through custom keys.
        if (Util.isHardwareMtk()) {
            int flashMode = SettingsManager.get(SettingsManager.FLASH)
                    .getValue();
            if (isManualControl() && SettingsManager.FLASH_ON != flashMode)
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_OFF);
        } else {
            // Full auto
            builder.set(CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_MODE_AUTO);
        }

        // Set up our session flag
        applySessionFlag(builder);

        // Set WB Kelvin if required
        applyWhiteBalance(builder);

        applyExposureComp(builder);

        // Set user selected ISO
        applyIso(builder);

        // Set user selected exposure time but limit it to native max exposure time
        applyExp(builder, true);
    }

    /** {@inheritDoc} */
    @Override
    public void onSetupCaptureRequest(FsmContext context,
            RequestWrapper requestWrapper, ShotType type) {

        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        RequestBuilderHelper.setJpegOrientation(
                RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, type);

        super.onSetupCaptureRequest(context, requestWrapper, type);

        if (Util.isHardwareMtk()) {
            int flashMode = SettingsManager.get(SettingsManager.FLASH)
                    .getValue();
            // A needed flash takes precedence over manual control. AE switches to auto flash when
            // the exposure state reports flash required or precapture. Otherwise AE is turned off
            // as in streaming.
            if (isManualControl() && isFlashRequired(context)) {
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            } else if (isManualControl()
                    && SettingsManager.FLASH_ON != flashMode) {
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_OFF);
            }
        } else {
            // Full auto
            builder.set(CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_MODE_AUTO);
        }

        // Set up our session flag
        applySessionFlag(builder);

        // Set our separate "long exposure" flag if supported
        applyExpFlag(builder);

        // Apply the white balance
        applyWhiteBalance(builder);

        applyExposureComp(builder);

        // Set up the exposure and gain if it's a mod camera or long exposure capable
        if (SettingsHelper.isModCamera()
                || SettingsHelper.isLongExposureSupported()) {
            // Unlike streaming, the capture gets the full user exposure time, even beyond the
            // native maximum.
            applyIso(builder);
            // Set user selected exposure time. don't limit it to native max exposure time
            applyExp(builder, false);
         }
    }

    /**
     * Add these exposure parameters to a capture request.
     *
     * @param builder The builder used to create the capture request.
     * @param clampToNative True if we should clamp to the native reserved
     *            exposure time.
     */
    private void applyExp(CaptureRequest.Builder builder, boolean clampToNative) {
        // Streaming passes true so preview stays within the native maximum. Capture passes false
        // and uses the value as set.
        Long val = SettingsManager.get(SettingsManager.EXPOSURE_TIME)
                .getValue();

        // If allowed to clamp, then clamp to the reserved native max exposure
        // time
        if (clampToNative && SettingsHelper.isLongExposureSupported()) {
            Long nativeMax = SettingsManager
                    .get(SettingsManager.NATIVE_MAX_EXPOSURE_TIME).getValue();

            // If the new exposure time is bigger than the native clamped value
            // then set the new value equal to the native clamped value.
            if (val > nativeMax) {
                val = nativeMax;
            }
        }

        if (Util.isHardwareMtk()) {
            // MTK takes the standard sensor exposure key. Other hardware gets the value through a
            // per-camera custom key.
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME,val);
        }else{
            CustomKeyHelper.CONTROL_EXP_PRI_KEY
                    .setValue(SettingsManager.getCurrentCameraId(), builder,
                            val);
        }
    }

    /**
     * Add the exposure flag to a capture request if supported.
     *
     * @param builder The builder used to create the capture request.
     */
    private void applyExpFlag(CaptureRequest.Builder builder) {
        // A null key means the device has no such tag, and the request is left unchanged.
        if (CustomKeyHelper.CONTROL_LONG_EXPOSURE_CAPTURE_KEY != null) {
            byte val = 0x1;

            CustomKeyHelper.CONTROL_LONG_EXPOSURE_CAPTURE_KEY.setValue(SettingsManager
                    .getCurrentCameraId(), builder, val);
        }
    }

    /**
     * Add the session flag to a capture request if supported.
     *
     * @param builder The builder used to create the capture request.
     */
    private void applySessionFlag(CaptureRequest.Builder builder) {
        // A null key means the device has no such tag, and the request is left unchanged.
        if (CustomKeyHelper.CONTROL_SESSION_MODE_KEY != null) {
            byte val = 0x1;

            CustomKeyHelper.CONTROL_SESSION_MODE_KEY.setValue(SettingsManager
                    .getCurrentCameraId(), builder, val);
        }
    }

    /**
     * Add the exposure supported iso value to a capture request.
     *
     * @param builder The builder used to create the capture request.
     */
    private void applyIso(CaptureRequest.Builder builder) {
        int isoValue = SettingsManager.get(SettingsManager.ISO).getValue();
        if (Util.isHardwareMtk()){
            builder.set(CaptureRequest.SENSOR_SENSITIVITY,isoValue);
        }else {
            // ISO 0 on a mod camera is passed as null instead of 0. All other values are widened
            // to long. On MTK, 0 goes to the standard key unchanged.
            CustomKeyHelper.CONTROL_ISO_PRI_KEY
                    .setValue(
                            SettingsManager.getCurrentCameraId(),
                            builder,
                            (0 == isoValue && SettingsHelper.isModCamera()) ? null
                                    : (long) isoValue);
        }
    }

    /**
     * Apply a white balance value to a capture request.
     *
     * @param builder The builder used to create the capture request.
     */
    private static void applyWhiteBalance(CaptureRequest.Builder builder) {
        int wbVal = SettingsManager.get(SettingsManager.WHITE_BALANCE)
                .getValue();
        // The AWB mode is always set. Kelvin gains are added only when Kelvin is supported and AWB
        // is off.
        builder.set(CaptureRequest.CONTROL_AWB_MODE, wbVal);
        // If kelvin is supported set the value as well
        if (!SettingsHelper.isKelvinSupported()) {
            return;
        }

        int kelvinVal = SettingsManager.get(
                SettingsManager.WHITE_BALANCE_KELVIN).getValue();

        // Only apply the WB gains if the WB mode is set to manual.
        if (wbVal == CaptureRequest.CONTROL_AWB_MODE_OFF) {
            float fkelvin = kelvinVal;
            // set manual color correction mode
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE,
                    CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);

            float red = RED_ARG1 * fkelvin + RED_ARG2;
            float blue = BLUE_ARG1 * fkelvin + BLUE_ARG2;
            // Both greens stay at 1, so red and blue act as gains relative to green.
            float greenEven = 1.0f;
            float greenOdd = 1.0f;
            RggbChannelVector colorTransform = new RggbChannelVector(red,
                    greenEven, greenOdd, blue);
            builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, colorTransform);
        }

    }

    /**
     * Apply an exposure compensation value to a capture request.
     *
     * @param builder The builder used to create the capture request.
     */
    private void applyExposureComp(CaptureRequest.Builder builder) {
        int ecValue =
            SettingsManager.get(SettingsManager.AE_COMPENSATION).getValue();
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ecValue);


    }

    /**
     * This returns true only for the FLASH_REQUIRED or PRECAPTURE AE states. It returns false when
     * there is no exposure info for the current camera or its state is null.
     */
    private boolean isFlashRequired(FsmContext context){
        ExposureStateMachine exposureFsm = (ExposureStateMachine) context
                .getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE);

        ExposureStateMachine.ExposureInfo exposureInfo = exposureFsm
                .getExposureInfo(SettingsManager.getCurrentCameraId());
        Integer exposureState = null ;
        if (exposureInfo != null) {
            exposureState = exposureInfo.mState;
        }
        return (exposureState != null
                && (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == exposureState || CaptureResult.CONTROL_AE_STATE_PRECAPTURE == exposureState));
    }

    /**
     * Indicates whether manual control of the iso or exposure time is possible.
     *
     * @return True if manual control is possible.
     */
    private boolean isManualControl() {
        int isoVal = SettingsManager.get(SettingsManager.ISO).getValue();
        long expVal = SettingsManager.get(SettingsManager.EXPOSURE_TIME)
                .getValue();
        // Zero means auto for both ISO and exposure time. Any non-zero value counts as manual.
        return isoVal != 0 || expVal != 0;
    }

    /** {@inheritDoc} */
    @Override
    public int getPreviewFullFrameSkipCount(String cameraId) {
        // The camera id must be numeric, or parseInt throws NumberFormatException.
        return JsonConfig.getFullFrameSkipPattern(
                Integer.parseInt(cameraId));
    }
}
