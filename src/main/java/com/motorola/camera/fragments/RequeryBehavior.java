package com.motorola.camera.fragments;

/**
 * A developer report fragment whose data is queried again each time the debug UI is shown.
 */
public interface RequeryBehavior {
    /**
     * Reloads the fragment's data from its source.
     */
    void reQuery();
}
