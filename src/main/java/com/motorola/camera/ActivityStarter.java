package com.motorola.camera;

/**
 * Abstraction for activity starting.
 */
public interface ActivityStarter {
    /**
     * Launches the activity described by the request; callers depend only on this interface.
     */
    void startActivity(Util.ActivityLaunchRequestInfo activityLaunchRequestInfo);
}
