/*
 * Runs after a transition to send MCF the current device orientation. The orientation is first
 * corrected against the active camera's lens facing and sensor orientation, read from
 * SettingsManager. The base CameraRunnable step runs first, then a new McfParameters carrying only
 * that orientation goes to Mcf.setEvents.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.hardware.camera2.CameraCharacteristics;

import com.motorola.camera.OrientationEvent;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.settings.SettingsManager;

/**
 * A {@link CameraRunnable} that is executed after a transition has happened which updates the mcf
 * orientation
 */
public class McfUpdateOrientationRunnable extends CameraRunnable {

    private static final String TAG = McfUpdateOrientationRunnable.class.getSimpleName();

    @Override
    public void run(StateKey key, FsmContext context, Object params) {
        // The base class's run step happens before the orientation update.
        super.run(key, context, params);

        int correctDeviceOrientation = Util.correctOrientationRelativeToSensor(OrientationEvent.getOrientation(),
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING).intValue(),
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION).intValue());

        // A new parameter object is built on every run, and orientation is its only field set
        // here.
        McfParameters params2 = new McfParameters();
        params2.setOrientation(correctDeviceOrientation);
        Mcf.setEvents(params2);
    }
}
