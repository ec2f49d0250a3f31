package com.motorola.camera.ui.uicomponents;

import com.motorola.camera.EventListener;
import com.motorola.camera.fsm.camera.SurfaceManager;

/**
 * What the GL preview surface view reaches through its component: the activity's event handling,
 * and the hand-over of the preview surface once GL has created it.
 */
public interface IglCameraPreviewComponent extends EventListener {
    /**
     * @param holder the preview surface, ready to be handed to the camera
     */
    void setSurface(SurfaceManager.SurfaceHolder holder);
}
