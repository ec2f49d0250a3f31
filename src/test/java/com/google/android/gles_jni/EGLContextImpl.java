package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the framework's EGL context, for the tests' EGLImpl (see there): the framework's
 * one makes its GL from native code in its constructor, which even EGL10.EGL_NO_CONTEXT runs.
 * This one has no GL of its own: GLSurfaceView takes its GL from the tests' shadow of its EGL
 * helper (StandInDevice.ShadowStandInEglHelper).
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
