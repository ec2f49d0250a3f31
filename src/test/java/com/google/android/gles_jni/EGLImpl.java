/*
 * Implements the EGL 1.0 interface without native code, so GLSurfaceView can get a display, a
 * config, a context and a surface in JVM tests. It hands out one shared display and two configs
 * that differ only in alpha size. Contexts and surfaces are new objects numbered from a single
 * counter. Calls on them succeed or fail by type and identity checks only, and nothing is
 * rendered. eglMakeCurrent stores the current context and draw surface per thread, the
 * eglGetCurrent methods read them, and eglReleaseThread clears them.
 */
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL 1.0 driver, for the tests: under Robolectric there is no GPU, and
 * the framework's EGLImpl (which javax.microedition.khronos.egl.EGLContext creates in its static
 * init, outside Robolectric's sandbox) needs native code that the host lacks, so no GLSurfaceView
 * could get a context. This one comes first on the test class path. It keeps a display, two
 * configs, and the contexts (EGLContextImpl, also a stand-in) and surfaces it hands out, and
 * accepts the calls on them; it draws nothing, so a GL surface stays blank.
 */
public class EGLImpl implements EGL10 {
    /**
     * A single counter numbers both contexts and surfaces, so no two share a handle. It is atomic
     * so that creations on different threads get distinct numbers.
     */
    private static final AtomicLong sNextHandle = new AtomicLong();
    /**
     * Kept per thread, as EGL keeps the current context for the calling thread only.
     */
    private static final ThreadLocal<EGLContext> sCurrentContext = new ThreadLocal<>();
    private static final ThreadLocal<EGLSurface> sCurrentSurface = new ThreadLocal<>();
    /**
     * Every eglGetDisplay call gets this display, and eglInitialize and eglTerminate compare
     * against it by identity.
     */
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    /** The driver's configs: 8-bit RGB and RGBA, each with a 16-bit depth buffer. */
    private static final StandInConfig[] CONFIGS = {new StandInConfig(0), new StandInConfig(8)};

    private static final class StandInConfig extends EGLConfig {
        private final int mAlphaSize;

        StandInConfig(int alphaSize) {
            mAlphaSize = alphaSize;
        }
    }

    private static final class StandInSurface extends EGLSurface {
        /**
         * Each surface takes the next handle when it is constructed. Only toString shows the
         * handle.
         */
        private final long mHandle = sNextHandle.incrementAndGet();

        @Override
        public String toString() {
            return "EGLSurface#" + mHandle;
        }
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        // The version 1.4 is written only when the caller passed room for two ints. A null or
        // short array is accepted and left alone.
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return display == DISPLAY;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return display == DISPLAY;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs,
            int configSize, int[] numConfig) {
        // The attribute list is ignored. Every request gets the same configs as eglGetConfigs, RGB
        // first and then RGBA, and the caller's chooser picks among them by their attributes.
        return eglGetConfigs(display, configs, configSize, numConfig);
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize,
            int[] numConfig) {
        // A null array reports only the count. Otherwise at most configSize configs are copied;
        // for example, configSize 1 gives just the RGB config and numConfig 1.
        int count = configs == null ? CONFIGS.length : Math.min(configSize, CONFIGS.length);
        for (int i = 0; configs != null && i < count; i++) {
            configs[i] = CONFIGS[i];
        }
        if (numConfig != null) {
            numConfig[0] = count;
        }
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute,
            int[] value) {
        switch (attribute) {
            case EGL_RED_SIZE:
            case EGL_GREEN_SIZE:
            case EGL_BLUE_SIZE:
                value[0] = 8;
                return true;
            case EGL_ALPHA_SIZE:
                value[0] = ((StandInConfig) config).mAlphaSize;
                return true;
            case EGL_DEPTH_SIZE:
                value[0] = 16;
                return true;
            // Any other attribute reads as 0 and still succeeds, so a chooser sees no stencil bits
            // or samples.
            default:
                value[0] = 0;
                return true;
        }
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config,
            EGLContext shareContext, int[] attribList) {
        return config instanceof StandInConfig
                ? new EGLContextImpl(sNextHandle.incrementAndGet()) : EGL_NO_CONTEXT;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        // EGL_NO_CONTEXT is an EGLContextImpl as well, so the identity check is what refuses it.
        return context instanceof EGLContextImpl && context != EGL_NO_CONTEXT;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
            Object nativeWindow, int[] attribList) {
        // A window surface needs a native window, and a null window gives EGL_NO_SURFACE. Pbuffer
        // and pixmap surfaces are always made.
        return nativeWindow != null ? new StandInSurface() : EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config,
            int[] attribList) {
        return new StandInSurface();
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config,
            Object nativePixmap, int[] attribList) {
        return new StandInSurface();
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return surface instanceof StandInSurface;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
            EGLContext context) {
        // Whatever is passed is stored for this thread, unchecked. The read surface is not kept.
        sCurrentContext.set(context);
        sCurrentSurface.set(draw);
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        EGLContext context = sCurrentContext.get();
        // Null means nothing was made current on this thread, or the thread was released.
        return context != null ? context : EGL_NO_CONTEXT;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return sCurrentContext.get() != null ? DISPLAY : EGL_NO_DISPLAY;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readDraw) {
        EGLSurface surface = sCurrentSurface.get();
        return surface != null ? surface : EGL_NO_SURFACE;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return surface instanceof StandInSurface;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        // Copying and the context and surface queries always report failure.
        return false;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute,
            int[] value) {
        return false;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute,
            int[] value) {
        return false;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    @Override
    public int eglGetError() {
        // No call records an error, so the answer is EGL_SUCCESS even after a method above
        // returned false.
        return EGL_SUCCESS;
    }

    @Override
    public boolean eglReleaseThread() {
        // Removes this thread's entries, so the getters fall back to the EGL_NO_ constants.
        sCurrentContext.remove();
        sCurrentSurface.remove();
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
