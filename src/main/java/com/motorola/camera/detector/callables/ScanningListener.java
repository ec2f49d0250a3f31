package com.motorola.camera.detector.callables;

import com.motorola.camera.device.callables.CallableListener;

/**
 * Listener for completion handler interface for scanning callables.
 */
public interface ScanningListener extends CallableListener<Void> {

}
