/*
 * Holds the configured detectors: a list of streaming detectors and a SparseArray of on-demand
 * detectors keyed by detector type.
 */
package com.motorola.camera.detector;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple data class to hold all of the configured detectors.
 */
public class DetectorHolder {

    private List<Detector> mDetectors = new ArrayList<>(2);
    private SparseArray<Detector> mOnDemandDetectors = new SparseArray<>(1);

    /**
     * Returns the field itself rather than a copy, so changes made through it alter this holder.
     */
    public List<Detector> getDetectors() {
        return mDetectors;
    }

    public SparseArray<Detector> getOnDemandDetectors() {
        return mOnDemandDetectors;
    }

    /**
     * Null when no detector is stored under type.
     */
    public Detector getOnDemandDetector(int type) {
        return mOnDemandDetectors.get(type);
    }
}
