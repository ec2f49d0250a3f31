/*
 * Fixes CallableListener's result type to Surface and adds no methods.
 */
package com.motorola.camera.device.callables;

import android.view.Surface;

public interface RecorderPrepareListener extends CallableListener<Surface> { }
