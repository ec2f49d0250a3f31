package com.motorola.camera.ui.uicomponents;

/**
 * Lifecycle contract for an overlay element of the camera UI: init, visibility with or without
 * animation, rotation, touch and pause/resume. hide and invisible differ in touch handling, as
 * their own docs state.
 */
public interface UIComponent {
    /**
     * Called to initialize the stored values for this component.
     */
    void init();

    /**
     * Start this component and allow it to receive and process events.
     */
    @Deprecated
    void start();

    /**
     * Stop this component and do not process any more events.
     */
    @Deprecated
    void stop();

    /**
     * Rotates this component to the correct orientation.
     *
     * @param orientation the orientation to rotate this component.
     */
    void rotate(int orientation);

    /**
     * Make this component visible and touchable.
     */
    void show();

    /**
     * Make this component visible and touchable with an animation.
     */
    void animateShow();

    /**
     * Make this component invisible and untouchable with an animation.
     */
    void animateHide();

    /**
     * Remove this component from the UI
     */
    void remove();

    /**
     * Remove this component from the UI with an animation
     */
    void animateRemove();

    /**
     * Make this component invisible and untouchable. Same as {@link View#GONE}
     */
    void hide();

    /**
     * Make this component invisible but still touchable. Same as {@link View#INVISIBLE}
     */
    void invisible();

    /**
     * Enables touch processing for this component.
     */
    void enableClick();

    /**
     * Disables touch processing for this component.
     */
    void disableClick();

    /**
     * Pauses the component and clears any internal pending data.
     */
    void pause();

    /**
     * Resumes the component to restore any cleared data and continue running if required.
     */
    void resume();
}
