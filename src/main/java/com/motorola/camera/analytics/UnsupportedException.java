package com.motorola.camera.analytics;

/**
 * Thrown by {@link CheckinEvent} when the platform check-in classes are not available on this
 * device, or a call into them fails; {@link AnalyticsService} then drops the event.
 */
public class UnsupportedException extends Exception {
    public UnsupportedException() {
        super("Checkin events not supported");
    }
}
