/*
 * Wraps a native performance lock: acquire stores the native handle and succeeds only if it is
 * positive, and release frees only a positive handle.
 */
package com.motorola.camera.mcf;

public class McfPerfLock {
    private int mHandle = 0;

    public boolean acquire(int timeout_ms) {
        mHandle = nativePerflockAcq(timeout_ms);
        if (0 < mHandle) {
            return true;
        }
        return false;
    }

    public void release() {
        if (0 < mHandle) {
            nativePerflockRel(mHandle);
        }
    }

    private native int nativePerflockAcq(int timeout_ms);
    private native void nativePerflockRel(int handle);
}
