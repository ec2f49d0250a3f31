package com.motorola.camera.device.exception;

/**
 * An exception that will be thrown when the drive state is unknown
 */
public class DriveStateUnknownException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a cause, so the message is the cause's toString, or null if the cause is null.
     */
    public DriveStateUnknownException(Throwable throwable) {
        super(throwable);
    }
}
