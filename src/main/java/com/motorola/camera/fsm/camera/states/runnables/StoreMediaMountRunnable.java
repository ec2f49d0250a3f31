/*
 * Derives an SD card mounted flag from the event Bundle and stores it in the FsmContext bundle
 * chosen at construction.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreMediaMountRunnable extends CameraRunnable{

    private FsmContext.BundleType mBundleType;

    public StoreMediaMountRunnable(FsmContext.BundleType bundleType){
        mBundleType = bundleType;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj){
        super.run(fromState, fsmContext, obj);
        Bundle bundle = (Bundle)obj;
        boolean mounted = bundle.getBoolean("SDCARD_MOUNTED", false);
        int location = bundle.getInt("LOCATION", 1);
        // Only an unmounted report with location 2 stores false. An empty Bundle reads as false
        // and 1, so true is stored. The event must be a non-null Bundle.
        boolean unmounted = !mounted && location == 2;
        fsmContext.getBundle(mBundleType).putBoolean("SDCARD_MOUNTED", !unmounted);
    }

}
