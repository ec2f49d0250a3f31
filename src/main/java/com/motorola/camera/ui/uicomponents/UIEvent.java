/*
 * Immutable record of a user interface action, with optional touch coordinates and an extras
 * Bundle, read back through getters.
 */
package com.motorola.camera.ui.uicomponents;

import android.os.Bundle;

public class UIEvent {
    public enum ACTION {
        SINGLE_TAP,
        LONG_PRESS,
        SCROLL,
        LAUNCH_GALLERY,
    }
    private final ACTION mAction;
    private final float mX;
    private final float mY;
    private final Bundle mBundle;

    /**
     * Without coordinates, x and y default to 0. The one-argument and coordinate constructors
     * create an empty Bundle, while the Bundle constructor stores the given one as is.
     */
    public UIEvent(ACTION action) {
        mAction = action;
        mX = 0;
        mY = 0;
        mBundle = new Bundle();
    }

    public UIEvent(ACTION action, Bundle bundle) {
        mAction = action;
        mX = 0;
        mY = 0;
        mBundle = bundle;
    }

    public UIEvent(ACTION action, float x, float y) {
        mAction = action;
        mX = x;
        mY = y;
        mBundle = new Bundle();
    }

    public ACTION getAction() {
        return mAction;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
