/*
 * Maps progress to one sine pulse rising from 0 to 1 at 1/cycles, falling back to 0 at 2/cycles,
 * then holding 0.
 */
package com.motorola.camera.ui.interpolator;

import android.view.animation.Interpolator;

public class HeartbeatInterpolator implements Interpolator {

    private float mCycles;

    public HeartbeatInterpolator(float cycles) {
        // Keeps only the fractional part plus 2, for example 3.5 gives 2.5.
        mCycles = (cycles % 1) + 2;
    }

    @Override
    public float getInterpolation(float input) {
        float offset = 1f / (2f * mCycles);
        if (input > (2f / mCycles)) { return 0f; }
        return 0.5f + 0.5f * (float)Math.sin(Math.PI * mCycles * (input - offset));
    }
}
