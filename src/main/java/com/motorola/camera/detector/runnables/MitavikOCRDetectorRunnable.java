/*
 * Runs general text recognition on a single camera frame, with no state carried between frames.
 * scanForOCR builds an image rotated by the combined sensor and device orientation and runs a
 * quick text check, performing full recognition only when text is found. onMerge passes the layout
 * through unchanged, and onParse turns it into a Tidbit covering the whole frame. Failures in
 * scanning and parsing are logged in debug builds and become a null result.
 */
package com.motorola.camera.detector.runnables;

import android.graphics.Rect;
import android.util.Log;

import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionFailedException;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.motorola.camera.Util;
import com.motorola.camera.detector.Detector;
import com.motorola.camera.detector.FrameData;
import com.motorola.camera.detector.results.MitavikOCRResultParser;
import com.motorola.camera.detector.results.tidbit.Tidbit;

import java.io.IOException;

/**
 * This class attempts to detect for Optical Character Recognition using Mitavik.
 */
public class MitavikOCRDetectorRunnable extends DetectorRunnable<MocrLayout> implements
        RecognitionManager.RecognitionCallback {

    private static final String TAG = "MitavikOCRDetectorRunnable";

    private RecognitionManager mRecognitionManager;

    public MitavikOCRDetectorRunnable(FrameData frameData, Detector.OnDetectionCallback callback,
            RecognitionManager recognitionManager) {
        super(frameData, callback);
        mRecognitionManager = recognitionManager;
    }

    @Override
    public MocrLayout onScan() {
        MocrLayout scanResult = null;

        try {
            scanResult = scanForOCR();
        } catch (Exception e) {
            if (Util.DEBUG) {
                Log.e(TAG, "failed to scan", e);
            }
        }

        return scanResult;
    }

    @Override
    public MocrLayout onMerge(MocrLayout scanResult) {
        // Do nothing Mitavik will detect and data will be created only if data exists
        return scanResult;
    }

    @Override
    public Tidbit onParse(MocrLayout scanResult) {
        // A null layout, a parser that produces no tidbit, or a parser exception all yield null,
        // which run() hands to the completion callback as no detection.
        if (scanResult != null) {
            try {
                Tidbit tidbit = MitavikOCRResultParser.createTidbit(scanResult);
                if (tidbit != null) {
                    tidbit.setFrame(mFrameData);
                    updateCheckinData(tidbit);
                    return tidbit;
                }

            } catch (Exception e) {
                if (Util.DEBUG) {
                    Log.e(TAG, "failed to scan", e);
                }
            }
        }
        return null;
    }

    @Override
    public boolean onRecognitionProgress(int percentage, RecognitionManager.RecognitionWarning warning) {
        // Returns the latched cancel state at each progress step so an interrupted thread can stop
        // the recognition in progress.
        return isCanceled();
    }

    @Override
    public void onRotationTypeDetected(RecognitionManager.RotationType type) {
        // We are already given the proper orientation of the frame
    }

    @Override
    public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo layoutInfo) {
        /* intentionally empty because not needed yet */
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private MocrLayout scanForOCR() {
        MocrLayout layout = null;

        Long memBefore = 0L, recognizeTime = 0L, memAfter = 0L;
        // Sensor and device orientation are added and wrapped by 360. For example, 90 plus 270
        // gives 0, and 270 plus 180 gives 90.
        int degrees = (mFrameData.mSensorOrientation + mFrameData.mDeviceOrientation) % 360;

        try {
            NV21Image image = new NV21Image(mFrameData.getFrame(), mFrameData.mWidth,
                    mFrameData.mHeight, degrees);
            // Unlike the business card path, the text pre-check runs on every frame because no
            // earlier result is kept.
            Rect textRect = mRecognitionManager.hasTextOnVideo(image, this);

            if (!textRect.isEmpty()) {
                layout = mRecognitionManager.recognizeText(image,
                        this);
            }
        } catch (RecognitionFailedException e) {
            // When canceled mitavik causes exception
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "IO Exception", e);
            }
        } catch (ImageLoadingFailedException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "ImageLoadingFailedException", e);
            }
        }
        // Null unless text was found and recognition completed. The recognition exceptions here
        // are swallowed, and IO and image-loading failures are logged only in debug builds.
        return layout;
    }

}
