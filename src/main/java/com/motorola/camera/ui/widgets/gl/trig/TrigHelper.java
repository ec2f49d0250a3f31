/*
 * Small 2D helpers: one places a point at a distance and an angle in degrees from an origin, the
 * other rotates a point about (0,0).
 */
package com.motorola.camera.ui.widgets.gl.trig;

import android.graphics.PointF;

public class TrigHelper {
    public static PointF getPosition(PointF origin, float distance, float angle) {
        double radians = Math.toRadians(angle);
        PointF position = new PointF();

        // Y is subtracted, so angle 90 and distance 10 from (0,0) give (0,-10).
        position.set(origin.x + (float) (distance * Math.cos(radians)), origin.y - (float) (distance * Math.sin(radians)));

        return position;
    }

    public static PointF getPositionAfterRotation(PointF point, float angle) {
        double radians = Math.toRadians(angle);

        // Standard rotation about the origin: (1,0) turned by 90 degrees gives about (0,1).
        return new PointF((float) (point.x * Math.cos(radians) - point.y * Math.sin(radians)),
                (float) (point.y * Math.cos(radians) + point.x * Math.sin(radians)));
    }
}
