/*
 * Listener type for callables whose result is a capture request builder.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CaptureRequest.Builder;

public interface CreateCaptureRequestListener extends CallableListener<Builder> {
}
