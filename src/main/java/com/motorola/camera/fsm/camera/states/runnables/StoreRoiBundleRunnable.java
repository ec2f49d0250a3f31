/*
 * Builds region-of-interest data for a touch. The parent copies the event Bundle into the ROI
 * bundle, then this class adds a square size, a weight and the current surface size. A static
 * helper builds a default density-scaled rect.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.utility.DisplayMetricsHelper;

/**
 * Create a region of interest rectangle at the current touch ROI coordinates.
 *
 */
public class StoreRoiBundleRunnable extends StoreFocusRunnable {
    private static final int BRACKET_MDPI_SIZE = 80;
    private static final float BRACKET_SIZE_FACTOR = 0.15f;
    private final float mBracketSize;

    public StoreRoiBundleRunnable() {
        super(FsmContext.BundleType.ROI);
        // Density is read once here, so this size stays fixed for the life of the runnable.
        mBracketSize = BRACKET_MDPI_SIZE
                * DisplayMetricsHelper.getDisplayMetrics(CameraApp.getInstance()).density;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object event) {
        // The parent copies the event into the ROI bundle first, so the keys written below replace
        // any same-named keys from the event.
        super.run(fromState, fsmContext, event);
        Bundle bundle = fsmContext.getBundle(FsmContext.BundleType.ROI);
        if (event != null) {
            float bracketSize;
            // The fixed size is 80 times density, for example 160 at density 2.0. Otherwise it is
            // 15% of the larger active array side, for example 600 for a 4000 by 3000 array.
            if (SettingsHelper.isBracketSizeFixed()) {
                bracketSize = mBracketSize;
            } else {
                Rect activeRect = SettingsManager
                        .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                bracketSize = Math.max(activeRect.width(), activeRect.height());
                bracketSize *= BRACKET_SIZE_FACTOR;
            }

            // The float is truncated, and the same value is stored as both width and height, which
            // gives a square.
            int size = (int) (bracketSize);
            bundle.putInt("ROI_WIDTH",size);
            bundle.putInt("ROI_HIGHT",size);
            bundle.putInt("ROI_WEIGHT",
                    (int) SettingsManager.get(SettingsManager.ROI_WEIGHT).getValue());
            Point surfaceSize = SettingsManager.get(SettingsManager.SURFACE_SIZE).getValue();
            bundle.putInt("SURFACE_WIDTH",surfaceSize.x);
            bundle.putInt("SURFACE_HEIGHT",surfaceSize.y);
        }
    }

    /**
     * Get a default ROI region of the bracket size, centered horizontally on the origin.
     *
     * @param sensorOrientation The vertical offset applied to the rect
     * @return A RectWrapper wrapping the rect
     */
    public static RectWrapper getDefaultTouchRect(float sensorOrientation) {
        float size = BRACKET_MDPI_SIZE
                * DisplayMetricsHelper.getDisplayMetrics(CameraApp.getInstance()).density;
        // With size 160 this gives left -80, top 80, right 80 and bottom -80, before every y is
        // shifted by sensorOrientation.
        RectF rect = new RectF(-size / 2.0f, size / 2.0f, size / 2.0f, -size / 2.0f);
        rect.offset(0, sensorOrientation);

        return new RectWrapper(rect);
    }
}
