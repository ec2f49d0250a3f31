package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A popup drawn in the camera's own view tree: a {@link RotateLayout} that is shown turned to the
 * device orientation and hidden again by dismissPopup.
 */
public class Popup extends RotateLayout {

    public Popup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param orientation the device orientation to show the popup at
     */
    public void showPopup(int orientation) {
        setOrientation(orientation);
        setVisibility(VISIBLE);
    }

    public void dismissPopup() {
        setVisibility(GONE);
    }
}
