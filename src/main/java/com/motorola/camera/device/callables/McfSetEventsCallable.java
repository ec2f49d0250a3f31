/*
 * Passes the stored McfParameters to Mcf.setEvents, but only while Mcf reports that it has
 * started.
 */
package com.motorola.camera.device.callables;

import androidx.annotation.NonNull;

import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfParameters;

public class McfSetEventsCallable extends CameraCallable<Void> {
    private static final String TAG = McfSetEventsCallable.class.getSimpleName();

    private McfParameters mParameters;

    public McfSetEventsCallable(CallableListener listener, McfParameters parameters) {
        super(null, listener);
        mParameters = parameters;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        if (!Mcf.isStarted()) {
            // Not started is reported as success too, so the listener cannot tell a skipped call
            // from a made one.
            return new CallableReturn<>((Void) null);
        }
        Mcf.setEvents(mParameters);

        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
