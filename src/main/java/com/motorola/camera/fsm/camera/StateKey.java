/*
 * Identifies a state by an ordered path of Key values, where the last element is the most specific
 * part. Two keys built separately from the same sequence are equal and hash alike, so they can act
 * as map or set keys.
 */
package com.motorola.camera.fsm.camera;

import java.util.Arrays;

public class StateKey {
    private final Key[] mKey;

    public StateKey(Key... key) {
        // Copies the varargs array so that later writes by the caller to the array it passed do
        // not change this key.
        mKey = new Key[key.length];
        System.arraycopy(key, 0, mKey, 0, key.length);
    }

    /**
     * For new StateKey(MODE, PHOTO, CAPTURE) this returns CAPTURE; a key built with no arguments
     * has length 0, so the index is -1 and the access throws ArrayIndexOutOfBoundsException.
     */
    public Key getSubKey() {
        if (mKey != null) {
            return mKey[mKey.length - 1];
        }
        return null;
    }

    /**
     * Returns the array this key holds, so changing its elements changes how this key compares and
     * hashes.
     */
    public Key[] getFullKey() {
        return mKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StateKey stateKey = (StateKey) o;
        // Compares element by element, so order matters: (MODE, PHOTO) does not equal (PHOTO,
        // MODE).
        return Arrays.equals(mKey, stateKey.mKey);
    }

    @Override
    public int hashCode() {
        // Uses the same element-wise contents as equals, keeping equal keys in the same hash
        // bucket.
        return mKey != null ? Arrays.hashCode(mKey) : 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(mKey);
    }


    /**
     * Values serve as path segments; the same constant may mean different things depending on its
     * position in a StateKey.
     */
    public enum Key {
        RESET, INIT,
        MODE, SINGLE, MULTISHOT, ZOOM, ONLINE_HELP, SETTINGS, TOP_BAR, CLOSE_APP, ERROR, EXIT,
        EXP_COMP, DEBUG_UI, FIRST_USE, PHOTO_ROLL, GALLERY, ROI,
        PHOTO, VIDEO, PRO, PRO_WHEEL, PANO, PANOSHOT, WIDE_SELFIE, WIDE_SELFIE_SHOT, SLOW_VIDEO,
        ULTRA_WIDE, VIEWFINDER, WATER_MARK, SMART_CAMERA, TEXT_MODE, CINEMAGRAPH, BOKEH, CAROUSEL,
        SCENE, ACTION, BOUNCE,

        CAMERA_SELECT_UI, CANCEL, CAPTURE, CAPTURE_CANCEL, CAPTURE_STOP_REPEATING,
        CAPTURE_MCF, CAPTURE_TIMER, CAPTURING, CDS, CHANGE, CHANGING, CLEANUP, CLEAR_FACES,
        CLI_CAMERA, CLOSE, CLOSE_CAPTURE_SESSION, CLOSED, CONFIGURE_CAPTURE_REQUEST,
        CONFIGURE_STREAMING_REQUEST, CONNECT_WIFI, CREATE_CAPTURE_REQUEST, CREATE_CAPTURE_SESSION,
        CREATE_REPROC_REQUEST, CREATE_STREAMING_REQUEST, DEPTH_PHOTO, DRAG, DTFE, EMPTY,
        GET_CHARACTERISTICS, GOTO_IDLE, HISTORY, IDLE, INACTIVITY, INTRO, JUMP, LICENSES,
        LIGHT_SOFTWARE_FLASH, LIST_DIALOG, LIST_OPEN, LIST_OPEN_UPDATE, LOCK_FOCUS, CANNOT_SWITCH, CAPTURE_READY,
        MCF, MONO_PHOTO, OPEN, OPEN_WAIT, OPENED, OPENED_DIALOG, OPENED_TUTORIAL, OPENED_TUTORIAL_360,
        OPENED_POPUP, OPENING, PANORAMA, PAUSED, PAUSING, PERMISSIONS, PERMISSIONS_CHECK, PERMISSIONS_OPTIONAL,
        PHOTO_SIZE_SETTING_CLOSED, PHOTO_SIZE_SETTING_OPEN, PHOTO_SIZE_SETTING_OPENED,
        PHOTO_SIZE_SETTING_SCROLL, PREPARE_CAPTURE, QCFA_CAPTURE_JPEG,QCFA_CREATE_REPROCESS,
        RESTORE, RESUMING, REQUEST, REVIEW, REVIEW_RESULT, REVIEW_RESULT_PRINT, ROI_LOCK, SAVING, SCROLL, SECURE,
        SELFIE_PORTRAIT, SET, SET_REPEATING_REQUEST, SETUP, SHOW_MODE_UI, HIDE_MODE_UI,
        SEGMENTATION_PHOTO, SINGLE_BOKEH, SMART_CAMERA_ACTIONS_UI, SMART_CAMERA_PROCESSING,
        SMART_CAMERA_TERMS, SMART_CAMERA_NO_RESULTS, SNAPSHOT, STOPPING, SWITCH, TAPANYWHERE, TEARDOWN,
        TEARDOWN_WAIT, TIMELAPSE_PROCESSING, TRIGGER_BY_REGIONS, TRIGGER_BY_SWITCHING_MODE, TRIGGER_FOCUS,
        TUTORIAL_FEEDBACK, UNLOCK_FOCUS, UPDATE, WAIT, WAIT_FOR_AE, WAIT_FOR_MEMORY, WAIT_FOR_PROCESS,
        WAIT_FOR_MCF_PROCESS, WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER,
        WAIT_FOR_SURFACES, WAIT_FOR_TONE
    }
}
