/*
 * Releases every detector in a DetectorHolder on the scanning thread. Each detector in the ordered
 * list and in the on-demand array has cleanup called, and then both collections are emptied so the
 * holder keeps no stale references.
 */
package com.motorola.camera.detector.callables;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.motorola.camera.detector.Detector;
import com.motorola.camera.detector.DetectorHolder;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.device.callables.CallableReturn;

import java.util.List;

public class CloseDetectorsCallable extends ScanningCallable<Void> {

    private static final String TAG = CloseDetectorsCallable.class.getSimpleName();

    private DetectorHolder mDetectorsHolder;

    public CloseDetectorsCallable(DetectorHolder holder, CallableListener listener) {
        super(listener);
        mDetectorsHolder = holder;
    }

    @Override
    protected boolean shouldNotifyResult() {
        // No result is posted to the UI thread, so a listener, when one is given, is never called.
        return false;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        List<Detector> detectors = mDetectorsHolder.getDetectors();
        for (final Detector detector : detectors) {
            detector.cleanup();
        }

        detectors.clear();

        SparseArray<Detector> onDemandDetectors = mDetectorsHolder.getOnDemandDetectors();
        for (int index = 0; index < onDemandDetectors.size(); index++) {
            onDemandDetectors.valueAt(index).cleanup();
        }
        // Clearing only after the loop keeps the indices stable while valueAt walks the array.
        onDemandDetectors.clear();

        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
