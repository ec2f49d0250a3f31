/*
 * Callback type that receives the map from camera id to characteristics produced by the
 * characteristics scan.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraCharacteristics;

import java.util.Map;

public interface GetCharacteristicsListener
        extends CallableListener<Map<String, CameraCharacteristics>> {}
