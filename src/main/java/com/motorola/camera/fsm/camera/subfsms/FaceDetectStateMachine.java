/*
 * Keeps the faces reported in the current camera's capture results that
 * FaceUtility.faceShowingTwoThirds accepts, and tells listeners whenever that filtered set
 * changes. getSupportedMode picks FULL over SIMPLE face detection from the camera characteristics.
 * isFaceDetectionAllowed combines a supported mode with the photo, pro and dual-mono checks, and
 * it gates enabling, disabling and both face counts.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.FaceUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class FaceDetectStateMachine
        extends SubStateMachine<FaceDetectStateMachine.FaceDetectionListener> {
    private static final String TAG = "FaceDetectStateMachine";

    public interface FaceDetectionListener {
        void onFaceDetected(android.hardware.camera2.params.Face[] faces);
    }

    /**
     * Null whenever no accepted face is present; it is never an empty array.
     */
    private android.hardware.camera2.params.Face[] mFaces;

    @Override
    public void onCaptureCompleted(String cameraId, CaptureResult result) {

        if (!Objects.equals(SettingsManager.getCurrentCameraId(), cameraId)) {
            return;
        }

        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        // Stays null both when the result has no faces and when none pass the filter, so
        // consecutive faceless frames compare equal and do not notify.
        Face[] newFaces = null;
        List<Face> detectedFaces = new ArrayList<>();
        if (faces != null) {
            for (Face f : faces) {
                if (FaceUtility.faceShowingTwoThirds(f.getBounds())) {
                    detectedFaces.add(f);
                }
            }
            if (detectedFaces.size() > 0) {
                newFaces = detectedFaces.toArray(new Face[detectedFaces.size()]);
            }
        }
        // Arrays.equals treats two nulls as equal and otherwise compares element by element, so
        // listeners receive null when all faces disappear.
        if (!Arrays.equals(mFaces, newFaces)) {
            mFaces = newFaces;
            if (Util.VERBOSE && newFaces != null) {
                // Logs every face the result reported, including those the filter dropped.
                for (Face f : faces) {
                    Log.v(TAG, CaptureResult.STATISTICS_FACES.getName() + " : " + f.toString());
                }
            }
            for (FaceDetectionListener listener : getListeners()) {
                listener.onFaceDetected(mFaces);
            }
        }
    }

    @Override
    public void resetState() {
        // Clears the faces without notifying listeners, so they keep their last face list until a
        // later result changes it.
        mFaces = null;
    }

    /**
     * Enable full mode face detection if available. We only enable the simple mode of
     * detection if the full mode is not available.
     * @param request The settings that will be used for current capture session.
     */
    public boolean enableFaceDetection(CaptureRequest.Builder request) {
        if(!isFaceDetectionAllowed()) {
            return false;
        }
        // Because allowed implies a mode other than OFF, this writes either FULL or SIMPLE.
        request.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, getSupportedMode());
        return true;
    }

    /**
     * Turns face detection off in the given request.
     * @param request The settings that will be used for current capture session.
     */
    public void disableFaceDetection(CaptureRequest.Builder request) {
        // When detection is not allowed, the request keeps whatever face detect mode it already
        // had.
        if(!isFaceDetectionAllowed()) {
            return;
        }
        request.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF);
    }

    /**
     * Prefers FULL, then SIMPLE, and otherwise returns OFF; for example, available modes [OFF,
     * SIMPLE] give SIMPLE.
     */
    public static int getSupportedMode() {
        int[] modes = SettingsManager.getCameraCharacteristic(CameraCharacteristics
                .STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        for (int mode : modes) {
            if (mode == CaptureResult.STATISTICS_FACE_DETECT_MODE_FULL) {
                return CaptureResult.STATISTICS_FACE_DETECT_MODE_FULL;
            }
        }
        for (int mode : modes) {
            if (mode == CaptureResult.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
                return CaptureResult.STATISTICS_FACE_DETECT_MODE_SIMPLE;
            }
        }

        return CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF;
    }

    /**
     * Return TRUE if faces are currently showing. FALSE if none showing.
     */
    public boolean facesShowing() {
        // Returns false whenever detection is not allowed, even if faces from earlier frames are
        // still stored.
        if (isFaceDetectionAllowed() && mFaces != null && mFaces.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * If face detection event has occurred return the number of faces detected, otherwise return 0.
     */
    public int facesDetected() {
        if (isFaceDetectionAllowed() && mFaces != null) {
            return mFaces.length;
        }
        return 0;
    }

    public static boolean isFaceDetectionAllowed() {
        return getSupportedMode() != CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF
                && (SettingsHelper.isCurrentPhotoTypeMode() || SettingsHelper.isProFamilyMode())
                && !SettingsHelper.isDualMonoOnlySlaved();
    }
}
