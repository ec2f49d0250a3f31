package com.motorola.camera.saving;

/**
 * Notified through onMemoryAvailable when memory becomes available.
 */
public interface MemoryListener {
    /**
     * This callback method gets called when memory is available.
     */
    void onMemoryAvailable();
}
