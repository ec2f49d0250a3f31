/*
 * Contract for a camera screen UI: lifecycle calls, window focus, orientation changes and key
 * events, plus rotation and touch callbacks from the extended listeners.
 */
package com.motorola.camera.ui;

import android.view.KeyEvent;
import android.view.View;

import com.motorola.camera.OrientationEvent;

public interface UI extends OrientationEvent.OnRotationChangeListener, View.OnTouchListener {
    void start();
    void pause();
    void resume();

    void windowHasFocus();

    void orientationChanged(int orientation);

    void destroy();

    boolean onKeyDown(KeyEvent event);
    boolean onKeyUp(KeyEvent event);
}
