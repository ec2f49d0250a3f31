/*
 * Runs panorama preview and keeps adjusting the sensor exposure from gain-detect images. run adds
 * the GAIN_DETECT surface to the repeating preview builder when gain detection is allowed and
 * submits that request. On each completed frame, when the rear camera is in panorama mode, the
 * listener drains the gain-detect reader and passes each image's gain to setNewRequest. getRequest
 * turns gain × ISO × exposure time into a smoothed exposure product, then picks an exposure/ISO
 * pair from brightness bands, with a flicker correction. The pair goes into the mode bundle, and
 * preview is resubmitted with auto AE when the frame reports AE unlocked.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Range;
import android.util.Rational;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.SetRepeatingRequestListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.PanoramaMode;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.panorama.morpho.MorphoEngine;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class PanoPreviewRequestRunnable extends CameraRunnable implements CameraListener
{
    private final static String TAG                = PanoPreviewRequestRunnable.class.getSimpleName();
    /**
     * Value of the vendor flicker-detect key that means flicker detection is on; only then is the
     * exposure aligned to a flicker period.
     */
    private final static int    FLICKER_DETECT_ON  = 1;

    /**
     * clampGain limits the adjusted gain to this range, so one update can at most halve or double
     * the exposure product.
     */
    private final Range<Double> PREVIEW_GAIN_RANGE = new Range<Double>(0.5, 2.0);// (-1EV,+1EV) w/MorphoEngine
    /**
     * Exposure power passed to clampGain; with 1 the gain is multiplied by 2^step, one AE
     * compensation step brighter.
     */
    private final int           TARGET_AE          = 1;
    /**
     * Upper ISO limit intersected with the sensor's sensitivity range before any band is chosen.
     */
    public final int            MAX_ISO_VALUE      = 1600;

    private final int           ANTI_FLICKER_OFF   = CameraMetadata.STATISTICS_SCENE_FLICKER_NONE;
    /**
     * Compared in getRequest; the bands that require ANTI_FLICKER_OFF are only eligible while it
     * holds that value.
     */
    private int                 mFlickerMode       = ANTI_FLICKER_OFF;

    /**
     * Ring of the last 8 exposure products, addressed with &7; it starts at zero, so the first
     * smoothed values are pulled toward zero.
     */
    private final double[]      mEVBuf             = new double[8];
    /**
     * Only the low three bits are used, so the slot stays in 0..7 and consecutive even after the
     * int wraps negative.
     */
    private       int           mEVBufIndex        = 0;

    /**
     * Per-frame preview callbacks; only completion, which feeds the exposure loop, and failure do
     * anything.
     */
    private final SetRepeatingRequestListener mSetRepeatingRequestListener = new SetRepeatingRequestListener()
    {
        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp)
        {
        }

        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result)
        {

            // Gain images are consumed only for the rear camera in panorama mode.
            if (PanoHelper.isRearCamera() && SettingsHelper.isCurrentMode(SettingsManager.MODE_PANORAMA))
            {
                PanoramaMode panoMode = (PanoramaMode) getFsmContext().getModeSetup();
                // acquireNextImage returns null once the reader has no queued image, which ends
                // the loop; every acquired image is closed so reader slots are freed.
                Image gainDetectImage = panoMode.getGainDetectImageReader().acquireNextImage();

                while (gainDetectImage != null)
                {
                    // The flag is set in run when gain detection is allowed; Bundle.getBoolean
                    // returns false when it was never set, and the image is then just closed.
                    if (getFsmContext().getModeSetup().getModeBundle().getBoolean("PANO_GAIN_DETECT"))
                    {
                        // The gain is read before close because the image buffer can't be used
                        // afterwards.
                        double gain = PanoHelper.getGain(gainDetectImage);
                        gainDetectImage.close();

                        // Each drained image triggers its own update, all using the same capture
                        // result.
                        setNewRequest(gain, result);
                    }
                    else
                    {
                        gainDetectImage.close();
                    }
                    gainDetectImage = panoMode.getGainDetectImageReader().acquireNextImage();
                }
            }
        }

        @Override
        public void onCaptureFailed(CaptureRequest request, CaptureFailure failure)
        {
            // Flushed requests are dropped on purpose and are ignored; any other failure reports
            // ERROR and stops the repeating preview.
            if (CaptureFailure.REASON_FLUSHED != failure.getReason())
            {
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
                CameraService.stopRepeatingRequest(SettingsManager.getCurrentCameraId(), null, getFsmContext().getHandler());
            }
        }

        @Override
        public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult)
        {
        }

        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber)
        {
        }

        @Override
        public void onCaptureSequenceAborted(int sequenceId)
        {
        }
    };

    /**
     * Computes a new exposure/ISO pair, stores it in the mode bundle and, if AE is unlocked in
     * this frame, resubmits preview.
     */
    private void setNewRequest(double gain, TotalCaptureResult result)
    {
        CaptureRequestParams newParams = getRequest(gain, result);

        // null when the frame lacks or has zero exposure/ISO, or when the gain is 0; nothing is
        // stored then.
        if(newParams == null)
        {
            return;
        }

        // The bundle values are written before the 60 ms cap below is applied.
        Bundle modeBundle = getFsmContext().getModeSetup().getModeBundle();
        modeBundle.putLong("PANO_SENSOR_EXPOSURE_TIME", newParams.exposureTimeNs);
        modeBundle.putInt("PANO_SENSOR_SENSITIVITY", newParams.sensorSensitivity);

        if (Util.DEBUG)
        {
            Log.d(TAG, "gain = " + gain +
                    ", exposureTimeNs = " + newParams.exposureTimeNs +
                    ", sensorSensitivity = " + newParams.sensorSensitivity);
        }
        newParams.exposureTimeNs = Math.min(newParams.exposureTimeNs, 60000000L);

        // With AE locked the bundle still gets the new values, but the repeating request is left
        // as it is.
        if(!result.get(CaptureResult.CONTROL_AE_LOCK))
        {
            // Turns auto AE/AWB on and unlocked on the shared preview builder, then resubmits it
            // with the same listener so frames keep driving this loop.
            setupAE(getFsmContext().getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST));

            CameraService.setRepeatingRequest(SettingsManager.getCurrentCameraId(),
                    getFsmContext().getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST).build(),
                    PanoPreviewRequestRunnable.this,
                    mSetRepeatingRequestListener,
                    getFsmContext().getHandler());
        }
    }

    @Override
    public void run(StateKey sourceState, FsmContext fsmContext, Object payload)
    {
        // super.run comes first; the callbacks later rely on getFsmContext() and getState().
        super.run(sourceState, fsmContext, payload);

        // Routing preview frames to the GAIN_DETECT surface is what fills the reader drained in
        // onCaptureCompleted.
        if(PanoHelper.isGainDetectAllowed())
        {
            RequestBuilderHelper.addTarget(fsmContext.getSurfaceManager(),
                    SettingsManager.getCurrentCameraId(),
                    fsmContext.getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST),
                    SurfaceManager.SurfaceType.GAIN_DETECT);

            fsmContext.getModeSetup().getModeBundle().putBoolean("PANO_GAIN_DETECT", true);
        }

        // this receives onComplete/onError for the submission, and the listener receives per-frame
        // results.
        CameraService.setRepeatingRequest(SettingsManager.getCurrentCameraId(),
                fsmContext.getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST).build(),
                this,
                mSetRepeatingRequestListener,
                fsmContext.getHandler());
    }

    @Override
    public void onComplete(Void value)
    {
    }

    @Override
    public void onError(Exception e)
    {
        // A failed submission moves the state machine to ERROR with the current state.
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    /**
     * Builds the new pair from the frame's ISO and exposure time; the bands either fix exposure
     * and derive ISO = product / exposure, or fix ISO and derive exposure = product / ISO.
     */
    private CaptureRequestParams getRequest(double gain, TotalCaptureResult result)
    {
        CaptureRequestParams newRequest = null;
        CaptureRequestParams metersRequest = null;

        Integer currentSensorSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
        Long currentExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);

        if (Util.DEBUG)
        {
            String requestString = "getRequest: currentExposureTime (ns) = " + currentExposureTime + ", currentSensorSensitivity = " + currentSensorSensitivity
                    + ", gain = " + gain;
            Log.d(TAG, requestString);
        }

        // Without a valid current ISO and exposure there is no product to scale, so no new request
        // is made.
        if(currentExposureTime == null || currentSensorSensitivity == null
                || currentExposureTime == 0 || currentSensorSensitivity == 0)
        {
            return newRequest;//null
        }

        // A gain of 0 also yields null.
        if (gain != 0)
        {
            Range<Integer> isoRange = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Range<Long> etRange = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

            Rational aeCompensationStep = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);

            //clamp to Max ISO 1600
            isoRange = isoRange.intersect(isoRange.getLower(), MAX_ISO_VALUE);

            // Example with step 1/3: gain 1.5 × 2^(1/3) ≈ 1.89 stays; gain 3 gives ≈ 3.78, clamped
            // to 2. When the engine isn't running the product is kept (rate 1).
            double gainRate = MorphoEngine.getInstance().isEngineRunning() ? clampGain(gain, TARGET_AE, aeCompensationStep.doubleValue()): 1;
            // Exposure product, for example ISO 100 at 10 ms (1e7 ns) with rate 1 gives 1e9.
            double GainValue = gainRate * currentSensorSensitivity.intValue() * currentExposureTime.longValue();
            GainValue = getSmoothenedEv(GainValue);
            metersRequest = new CaptureRequestParams();

            // Lowest band: 125 µs, then ISO from the product, then exposure recomputed from the
            // clamped ISO. For example, 2e6 gives ISO 16; if the sensor's lowest ISO were 100,
            // exposure becomes 2e6/100 = 20000 ns before the exposure clamp.
            if(GainValue <= 6250000 && mFlickerMode == ANTI_FLICKER_OFF)
            {
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(125000));
                metersRequest.sensorSensitivity = isoRange.clamp((int)Math.rint(GainValue/metersRequest.exposureTimeNs));
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(GainValue/metersRequest.sensorSensitivity));
            }
            else if(GainValue <= 25000000 && mFlickerMode == ANTI_FLICKER_OFF)
            {
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(250000));
                // In the other bands the product is not kept when the derived ISO hits a range
                // limit.
                metersRequest.sensorSensitivity = isoRange.clamp((int)Math.rint(GainValue/metersRequest.exposureTimeNs));
            }
            else if(GainValue <= 100000000 && mFlickerMode == ANTI_FLICKER_OFF)
            {
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(500000));
                metersRequest.sensorSensitivity = isoRange.clamp((int)Math.rint(GainValue/metersRequest.exposureTimeNs));
            }
            else if (GainValue <= 400000000 && mFlickerMode == ANTI_FLICKER_OFF)
            {
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(1000000));
                metersRequest.sensorSensitivity = isoRange.clamp((int)Math.rint(GainValue/metersRequest.exposureTimeNs));
            }
            else if (GainValue <= 4000000000L && mFlickerMode == ANTI_FLICKER_OFF)
            {
                // For example, a product of 1e9 falls here: ISO 400 and exposure 1e9/400 = 2.5 ms.
                metersRequest.sensorSensitivity = isoRange.clamp(400);
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(GainValue/metersRequest.sensorSensitivity));
            }
            else if (GainValue <= 6000000000L)
            {
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(10000000));
                metersRequest.sensorSensitivity = isoRange.clamp((int)Math.rint(GainValue/metersRequest.exposureTimeNs));
            }
            else if (GainValue <= 7500000000L)
            {
                metersRequest.sensorSensitivity = isoRange.clamp(600);
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(GainValue/metersRequest.sensorSensitivity));
            }
            else if (GainValue <= 40000000000L)
            {
                // 1/60 s exposure; the derived ISO is then held to the clamped range, at most
                // 1600.
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(1.6666666666666666E07));
                metersRequest.sensorSensitivity = isoRange.clamp((int)Math.rint(GainValue/metersRequest.exposureTimeNs));
            }
            else if(GainValue <= 1.0666666666666667E11)
            {
                // 3200 is clamped by isoRange, so the exposure is derived from the clamped ISO;
                // for example, 1e11/1600 = 62.5 ms.
                metersRequest.sensorSensitivity = isoRange.clamp(3200);
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(GainValue/metersRequest.sensorSensitivity));
            }
            else if(GainValue <= (1000000000L * isoRange.getUpper())/30.0)
            {
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(33333333));
                metersRequest.sensorSensitivity = isoRange.clamp((int)Math.rint(GainValue/metersRequest.exposureTimeNs));
            }
            else if(GainValue <= (1000000000L * isoRange.getUpper())/10.0)
            {
                metersRequest.sensorSensitivity = isoRange.clamp(isoRange.getUpper());
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(GainValue/metersRequest.sensorSensitivity));
            }
            else
            {
                //cap exposure time to 0.1s
                metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(100000000));
                // Beyond that, ISO is clamped to the top of the range, so the product is no longer
                // reached.
                metersRequest.sensorSensitivity = isoRange.clamp((int)Math.rint(GainValue/metersRequest.exposureTimeNs));
            }

            // null means the key isn't reported for this frame, and no flicker correction is made.
            Integer isFlickerScene = CustomKeyHelper.FLICKER_DETECT_KEY.getValue(SettingsManager.getCurrentCameraId(), result);

            if (Util.DEBUG)
            {
                Log.d(TAG, "isFlickerScene = " + isFlickerScene);
            }

            if(isFlickerScene != null)
            {
                if(isFlickerScene == FLICKER_DETECT_ON)
                {
                    Integer sceneFlickerMode = result.get(CaptureResult.STATISTICS_SCENE_FLICKER);

                    // Light from 50 Hz and 60 Hz mains flickers at 100 and 120 Hz, giving periods
                    // of 10 ms and about 8.33 ms.
                    final double flickerExposureNs50Hz = 1E07;
                    final double flickerExposureNs60Hz = 8.333333333333333E06;
                    double flickerExposureNs = 0;

                    // Any other scene flicker value leaves the period at 0, so the exposure is
                    // unchanged.
                    if (sceneFlickerMode == CameraMetadata.STATISTICS_SCENE_FLICKER_60HZ)
                    {
                        flickerExposureNs = flickerExposureNs60Hz;
                    }
                    else if(sceneFlickerMode == CameraMetadata.STATISTICS_SCENE_FLICKER_50HZ)
                    {
                        flickerExposureNs = flickerExposureNs50Hz;
                    }

                    if (flickerExposureNs > metersRequest.exposureTimeNs)//exposure is shorter than one flicker period
                    {
                        // Example: a product of 2e9 gives ISO 400 and 5 ms; with 50 Hz flicker the
                        // exposure becomes 10 ms and ISO 2e9/1e7 = 200.
                        metersRequest.exposureTimeNs = etRange.clamp((long)Math.rint(flickerExposureNs));
                        metersRequest.sensorSensitivity = isoRange.clamp((int)Math.rint(GainValue/metersRequest.exposureTimeNs));
                    }
                }
            }

            newRequest = metersRequest;
        }

        return newRequest;
    }

    /**
     * 2^(exposurePower·step), computed as exp(power·step·ln 2), scales the gain, and the result is
     * held to PREVIEW_GAIN_RANGE; power 0 only clamps.
     */
    private double clampGain(double gain, int exposurePower, double step)
    {
        double clampedGain = 0;

        if (exposurePower == 0)//no need for adjustment
        {
            clampedGain = PREVIEW_GAIN_RANGE.clamp(gain);
        }
        else//apply exposure power
        {
            clampedGain = Math.exp(exposurePower * step * Math.log(2)) * gain;
            clampedGain = PREVIEW_GAIN_RANGE.clamp(clampedGain);
        }

        return clampedGain;
    }

    /**
     * Set on the shared repeating preview builder, so these values stay in every later build of
     * it.
     */
    private void setupAE(CaptureRequest.Builder Builder)
    {
        Builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        Builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        Builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        Builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
    }

    /**
     * The newest value gets weight 7, the four before it 6, 5, 4 and 3; 0.04 = 1/25 normalises. A
     * steady v returns v after five calls, and the very first call returns 0.28·v.
     */
    private double getSmoothenedEv(double gainEvDoub)
    {
        mEVBuf[(mEVBufIndex++)&7] = gainEvDoub;

        double sum = 0.0;
        for (int i = 3; i < 8; i++)//weighted average of the latest 5 values
        {
            sum += i*mEVBuf[(mEVBufIndex+i)&7];
        }

        double smoothedEv = 0.04*sum;
        return smoothedEv;
    }

    /**
     * Mutable pair filled in by getRequest.
     */
    private static class CaptureRequestParams
    {
        public long exposureTimeNs;
        public int sensorSensitivity;
    }
}
