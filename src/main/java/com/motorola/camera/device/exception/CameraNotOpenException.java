package com.motorola.camera.device.exception;

/**
 * Exception thrown for situations when camera is attempted to be used before
 * opening it
 */
public class CameraNotOpenException extends Exception {
    /**
     * Fixed serial version, since this class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;
}
