/*
 * Checked exception carrying a message, thrown by the engine when setup or output creation fails.
 */
package com.motorola.camera.cinemagraph;

public class CinemagraphException extends Exception {

    public CinemagraphException(String message) {
        super(message);
    }

}
