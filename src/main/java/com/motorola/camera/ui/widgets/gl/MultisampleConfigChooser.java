/*
 * Picks the EGL config for the GL surface. It first asks for RGBA 8888 with 16-bit depth, ES 2
 * rendering and 4 samples, then for the same without multisampling, and throws when neither
 * exists.
 */
package com.motorola.camera.ui.widgets.gl;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA 8888 ES 2 config with 4x multisampling, or without it where the display has
 * none.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final String TAG = MultisampleConfigChooser.class.getSimpleName();
    /**
     * EGL10 has no constant for the ES 2 renderable bit, so the EGL value is given here.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int SAMPLES = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = choose(egl, display, SAMPLES);
        if (config == null) {
            Log.w(TAG, "No multisampling config, falling back to a plain one");
            config = choose(egl, display, 0);
        }
        if (config == null) {
            throw new IllegalArgumentException("No RGBA 8888 ES 2 config");
        }
        return config;
    }

    private static EGLConfig choose(EGL10 egl, EGLDisplay display, int samples) {
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
                EGL10.EGL_SAMPLES, samples,
                EGL10.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one config is requested: the first of the matches in EGL's own sort order. Null
        // comes back when the call fails or nothing matches.
        if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
            return null;
        }
        return configs[0];
    }
}
