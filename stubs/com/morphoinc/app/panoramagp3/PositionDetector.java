/*
 * Stand-in for com.morphoinc.app.panoramagp3.PositionDetector of the vendor's PanoramaGP3 SDK (no
 * registry serves it). It reports 0 while the frame centre stays inside the output area and -1
 * once it leaves it across the sweep.
 */
package com.morphoinc.app.panoramagp3;

public class PositionDetector {
    private final int mDirection;
    private final int mMaxWidth;
    private final int mMaxHeight;

    public PositionDetector(int direction, int maxWidth, int maxHeight, int previewWidth,
            int previewHeight, MorphoPanoramaGP3.InitParam initParam, int cameraOrientation,
            boolean isFrontCamera) {
        mDirection = direction;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public int detect(double centerX, double centerY) {
        boolean horizontal = mDirection == 0 || mDirection == 1;
        double across = horizontal ? centerY : centerX;
        int limit = horizontal ? mMaxHeight : mMaxWidth;
        return across < 0 || across > limit ? -1 : 0;
    }
}
