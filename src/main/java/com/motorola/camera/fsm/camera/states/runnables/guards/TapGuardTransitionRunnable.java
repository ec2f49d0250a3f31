/*
 * Shared checks for tap-driven state-machine guards: subclasses implement canTransition and call
 * these helpers on the tap event. A tap event is a Bundle whose "LOCATION" entry is a PointF in
 * the same coordinates as the preview and keep-out rectangles held by CameraApp. isRoiAllowed
 * combines current settings with the face-detect sub-machine's state to decide whether a tap may
 * set a region of interest.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.TouchBorder;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public abstract class TapGuardTransitionRunnable implements GuardedTransitionRunnable<FsmContext> {

    /**
     * False when the bundle has no "LOCATION" entry; otherwise TouchBorder decides from the
     * unrounded float coordinates.
     */
    protected boolean tapAllowed(Bundle extras) {
        PointF location = extras.getParcelable("LOCATION");
        return location != null && TouchBorder.isTouchAllowed(location.x, location.y);
    }

    /**
     * Coordinates are truncated to int before the Rect tests, so (10.9, 5.2) is tested as (10, 5);
     * with includeKeepoutArea true, a point inside the preview that also falls in the keep-out
     * rectangle counts as outside.
     */
    protected static boolean isTapInPreview(PointF location, boolean includeKeepoutArea) {
        CameraApp cameraApp = CameraApp.getInstance();

        if (includeKeepoutArea) {
            Rect keepoutArea = cameraApp.getTouchKeepOut();
            return cameraApp.getPreviewRect()
                    .contains((int) location.x, (int) location.y)
                    && !keepoutArea.contains((int) location.x, (int) location.y);
        } else {
            return cameraApp.getPreviewRect()
                    .contains((int) location.x, (int) location.y);
        }
    }

    /**
     * Example: on the front camera in photo mode, face beauty value 2 with faces showing gives
     * false, while the same setup with no faces gives true unless one of the three modes or scene
     * adjustment is on. Off the front camera or outside photo mode, face beauty is ignored.
     */
    protected boolean isRoiAllowed(FsmContext context) {
        boolean facesShowing =
                ((FaceDetectStateMachine) context
                        .getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT)).facesShowing();

        boolean isFrontCamera = SettingsManager.getCurrentCameraId().equals(
                SettingsManager.getFrontCamera());
        boolean isCurrentPhotoTypeMode = SettingsHelper.isCurrentPhotoTypeMode();
        int faceBeautyMode = SettingsManager.get(SettingsManager.FACE_BEAUTY).getValue();
        boolean isSpotColorMode = SettingsHelper.isCurrentMode(SettingsManager.MODE_SELECT_COLOR);
        boolean isSegmentationMode = SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION);
        boolean isSingleBokehMode = SettingsHelper.isCurrentMode(SettingsManager.MODE_SINGLE_BOKEH);
        boolean isSceneAdjust = SettingsHelper.isCurrentSceneAdjustmentStatusEnabled();

        // ROI is blocked on the front camera in photo mode when face beauty mode 1 is set,
        // or mode 2 is set while faces are showing. It is also blocked in modes 12, 16 and 18
        // and while scene adjustment is enabled.
        return (!isFrontCamera || !isCurrentPhotoTypeMode
                || (!(facesShowing && 2 == faceBeautyMode)
                        && 1 != faceBeautyMode))
                && !isSpotColorMode && !isSegmentationMode && !isSingleBokehMode && !isSceneAdjust;
    }
}
