package com.motorola.camera.device.exception;

import com.motorola.camera.fsm.camera.StateKey;

/**
 * A simple wrapper to assist in passing camera background exceptions
 * to the user
 */
public class CameraExceptionWrapper {

    private Exception mException;
    private StateKey mState;
    private String mAppHoldingCameraResource;
    /**
     * Stored as passed. No value is set aside here to mean that there was no HAL error.
     */
    private int mHalErrorCode;

    /**
     * C'tor
     *
     * @param state the current state.
     * @param e the exception.
     * @param pkgName name of app holding camera resource lock.
     * @param errCode HAL error code.
     */
    public CameraExceptionWrapper(final StateKey state, final Exception e,
                                  final String pkgName, final int errCode) {
        // Nothing is checked or copied. The exception, state and package name may each be null and
        // are handed back exactly as given.
        mException = e;
        mState = state;
        mAppHoldingCameraResource = pkgName;
        mHalErrorCode = errCode;
    }

    /**
     * Retrieves the exception passed to the user.
     *
     * @return The wrapped exception.
     */
    public Exception getException() {
        return mException;
    }

    /**
     * Retrieves the state when the exception was thrown.
     *
     * @return The state camera was in when the exception was thrown.
     */
    public StateKey getState() {
        return mState;
    }

    /**
     * Retrieves the package name of the app holding camera resource lock.
     *
     * @return The name of the package holding the camera resource lock.
     */
    public String getAppWithCameraLock() {
        return mAppHoldingCameraResource;
    }

    /**
     * Retrieves the HAL error code.
     *
     * @return The HAL error code.
     */
    public int getHalErrorCode() {
        return mHalErrorCode;
    }
}
