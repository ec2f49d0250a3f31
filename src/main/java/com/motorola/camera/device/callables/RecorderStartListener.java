/*
 * Marker type narrowing CallableListener to Long results, adding no methods.
 */
package com.motorola.camera.device.callables;

public interface RecorderStartListener extends CallableListener<Long> {}
