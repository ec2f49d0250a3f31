package com.motorola.camera.analytics;

/**
 * Thrown (in debug builds) when an event meets capture data that it has no analytics value for,
 * such as an unknown capture trigger or camera.
 */
public class UnexpectedAnalyticDataException extends RuntimeException {
    public UnexpectedAnalyticDataException(String message) {
        super(message);
    }
}
