package com.motorola.camera.ui.widgets.gl;

/**
 * Interface between the FaceUiComponent and it's owner
 */
public interface FaceUiCompCallback {

    /**
     * Change animate focus
     *
     * @param start If it's true, do start animation; otherwise, do end animate
     */
    public void animateFocus(boolean start);

    /**
     * Ask for lens movement during a focus lock
     * @param canMoveLens whether the lens may move
     */
    public void onLensMovement(boolean canMoveLens);
}
