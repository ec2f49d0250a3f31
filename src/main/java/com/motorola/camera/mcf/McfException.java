/*
 * Unchecked exception that keeps both a message and its underlying cause.
 */
package com.motorola.camera.mcf;

public class McfException extends RuntimeException {
    public McfException(String message, Throwable cause) {
        super(message, cause);
    }
}
