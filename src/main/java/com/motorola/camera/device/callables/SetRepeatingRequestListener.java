/*
 * Base for repeating-request listeners that supplies an empty onCaptureBufferLost, so subclasses
 * override it only when lost buffers matter.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

@SuppressWarnings("unused")
public abstract class SetRepeatingRequestListener extends CaptureRequestListener{

    /**
     * Does nothing by default.
     */
    @Override
    public void onCaptureBufferLost(final CaptureRequest request, final Surface target, final long frameNumber) {}

}
