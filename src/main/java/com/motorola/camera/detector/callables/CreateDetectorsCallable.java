/*
 * Fills a DetectorHolder, on the scanning thread, with the detectors a bit mask selects. Both
 * collections are cleared first. Each selected detector is added only if its initialize call
 * succeeds, and the returned flag tells the listener whether anything usable was created.
 */
package com.motorola.camera.detector.callables;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.motorola.camera.detector.MitavikBCRDetector;
import com.motorola.camera.detector.MitavikOCRDetector;
import com.motorola.camera.detector.Detector;
import com.motorola.camera.detector.DetectorHolder;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.device.callables.CallableReturn;

import java.util.List;

public class CreateDetectorsCallable extends ScanningCallable<Boolean> {

    private static final String TAG = CreateDetectorsCallable.class.getSimpleName();

    private DetectorHolder mImageHolder;

    private int mask = 0;

    public CreateDetectorsCallable(DetectorHolder holder, int mask, CallableListener listener) {
        super(listener);
        this.mask = mask;
        mImageHolder = holder;
    }

    @NonNull
    @Override
    public CallableReturn<Boolean> call() {
        List<Detector> detectors = mImageHolder.getDetectors();

        detectors.clear();

        // business card reader
        if ((mask & Detector.TYPE_BCR_MITAVIK) == Detector.TYPE_BCR_MITAVIK) {
            final MitavikBCRDetector bcr =
                    new MitavikBCRDetector();
            // The mask test above needs every bit of the type constant to be set; a detector whose
            // initialize fails is left out.
            if (bcr.initialize()) {
                detectors.add(bcr);
            }
        }

        SparseArray<Detector> onDemandDetectors = mImageHolder.getOnDemandDetectors();
        onDemandDetectors.clear();
        // on-demand OCR
        if ((mask & Detector.TYPE_OCR_MITAVIK) == Detector.TYPE_OCR_MITAVIK) {
            MitavikOCRDetector ocr =
                    new MitavikOCRDetector();
            if (ocr.initialize()) {
                // Keyed by its type constant, so it can be looked up by that type when it is
                // needed.
                onDemandDetectors.put(Detector.TYPE_OCR_MITAVIK, ocr);
            }
        }

        // For example, a mask with only the OCR bit and an OCR initialize that fails leaves both
        // collections empty, so the result is false.
        return new CallableReturn<>(!detectors.isEmpty() || onDemandDetectors.size() != 0);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
