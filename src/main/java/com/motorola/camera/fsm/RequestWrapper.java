package com.motorola.camera.fsm;

import android.hardware.camera2.CaptureRequest;

import com.motorola.camera.settings.SettingsManager;

/**
 * A data storage class,
 *  primarily a convenience for holding related information
 *  about CaptureRequests.
 */
public class RequestWrapper {
    /**
     * Not set by the constructor, so it stays null until assigned.
     */
    public CaptureRequest.Builder mBuilder;
    public final int mId;
    public final int mTemplate;
    
    public boolean mActive;
    public boolean mIsMaster;
    public String mCameraId;
    /**
     * Creates a data wrapper class for the CaptureRequest and related
     *  information.
     * @param id used to reference the request wrapper.
     * @param template of the request.
     * @param master whether the request targets the current camera
     *  rather than the back slave camera.
     */
    public RequestWrapper(int id, int template, boolean master) {
        mId = id;
        mTemplate = template;
        mIsMaster = master;
        mActive = false;
        // The camera id is read once here. Later changes in SettingsManager do not update this
        // wrapper.
        mCameraId =
             (mIsMaster) ? SettingsManager.getCurrentCameraId() : SettingsManager.getBackSlaveCamera();
    }
    
    @Override
    public String toString() {
        return "RequestWrapper{id:" + mId + " template:" +
        mTemplate + " builder:" + mBuilder +
        " master:" + mIsMaster +
        " cameraId:" + mCameraId + "}";
    }
    
}
