package com.motorola.camera.detector;

/**
 * Receives the result a detector runnable merged from successive frames, or null when the merge
 * failed and the held result is dropped.
 */
public interface OnMergeCallback {
    void onMergedResult(MergedResult mergedResult);
}
