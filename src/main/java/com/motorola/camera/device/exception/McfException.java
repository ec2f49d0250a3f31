/*
 * Checked base exception that can be built empty or with a message and a wrapped cause.
 */
package com.motorola.camera.device.exception;

/**
 * Base class for MCF specific exceptions
 */
public class McfException extends Exception {

    private static final long serialVersionUID = 1L;

    public McfException() {
    }

    public McfException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
