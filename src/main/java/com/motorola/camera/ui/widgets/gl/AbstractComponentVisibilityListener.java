package com.motorola.camera.ui.widgets.gl;

/**
 * Hears when a GL component shows or hides, so that a view outside GL can follow it. Only changes
 * are passed on to {@link #onVisibilityChanged(boolean)}.
 */
public abstract class AbstractComponentVisibilityListener {

    private Boolean mVisible;

    /**
     * Called by the component with its visibility; a repeat of the last value is dropped.
     */
    public final synchronized void updateVisibility(boolean visible) {
        if (mVisible == null || mVisible != visible) {
            mVisible = visible;
            onVisibilityChanged(visible);
        }
    }

    /** @return the visibility last passed on, false before any */
    public final synchronized boolean isVisible() {
        return mVisible != null && mVisible;
    }

    protected abstract void onVisibilityChanged(boolean isVisible);
}
