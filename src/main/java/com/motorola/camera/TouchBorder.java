package com.motorola.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.DisplayMetricsHelper;

/**
 * Determine the allowed touch area of the screen.
 */
public class TouchBorder {

    private static final String TAG = TouchBorder.class.getSimpleName();

    // Padding in dp around the surface edges where touches are ignored
    private static final int DEAD_ZONE_PADDING = 10;

    /**
     * Not instantiable; only the static check is offered.
     */
    private TouchBorder() {}

    /**
     * Determines if a touch event is allowed in the "touchable" area of the screen.
     * @param x The x coordinate of the touch location
     * @param y The y coordinate of the touch location
     * @return True if allowed, else False
     */
    public static boolean isTouchAllowed(float x, float y) {

        // The SURFACE_SIZE setting value is cast to a Point, so it must hold one.
        Point size = SettingsManager.get(SettingsManager.SURFACE_SIZE).getValue();

        RectF allowed = new RectF(0, 0, size.x, size.y);
        Context context = CameraApp.getInstance();
        DisplayMetrics metrics = DisplayMetricsHelper.getDisplayMetrics(context);
        // Converts the dp padding to pixels. For example, at density 3.0 the padding is 30px.
        float padding = DEAD_ZONE_PADDING * metrics.density;
        // Shrinks every side by the padding. On a 1080x1920 surface at density 3.0, the allowed
        // area is x 30..1050 and y 30..1890.
        allowed.inset(padding, padding);

        if (Util.VERBOSE) {
            Log.v(TAG, "allowed: " + allowed + ", padding: " + DEAD_ZONE_PADDING + ", touch: " + x + "x" + y);
        }

        // RectF.contains treats left/top as inside and right/bottom as outside. It returns false
        // for an empty rect, so a surface narrower than twice the padding rejects every touch.
        return allowed.contains(x, y);
    }
}
