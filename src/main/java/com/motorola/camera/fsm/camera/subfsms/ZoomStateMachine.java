package com.motorola.camera.fsm.camera.subfsms;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Arrays;
import java.util.Objects;

/**
 * State machine to handle zoom requests.
 */
public class ZoomStateMachine extends SubStateMachine<ZoomStateMachine.ZoomListener> {
    private static final String TAG = ZoomStateMachine.class.getSimpleName();

    private static final float EPSILON = 0.001f;

    /**
     * Optical heights used only to scale the magnetic ranges around the segment starts.
     */
    public static final float W_OPT_HEIGHT = 72;

    public static final float UW_OPT_HEIGHT = 42;

    public static final float MAGNETIC_OFFSET_X = 0.1f;

    public static final float DIGITAL_HEIGHT = 82;


    public enum ZoomState {
        NOT_ZOOMED, ZOOMING, ZOOMED
    }

    private static final float DEFAULT_MIN_ZOOM_X = 1;

    // Define constants for smooth zoom
    private static final float SMOOTH_ZOOM_STEP = 0.03f;

    /**
     * Indicates if the next capture result is the first one after a zoom request.
     */
    private boolean mFirstFrame = false;

    /**
     * Current state of zoom.
     */
    private ZoomState mZoomState;

    /**
     * Zoom target at the start of the current gesture.
     */
    private float mBaseZoom = 1f;

    /**
     * Current value of zoom target.
     */
    private float mZoomTarget = 1f;

    /**
     * Current value of the MOT_MOD_ZOOM_CUR.
     */
    private int mModCurrentZoom = 100;

    /**
     * Expected number of zoom blending segments (UW, W, T).
     */
    private static final int SEGMENTS_SIZE = 3;

    private float[] mMagneticX;

    private Handler mHandler = new Handler();

    private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    public enum ZOOM_SEGMENT {
        /**
         * Ultra-wide segment start.
         */
        UW,

        /**
         * Wide segment start.
         */
        W,

        /**
         * Tele segment start.
         */
        T
    }


    // Indices into the magnetic offset array
    public enum MAGNETIC_X {
        W_MIN,
        UW_MAX,
        T_MIN,
        W_MAX
    }

    public ZoomStateMachine() {
        ((WindowManager) CameraApp.getInstance().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(mDisplayMetrics);
        resetState();
    }

    @Override
    public void onCaptureCompleted(String cameraId, CaptureResult result) {
        String currentCameraId = SettingsManager.getCurrentCameraId();
        // Results from any camera other than the current one are ignored.
        if(!Objects.equals(currentCameraId,cameraId)) {
            return;
        }
        // Runs on the looper of the thread that built this machine, so zoom state is not touched
        // from the capture callback thread.
        mHandler.post(() -> {
            if (SettingsHelper.isHasselblad()) {
                ZoomState oldZoomState = mZoomState;
                Byte zoomMoving = CustomKeyHelper.ZOOM_MOVING_KEY.getValue(cameraId, result);
                Integer zoomLevel = CustomKeyHelper.ZOOM_LEVEL_KEY.getValue(cameraId, result);
                // 100 is the unzoomed level; it drives NOT_ZOOMED below and is passed to listeners
                // as both target and current zoom.
                if (zoomLevel == null) zoomLevel = 100; // default
                SettingsManager.set(SettingsManager.MOT_MOD_ZOOM_CUR, zoomLevel);

                if (Util.VERBOSE) Log.v(TAG, "RC ZoomLevel: " + zoomLevel + " ZoomMoving:" + zoomMoving);

                if ((zoomMoving != null) && (zoomMoving == 1)) {
                    mZoomState = ZoomState.ZOOMING;
                } else {
                    mZoomState = (zoomLevel == 100 ? ZoomState.NOT_ZOOMED : ZoomState.ZOOMED);
                }

                // only notify if the state or value has changed
                if (mModCurrentZoom != zoomLevel || mZoomState != oldZoomState) {
                    for (ZoomListener l : getListeners()) {
                        l.onZoomStateChange(mZoomState, zoomLevel, zoomLevel);
                    }
                }
                mModCurrentZoom = zoomLevel;

            } else if (mFirstFrame) {
                /**
                 * Now that we receive a new sensor update, only update zoom state for the
                 * first frame received.
                 *
                 * If we have reached the requested zoom level, mark ourselves as finished
                 * zooming. otherwise, mark ourselves in a zooming state.
                 */
                mFirstFrame = false;
                float currZoom = (float) SettingsManager.get(SettingsManager.ZOOM).getValue();
                // A crop of 1 reports NOT_ZOOMED even when the target differs.
                mZoomState = isEqual(((float) SettingsManager.get(SettingsManager.ZOOM).getValue()), DEFAULT_MIN_ZOOM_X) ? ZoomState.NOT_ZOOMED
                        : (isEqual(mZoomTarget, currZoom) ? ZoomState.ZOOMED : ZoomState.ZOOMING);
                for (ZoomListener l : getListeners()) {
                    l.onZoomStateChange(mZoomState, mZoomTarget, currZoom);
                }
            }
        });
    }

    @Override
    public void resetState() {
        mZoomState = ZoomState.NOT_ZOOMED;
        mZoomTarget = 1;
        mBaseZoom = 1;
    }

    /**
     * Accept the new zoom targeting value
     *
     * @param context {{@link FsmContext}}
     */

    public void zoom(FsmContext context, String cameraId) {

        /**
         * Start from the current zoom value.
         */
        setZoomTarget((float) SettingsManager.get(SettingsManager.ZOOM).getValue());

        // Check for gesture values to adjust the target zoom.
        Bundle zoomBundle = context.getBundle(FsmContext.BundleType.ZOOM);
        if (zoomBundle != null) {
            int type = zoomBundle.getInt("TYPE");
            float value = zoomBundle.getFloat("VALUE");
            int orientation = zoomBundle.getInt("ORIENTATION");
            boolean isFirstEvent = zoomBundle.getBoolean("START_ZOOM", false);
            // The base is taken only on the first event of a gesture; clearing the flag in the
            // bundle stops later events from resetting it.
            if (isFirstEvent) {
                mBaseZoom = mZoomTarget;
                zoomBundle.putBoolean("START_ZOOM", false);
            }
            if (Trigger.DragType.PINCH.ordinal() == type) {
                setZoomTarget(convertZoom(value, orientation));
            } else if (Trigger.DragType.SCROLL.ordinal() == type) {
                // The direction is inversed for these orientations
                boolean isSwap = (orientation == 270 || orientation == 180);
                setZoomTarget(convertZoom(isSwap ? -value : value, orientation));
            }
        }

        float currZoom = ((float) SettingsManager.get(SettingsManager.ZOOM).getValue());

        /**
         * Smooth zoom.
         * If the distance between current zoom and the target zoom is smaller than
         * twice the smooth zoom step, jump to the target zoom; otherwise move
         * one step toward it.
         */
        if (Math.abs(currZoom - mZoomTarget) < 2 * SMOOTH_ZOOM_STEP) {
            smoothZoom(mZoomTarget, cameraId, context);
        } else {
            if (mZoomTarget > currZoom) {
                smoothZoom(currZoom + SMOOTH_ZOOM_STEP, cameraId, context);
            } else {
                smoothZoom(currZoom - SMOOTH_ZOOM_STEP, cameraId, context);
            }
        }
        mZoomState = ZoomState.ZOOMING;
        mFirstFrame = true;
    }

    /**
     * Smooth the zoom while zooming.
     *
     * @param zoomValue Crop fraction of the active array to apply
     */
    protected void smoothZoom(float zoomValue, String cameraId, FsmContext context) {
        if (Util.VERBOSE) Log.v(TAG, "smoothZoom " + zoomValue);
        //update system zoom value
        updateZoomToSettings(cameraId, zoomValue);
        //update capture parameter, snapping to segment boundaries within the magnetic range
        if (SettingsManager.isCurrentZoomBlendingCamera()) {
            float[] zoomSegment = JsonConfig.getZoomBlendingSegments();
            float currZoom = ((float) SettingsManager.get(SettingsManager.ZOOM).getValue());
            // Computed once and kept for this instance; it is retried only while it is still null,
            // e.g. when no blending segments are configured.
            if (mMagneticX == null) {
                mMagneticX = getMagneticOffsetX();
            }

            if ((zoomSegment != null) && (zoomSegment.length == SEGMENTS_SIZE) && (mMagneticX != null)) {
                float inverseCurZoom = 1 / currZoom;
                // Ratios in (UW_MAX, W_MIN) snap to the wide start and ratios in (W_MAX, T_MIN) to
                // the tele start. Only the crop rect is snapped; ZOOM keeps the unsnapped value
                // written above.
                if ((inverseCurZoom > mMagneticX[MAGNETIC_X.UW_MAX.ordinal()]) &&
                        (inverseCurZoom < mMagneticX[MAGNETIC_X.W_MIN.ordinal()])) {
                    zoomValue = 1 / zoomSegment[ZOOM_SEGMENT.W.ordinal()];
                } else if ((inverseCurZoom > mMagneticX[MAGNETIC_X.W_MAX.ordinal()]) &&
                        (inverseCurZoom < mMagneticX[MAGNETIC_X.T_MIN.ordinal()])) {
                    zoomValue = 1 / zoomSegment[ZOOM_SEGMENT.T.ordinal()];
                }
            }
        }
        Rect newRect = getZoomRect(cameraId, zoomValue);
        for (RequestWrapper rw : context.getModeSetup().getStreamingRequests()) {
            rw.mBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
        }
    }

    /**
     * Update the zoom value to system cache.
     *
     * @param value Crop fraction of the active array
     * @return Updated crop rectangle.
     */
    protected Rect updateZoomToSettings(String cameraId, float value) {
        if (Util.VERBOSE) Log.v(TAG, "updateZoomToSettings " + value);

        Rect newRect = getZoomRect(cameraId, value);
        // update cache crop region for current active camera
        if (cameraId.equals(SettingsManager.getCurrentCameraId())) {
            SettingsManager.set(SettingsManager.ZOOM_CROP_REGION, newRect);
        } else {
            SettingsManager.set(SettingsManager.ZOOM_CROP_REGION_SLV, newRect);
        }
        // write into cache
        SettingsManager.set(SettingsManager.ZOOM, value);
        return newRect;
    }

    /**
     * Centred crop of the active array scaled by value. A 4000x3000 array at 0.5 gives (1000, 750,
     * 3000, 2250); in full-height mode only the width is cropped.
     */
    public static Rect getZoomRect(String cameraId, float value) {
        Rect activePixel = SettingsManager.getCameraCharacteristic(cameraId, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int width = (int) (activePixel.width() * value);
        Rect newRect;
        if (SettingsHelper.isZoomCropFullHeight()) {
            newRect = new Rect(
                    (activePixel.width() - width) / 2,
                    0,
                    (activePixel.width() + width) / 2,
                    activePixel.height());
        } else {
            int height = (int) (activePixel.height() * value);
            newRect = new Rect(
                    (activePixel.width() - width) / 2,
                    (activePixel.height() - height) / 2,
                    (activePixel.width() + width) / 2,
                    (activePixel.height() + height) / 2
            );
        }
        if (Util.VERBOSE) Log.v(TAG, "new Zoom crop rect " + newRect);
        return newRect;
    }

    public static float getMinZoomX() {
        if (SettingsManager.isCurrentZoomBlendingCamera()) {
            float[] zoomSegment = JsonConfig.getZoomBlendingSegments();
            // Returns the ultra-wide segment start, which is below 1 when the ultra-wide lens is
            // configured.
            if (zoomSegment != null && zoomSegment.length > 1) {
                return zoomSegment[0];
            }
        }
        return DEFAULT_MIN_ZOOM_X;
    }

    public static float[] getMagneticOffsetX() {
        float[] zoomSegment = JsonConfig.getZoomBlendingSegments();
        float[] magneticOffset = null;
        if ((zoomSegment != null) && zoomSegment.length == SEGMENTS_SIZE) {
            // Each entry is in zoom-ratio units, in the order of MAGNETIC_X. With segments {0.6,
            // 1, 2} and max zoom 10: W_MIN 1.1, UW_MAX ≈ 0.931, T_MIN 2.1, W_MAX ≈ 1.986.
            final float maxZoom = SettingsManager.getMaxSupportedZoom();
            final int UW = ZOOM_SEGMENT.UW.ordinal();
            final int W = ZOOM_SEGMENT.W.ordinal();
            final int T = ZOOM_SEGMENT.T.ordinal();
            // The magnetic range around each segment start is scaled by the ratio
            // of the optical heights of the neighbouring segments.
            magneticOffset = new float[]{
                    zoomSegment[W] + MAGNETIC_OFFSET_X,
                    zoomSegment[W] - (zoomSegment[W] - zoomSegment[UW]) / UW_OPT_HEIGHT
                            * W_OPT_HEIGHT / (zoomSegment[T] - zoomSegment[W]) * MAGNETIC_OFFSET_X,
                    zoomSegment[T] + MAGNETIC_OFFSET_X,
                    zoomSegment[T] - (zoomSegment[T] - zoomSegment[W]) / W_OPT_HEIGHT
                            * DIGITAL_HEIGHT / (maxZoom - zoomSegment[T]) * MAGNETIC_OFFSET_X
            };
        }
        if (Util.DEBUG) {
            Log.d(TAG, "magnetic offset: " + Arrays.toString(magneticOffset));
        }
        return magneticOffset;
    }

    /**
     * @param value       The delta of the gesture value
     * @param orientation Orientation of mobile
     * @return the target zoom base on logarithmic ratio
     */
    public float convertZoom(float value, int orientation) {
        float minZoomX = getMinZoomX();
        float change;
        if (Math.abs(value) > EPSILON) {
            // Height dpi at 0/180 and width dpi otherwise, so the same physical drag length gives
            // the same zoom change in any orientation.
            float density = (orientation == 0 || orientation == 180) ? mDisplayMetrics.ydpi : mDisplayMetrics.xdpi;
            float dpi = density * 1.7f;
            // Exponential mapping from the gesture delta, relative to the zoom at gesture start.
            // With base crop 0.5 and an exponent term of 2, change is 4, so the result is crop
            // 0.25.
            change = (float) Math.exp(-value / dpi * Math.log(SettingsManager.getMaxSupportedZoom())) / mBaseZoom;
            change = Math.max(Math.min(SettingsManager.getMaxSupportedZoom(), change), minZoomX);
        } else {
            change = 0;
        }
        // Zero marks a delta within EPSILON, which keeps the current target; a clamped change is
        // never zero while minZoomX is positive.
        float actualZoom = (change == 0) ? mZoomTarget : 1 / change;
        if (Util.VERBOSE) {
            Log.v(TAG, "base: " + mBaseZoom + ", change: " + change + ", final: " + actualZoom);
        }
        return actualZoom;
    }

    /**
     * @param value The absolute zoom value
     * @return always true
     */
    public boolean setZoomTarget(float value) {
        float minZoomX = getMinZoomX();
        // Crop fraction is bounded to [1/maxZoom, 1/minZoomX]. With min 0.6 and max 10 that is
        // [0.1, about 1.667].
        mZoomTarget = Math.max(
                Math.min(1 / minZoomX, value),
                1 / SettingsManager.getMaxSupportedZoom());
        return true;
    }

    /*
    Sets the crop region of the given request to the current zoom.
     */
    public void buildZoomRect(String cameraId, CaptureRequest.Builder builder) {
        // Writes the cached zoom back so that the crop cache matches this camera's active array
        // size.
        Rect newRect = updateZoomToSettings(cameraId, (float) SettingsManager.get(SettingsManager.ZOOM).getValue());
        builder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
    }

    /**
     * Update zoom if jumping from one camera id to another
     *
     * @param hostZoom Zoom ratio to jump to
     * @param cameraId Camera to apply the zoom to
     */
    public void updateJumpValue(float hostZoom, String cameraId,FsmContext context) {
        //update mZoomTarget to the crop fraction of the new zoom ratio
        mZoomTarget = 1 / hostZoom;
        // Sets the crop fraction directly, without the clamp in setZoomTarget and without
        // stepping, so the jump lands in one request.
        smoothZoom(mZoomTarget, cameraId, context);
    }

    private static boolean isEqual(float x, float y) {
        return Math.abs(x - y) < EPSILON;
    }

    public interface ZoomListener {
        void onZoomStateChange(ZoomState state, float zoomTarget, float currZoom);
    }
}
