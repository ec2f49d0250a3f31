package com.motorola.camera.ui.widgets.gl.trig;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class is a small utility to calculate the intersection points of a line and a circle.
 */

public class CircleLine {

    /**
     * This function calculates if a line intersects the circle, returning the points calculated for
     * each intersection.
     */
    public static List<PointF> getCircleLineIntersectionPoint(PointF line1, PointF line2, PointF center, float radius) {
        // 1) Translate line1 to be the origin, i.e. (0,0); line2 and center are translated accordingly.
        float x1 = line2.x - line1.x;
        // Direction d = line2 - line1 and center offset f = center - line1. Points on the line are
        // line1 - t * d, which is why the results below subtract.
        float y1 = line2.y - line1.y;

        float x2 = center.x - line1.x;
        float y2 = center.y - line1.y;

        // A is |d|². When line1 equals line2 it is 0, so B and C become NaN or infinite, and the
        // secant branch returns points with NaN coordinates.
        float A = x1 * x1 + y1 * y1;
        // B and C are already divided by A, so the quadratic is normalized.
        float B = (x1 * x2 + y1 * y2) / A;
        float C = (x2 * x2 + y2 * y2 - radius * radius) / A;

        // Roots are t = -B ± sqrt(B² - C). Example: line (0,0)-(1,0), center (0,0), radius 1 gives
        // A=1, B=0, C=-1, t=±1 and points (-1,0) and (1,0).
        float halfDiscriminant = B * B - C;

        float t1, t2;
        PointF p1, p2;

        if (halfDiscriminant < 0) {
            // No intersection between the line and the circle.
            return Collections.emptyList();
        } else if (halfDiscriminant == 0) {
            // Line is tangential(just touches the circle).
            float squareRoot = (float) Math.sqrt(halfDiscriminant);
            t1 = -B + squareRoot;

            p1 = new PointF(line1.x - x1 * t1, line1.y - y1 * t1);

            return Collections.singletonList(p1);
        } else {
            // Line is a secant, ie. line enters and then leaves te circle, crossing it on two points.
            float squareRoot = (float) Math.sqrt(halfDiscriminant);
            t1 = -B + squareRoot;
            t2 = -B - squareRoot;

            p1 = new PointF(line1.x - x1 * t1, line1.y - y1 * t1);
            p2 = new PointF(line1.x - x1 * t2, line1.y - y1 * t2);

            return Arrays.asList(p1, p2);
        }
    }

    /**
     * Compares squared distances, which order the same way as distances. Ties keep the earlier
     * point, and an empty list returns a new PointF at (0,0).
     */
    public static PointF chooseClosestIntersection(List<PointF> intersectionPoints, PointF nextPoint) {
        PointF bestIntersection = new PointF();
        float minDistance = Float.MAX_VALUE;

        for (PointF point : intersectionPoints) {
            float distance2 = distance2(point, nextPoint);

            if (distance2 < minDistance) {
                minDistance = distance2;
                bestIntersection = point;
            }
        }

        return bestIntersection;
    }

    // Not making use of the square root to improve performance.
    public static float distance2(PointF a, PointF b) {
        float x = a.x - b.x;
        float y = a.y - b.y;

        return x * x + y * y;
    }

    public static float distance(PointF a, PointF b) {
        return (float) Math.sqrt(distance2(a, b));
    }
}
