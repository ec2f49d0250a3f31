package com.motorola.camera.device.exception;

/**
 * Named camera error types. A type can also be built from a
 * {@code com.motorola.camera.utility.Error}, named by its hex error code.
 */
public class CameraErrorTypes {

    /**
     * Camera could not be opened.
     */
    public static final CameraErrorTypes CAMERA_OPEN_ERROR =
            new CameraErrorTypes("CAMERA_OPEN");

    /**
     * Camera is disabled.
     */
    public static final CameraErrorTypes CAMERA_DISABLED_ERROR =
            new CameraErrorTypes("CAMERA_DISABLED");

    /**
     * Unknown camera error.
     */
    public static final CameraErrorTypes CAMERA_ERROR_UNKNOWN =
            new CameraErrorTypes("UNKNOWN");

    /**
     * Camera server died.
     */
    public static final CameraErrorTypes CAMERA_ERROR_SERVER_DIED =
            new CameraErrorTypes("CAMERA_SERVER_DIED");

    /**
     * Video recorder start call failed.
     */
    public static final CameraErrorTypes VID_REC_START_ERR =
            new CameraErrorTypes("VID_REC_START_ERR");

    /**
     * equals is not overridden, so two instances with the same name are still unequal.
     */
    private final String mName;

    public CameraErrorTypes(final String type) {
        mName = type;
    }

    public CameraErrorTypes(final com.motorola.camera.utility.Error error) {
        // Eight-digit, zero-padded upper-case hex: an error code of 255 gives the name "000000FF".
        mName = String.format("%08X", error.getError());
    }

    public String getName() {
        return mName;
    }
}
