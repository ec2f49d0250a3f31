package com.motorola.camera.camerax_extensions;

import android.graphics.Point;
import android.view.Surface;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

/**
 * Stand-in for camerax_extension_jni, the native image engine behind ExtensionEngine's extensions
 * (HDR, super night, beauty, bokeh). It runs no algorithm: an extension's capture is handed back
 * unchanged. Each initialize opens a client; a client's capture stream is the caller's own surface,
 * so the camera's frames reach the caller as they are, and processing a live client's frames is
 * done at once. A client that is deinitialized (or never opened) has no stream and processes
 * nothing. (The engine is a Binder, so its shadow is a ShadowBinder.)
 */
@Implements(ExtensionEngine.class)
public class ShadowExtensionEngine extends ShadowBinder {
    private static final AtomicLong sLastClient = new AtomicLong();
    private static final Set<Long> sClients = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static long initializeNative(String algorithmName) {
        long client = sLastClient.incrementAndGet();
        sClients.add(client);
        return client;
    }

    @Implementation
    protected static boolean deinitializeNative(long jniClientPtr) {
        return sClients.remove(jniClientPtr);
    }

    @Implementation
    protected static Surface configureCaptureStreamNative(long jniClientPtr, Point frameSize,
            int numBuffers, Surface surface, int rotation, boolean mirrorImage) {
        return sClients.contains(jniClientPtr) ? surface : null;
    }

    @Implementation
    protected static boolean processNative(long jniClientPtr, String inputResults,
            boolean isCapture, int frameCount) {
        return sClients.contains(jniClientPtr);
    }
}
