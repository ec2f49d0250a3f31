/*
 * Holds the name string of the app's camera-control permission.
 */
package com.motorola.camera;

public final class Manifest {
    public static final class permission {
        public static final String CONTROL_CAMERA = "com.motorola.camera.permission.CONTROL_CAMERA";
    }
}
