/*
 * Records whether the focus or camera key is held by writing a boolean flag into the FsmContext
 * bundle chosen at construction.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;
import android.view.KeyEvent;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreCameraKeyStatusRunnable extends CameraRunnable {

    private FsmContext.BundleType mBundleType;

    public StoreCameraKeyStatusRunnable(FsmContext.BundleType bundleType) {
        mBundleType = bundleType;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        Bundle bundle = (Bundle)obj;
        if (bundle == null) {
            return;
        }
        // A null event, or a Bundle without a KEY_EVENT entry, returns early and leaves any
        // earlier flags unchanged.
        KeyEvent keyEvent = bundle.getParcelable("KEY_EVENT");
        if (keyEvent == null){
            return;
        }
        // Other key codes are ignored. A flag is true only for ACTION_DOWN, so ACTION_UP sets it
        // back to false.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_FOCUS) {
            fsmContext.getBundle(mBundleType).putBoolean("FOCUS_KEY_PRESSED",
                    keyEvent.getAction() == KeyEvent.ACTION_DOWN);
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            fsmContext.getBundle(mBundleType).putBoolean("CAMERA_KEY_PRESSED",
                    keyEvent.getAction() == KeyEvent.ACTION_DOWN);
        }
    }
}
