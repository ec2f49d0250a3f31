/*
 * The constructor flag picks the rule. A mounted-type guard passes only when the event's
 * SDCARD_MOUNTED is true. An unmounted-type guard passes only when the event's LOCATION int is
 * present and not 1.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * A guard runnable to hold state transitions until <code>SDCARD_MOUNTED</code> or 
 * <code>SDCARD_UNMOUNTED</code> flag is updated.
 */
public class MediaMountedGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    boolean mMediaMounted;

    public MediaMountedGuardRunnable(boolean isMounted) {
        mMediaMounted = isMounted;
    }

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        Bundle bundle = (Bundle) params;
        // A missing LOCATION defaults to 1, so an unmounted-type guard blocks. For example,
        // LOCATION 0 makes it pass.
        boolean locationUpdated = bundle.getInt("LOCATION", 1) == 1;
        boolean mediaMount = bundle.getBoolean("SDCARD_MOUNTED");
        boolean result;

        if (mMediaMounted) {
            result = mediaMount;
        } else if (locationUpdated) {
            result = false;
        } else {
            result = true;
        }
        
        return result;
    }
}
