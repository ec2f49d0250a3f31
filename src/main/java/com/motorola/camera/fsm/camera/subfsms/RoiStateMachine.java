package com.motorola.camera.fsm.camera.subfsms;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.mcfmanagers.McfRoiManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;

import java.util.Arrays;
import java.util.Objects;

/**
 * This tracks the AE/AF regions and AE lock from completed requests and notifies listeners of
 * position and state changes.
 */
public class RoiStateMachine extends SubStateMachine<RoiStateMachine.RoiListener> {

    public enum RoiState {
        ROI_NOT_ACTIVE,
        ROI_ACTIVE,
        ROI_ACTIVE_LOCK
    }

    public interface RoiListener {
        public void onRoiPositionChange(MeteringRectangle[] regionsAtSensorCoordinates);
        public void onRoiStateChange(RoiState newState);
    }

    private static final String TAG = RoiStateMachine.class.getSimpleName();

    /**
     * Minimum ROI width and height applied when zoom blending is in effect.
     */
    private static final int LIMITATION_MIN_SIZE = 500;

    private RoiState mRoiState;
    private MeteringRectangle[] mCachedAeRegions;
    private MeteringRectangle[] mCachedAfRegions;

    public RoiStateMachine() {
        resetState();
    }

    /**
     * Results from a camera other than the current one are ignored, so a camera switch cannot
     * change the cached state.
     */
    @Override
    public void onCaptureCompleted(String cameraId, CaptureResult captureResult) {
        if (!Objects.equals(SettingsManager.getCurrentCameraId(), cameraId)) {
            // This is an old callback from the camera that just became inactive.
            return;
        }

        if (captureResult == null) {
            // TODO: It's unclear whether result is ever actually null.
            Log.w(TAG, "onCaptureCompleted - missing result, skipping ROI update");
            return;
        }

        // Don't look at HAL state. Look at what we put in our capture requests.
        CaptureRequest request = captureResult.getRequest();

        MeteringRectangle[] newAeRegions = request.get(CaptureRequest.CONTROL_AE_REGIONS);
        MeteringRectangle[] newAfRegions = request.get(CaptureRequest.CONTROL_AF_REGIONS);
        Boolean aeLocked = request.get(CaptureRequest.CONTROL_AE_LOCK);
        // A request without the lock key counts as unlocked.
        if (aeLocked == null) {
            aeLocked = false;
        }

        // Arrays.equals treats two nulls as equal, so clearing the regions twice notifies
        // listeners only once.
        if (!Arrays.equals(mCachedAeRegions, newAeRegions) ||
            !Arrays.equals(mCachedAfRegions, newAfRegions)) {
            mCachedAeRegions = newAeRegions;
            mCachedAfRegions = newAfRegions;

            // AF and AE should be the same unless the HAL has modified them. To be consistent,
            // prefer to always update listeners from the AF, and only fallback to AE.
            MeteringRectangle[] rectListForListener = mCachedAfRegions;
            // Listeners get null when both arrays are null or empty, never an empty array.
            if (mCachedAfRegions == null || mCachedAfRegions.length <= 0) {
                rectListForListener = mCachedAeRegions;
                if (mCachedAeRegions == null || mCachedAeRegions.length <= 0) {
                    rectListForListener = null;
                }
            }
            dumpRegions(rectListForListener);
            for (RoiListener listener : getListeners()) {
                listener.onRoiPositionChange(rectListForListener);
            }
        }

        // ROI is active if AE/AF region is non-null.
        // ROI is locked if AE lock value is set to true.
        RoiState newState;
        // Only two null arrays mean inactive. Empty but non-null arrays still count as active.
        if ((mCachedAeRegions == null) && (mCachedAfRegions == null)) {
            newState = RoiState.ROI_NOT_ACTIVE;
        } else if (aeLocked) {
            newState = RoiState.ROI_ACTIVE_LOCK;
        } else {
            newState = RoiState.ROI_ACTIVE;
        }

        if (mRoiState != newState) {
            mRoiState = newState;
            for (RoiListener listener : getListeners()) {
                listener.onRoiStateChange(mRoiState);
            }
        }
    }

    @Override
    public void resetState() {
        // Initialize our state to ROI_NOT_ACTIVE.
        mRoiState = RoiState.ROI_NOT_ACTIVE;
        // Seeding the cache with the default regions means a result that still carries those
        // defaults raises no position callback.
        mCachedAeRegions = SettingsManager.DEFAULT_ROI_RECT.toArray(new MeteringRectangle[0]);
        mCachedAfRegions = SettingsManager.DEFAULT_ROI_RECT.toArray(new MeteringRectangle[0]);
        // Cancel any ROI held by the roi manager
        McfRoiManager.cancelRoi();
    }

    public void setRoi(FsmContext context, int x, int y, int width, int height, int weight,
            PreviewSize surfaceSize) {
        if (Util.DEBUG) {
            Log.d(TAG, String.format("setRoi x:%s, y:%s, width:%s, height:%s, surfaceSize:%s",
                    x, y, width, height, surfaceSize));
        }

        Vector3F wl = new Vector3F(x, y, 1);
        PointF cl = convertToSensorCoords(wl, surfaceSize);

        float zoom = SettingsManager.get(SettingsManager.ZOOM).getValue();
        // change ROI size according to zoom
        int scaledRoiWidth = (int)(width * zoom);
        int scaledRoiHeight = (int)(height * zoom);

        // The 500-pixel floor applies on the back tele camera, or on the blending camera once
        // 1/zoom reaches the third blending segment.
        if (SettingsHelper.isZoomBlendingSupported() && (SettingsManager.isCurrentBackTeleCamera()
                || (SettingsManager.isCurrentZoomBlendingCamera()
                && (1 / zoom) >= JsonConfig.getZoomBlendingSegments()[2]))) {
            // enforce a minimum ROI size
            scaledRoiWidth = Math.max(scaledRoiWidth, LIMITATION_MIN_SIZE);
            scaledRoiHeight = Math.max(scaledRoiHeight, LIMITATION_MIN_SIZE);
            if (Util.DEBUG) {
                Log.d(TAG, "limited roi size: " + scaledRoiWidth + "x" + scaledRoiHeight);
            }
        }

        Rect sr = getActiveSensorRect();

        // TODO: Should the weight be proportionate to the area?  i.e. larger square -> more weight
        // TODO 2: It might make more sense to expose weight from UI

        // build the final MeteringRectangle
        // center should be inside active sensor
        // left and top should be inside active sensor, 0 at least
        cl.x = Util.clamp((int) cl.x - scaledRoiWidth/2, sr.left, sr.right - scaledRoiWidth/2);
        cl.y = Util.clamp((int) cl.y - scaledRoiHeight/2, sr.top, sr.bottom - scaledRoiHeight/2);
        // Clamping alone still allows negatives if sr.left or sr.top is negative. Metering
        // rectangles need non-negative origins.
        cl.x = Math.max(0, (int) cl.x);
        cl.y = Math.max(0, (int) cl.y);
        MeteringRectangle[] rois = { new MeteringRectangle((int)cl.x, (int)cl.y,
                scaledRoiWidth, scaledRoiHeight, weight)};
        if (Util.DEBUG) {
            Log.d(TAG, "final roi region: " + rois[0].toString());
        }

        // The ROI setting is written before the builders are updated, so both hold the same
        // rectangle.
        SettingsManager.set(SettingsManager.ROI, rois);

        // for depth to fake effect
        SettingsManager.set(SettingsManager.DTFE, true);

        // for rt_bokeh mode to process roi
        SettingsManager.set(SettingsManager.RTBOKEH_ROI, new Point((int)cl.x + scaledRoiWidth/2,
                (int)cl.y + scaledRoiHeight/2));
        // build builder for request
        setupRequestBuilders(context, rois);

        // For real time bokeh, get the location and config mcf algo
        long currentTime = SystemClock.currentThreadTimeMillis();
        McfRoiManager.addRoi(currentTime, rois[0]);
    }

    public void resetRoi(FsmContext context) {
        if (Util.DEBUG) {
            Log.d(TAG, "resetRoi");
        }

        // reset for depth to fake effect
        SettingsManager.set(SettingsManager.DTFE, false);
        SettingsManager.set(SettingsManager.ROI,
                SettingsManager.DEFAULT_ROI_RECT.toArray(new MeteringRectangle[0]));

        // reset for rt_bokeh mode
        SettingsManager.set(SettingsManager.RTBOKEH_ROI, null);

        // build builder for request
        setupRequestBuilders(context, SettingsManager.DEFAULT_ROI_RECT.toArray(
                new MeteringRectangle[0]));

        if (SettingsHelper.isRTBokehInHal()) {
            // for normal bokeh infocus point
            Rect deviceRect = SettingsManager.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            long currentTime = SystemClock.currentThreadTimeMillis();
            // When bokeh runs in the HAL, the focus point returns to the centre of the active
            // array measured from its own origin, and the sensor offset is ignored.
            McfRoiManager.addRoi(currentTime, deviceRect.width()/2, deviceRect.height()/2);
        } else {
            McfRoiManager.cancelRoi();
        }
    }

    public MeteringRectangle[] getAeMeteringRectangles() {
        return mCachedAeRegions;
    }

    public MeteringRectangle[] getAfMeteringRectangles() {
        return mCachedAfRegions;
    }

    // build builder if character is active
    public void applyRoi(CaptureRequest.Builder builder) {
        // Devices that report zero regions for a routine never get that region key set.
        if (SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)
            > 0) {
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, mCachedAeRegions);
        }
        if (SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)
            > 0) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, mCachedAfRegions);
        }
    }
    private void setupRequestBuilders(FsmContext context, MeteringRectangle[] rois) {
        // In RT depth mode only AF regions are set, and AE keeps whatever the streaming requests
        // already carry.
        if (SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)
                > 0 && !SettingsHelper.isRtDepthMode()) {
            // region for 3A
            for (RequestWrapper request : context.getModeSetup().getStreamingRequests()) {
                request.mBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, rois);
            }
        }
        if (SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)
                > 0) {
            // region for 3A
            for (RequestWrapper request : context.getModeSetup().getStreamingRequests()) {
                request.mBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rois);
            }
        }

        if (SettingsHelper.isRTBokehInHal()) {
            // region for real time bokeh
            for (RequestWrapper request : context.getModeSetup().getStreamingRequests()) {
                RequestBuilderHelper.setRTBokehRoi(
                        RequestBuilderHelper.ModeContext.PREVIEW,
                        context,
                        request.mCameraId,
                        request.mBuilder,
                        ShotType.SINGLE);
            }
        }
    }

    @SuppressLint("LogConditional")
    private void dumpRegions(MeteringRectangle[] regions) {
        if (!Util.VERBOSE) {
            return;
        }

        if (regions != null && regions.length != 0) {
            for (MeteringRectangle region : regions) {
                // The AE key name labels every region, including AF regions passed in by the
                // caller.
                Log.v(TAG, CaptureResult.CONTROL_AE_REGIONS.getName() + " : " +
                        region.getRect() + " weight(" + region.getMeteringWeight() + ")");
            }
        }
    }
    private static PointF convertToSensorCoords(Vector3F wl, PreviewSize surfaceSize) {
        RectWrapper pr = getPreviewRect(surfaceSize);
        // world coordinates use center as the origin so we need
        // to shift the preview rect to use center as the origin as well
        float deltaLeft = pr.centerX();
        float deltaTop = pr.centerY();
        pr.offset(-deltaLeft, -deltaTop);
        // This mutates the caller's vector. setRoi passes a fresh one for each call.
        wl.subtract(deltaLeft, deltaTop, 0);
        // A tap outside the preview yields (-1,-1). setRoi then clamps this to the sensor's left
        // and top edges instead of rejecting it.
        if (!pr.contains(wl.x, wl.y)) {
            return new PointF(-1, -1);
        }

        Rect sr = getActiveSensorRect();
        Matrix transform = new Matrix();
        // If front facing the sensor do not equal to the screen
        boolean isFrontFacing = (((int) SettingsManager.get(SettingsManager.CAMERA_FACING)
                .getValue()) == CameraCharacteristics.LENS_FACING_FRONT);
        // The x axis is always negated. Front-facing cameras also negate y.
        transform.setScale(-1, isFrontFacing ? -1 : 1); // Take account for mirroring
        transform.postRotate(SettingsManager.getDisplayOrientation(
                SettingsManager.getCurrentCameraId()));
        // Sensor width is paired with preview height and sensor height with preview width. This
        // matches a quarter-turn display rotation, where the axes swap.
        transform.postScale(sr.width()/pr.height(), sr.height()/pr.width());
        // return coordinates w.r.t. to the top left of the sensor
        // instead of the center
        transform.postTranslate(sr.left + sr.width()/2, sr.top + sr.height()/2);
        float[] xformPr = {wl.x, wl.y};
        float[] xformSr = new float[2];
        transform.mapPoints(xformSr, xformPr);
        PointF cl = new PointF(xformSr[0], xformSr[1]);
        if (Util.DEBUG) {
            Log.d(TAG, "convertToSensorCoords" +
                    " wl:" + wl +
                    " cl:" + cl +
                    " pr:" + pr +
                    " sr:" + sr);
        }
        return cl;
    }

    private static RectWrapper getPreviewRect(PreviewSize surfaceSize) {
        // world coordinates x-axis pointing right.
        // world coordinates y-axis pointing up.
        RectF viewport = new RectF(CameraApp.getInstance().getPreviewRect());
        PointF size = new PointF(surfaceSize.width, surfaceSize.height);

        // This flips y so it points up. For a 1080x1920 surface filling the viewport, the rect is
        // (-540, 960, 540, -960), so top is greater than bottom.
        RectWrapper pr = new RectWrapper(
                viewport.left - size.x/2,
                size.y - viewport.top - size.y/2,
                viewport.right - size.x/2,
                size.y - viewport.bottom - size.y/2);
        return pr;
    }

    // return the sub-rect of the sensor w.r.t. to the top left corner of the sensor
    private static Rect getActiveSensorRect() {
        Rect sr = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Size camPreviewSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
        PreviewSize previewSize = new PreviewSize(camPreviewSize);
        float ratio = previewSize.getAspectRatio();
        float zoom = SettingsManager.get(SettingsManager.ZOOM).getValue();
        int zoomedHeight = (int)(sr.height() * zoom);
        int previewWidth = (int)(zoomedHeight * ratio);
        int srWidth = (int)(sr.width() * zoom);
        int srHeight = (int)(srWidth / ratio);
        // fit by height when the resulting width stays inside the sensor
        if (previewWidth < sr.width()) {
            srHeight = zoomedHeight;
            srWidth = previewWidth;
        }
        // The result is relative to the sensor's own top-left, and any active-array offset is
        // dropped. With a 4000x3000 array, zoom 1 and a 16:9 preview, the fit-by-height width of
        // 5333 is too wide, so the rect is (0,375,4000,3625). At zoom 0.5 it fits by height:
        // 2666x1500 at (667,750,3333,2250).
        sr = new Rect((sr.width() - srWidth)/2, (sr.height() - srHeight)/2,
                (sr.width() + srWidth)/2, (sr.height() + srHeight)/2);
        return sr;
    }
}
