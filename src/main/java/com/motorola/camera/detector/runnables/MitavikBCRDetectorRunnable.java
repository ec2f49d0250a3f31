/*
 * Recognizes a business card in a camera frame and builds up the result across successive frames.
 * onScan asks the recognition manager for a card, running a text check first only when no earlier
 * result is held. onMerge folds the new card into the result carried over from the previous frame,
 * and onParse turns the merged card into a Tidbit cropped to the card's text area. The carried
 * result is held outside this object: it arrives through the constructor, and every update or
 * reset goes back through the merge callback, so the next runnable sees this one's outcome.
 */
package com.motorola.camera.detector.runnables;

import android.graphics.Rect;
import android.util.Log;

import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionFailedException;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.motorola.camera.Util;
import com.motorola.camera.detector.Detector;
import com.motorola.camera.detector.FrameData;
import com.motorola.camera.detector.MergedResult;
import com.motorola.camera.detector.MocrBusinessCardExt;
import com.motorola.camera.detector.OnMergeCallback;
import com.motorola.camera.detector.results.MitavikBCRResultParser;
import com.motorola.camera.detector.results.tidbit.Tidbit;

import java.io.IOException;
import java.util.List;

/**
 * This class attempts to detect for Business Card using Mitavik.
 */

public class MitavikBCRDetectorRunnable extends DetectorRunnable<MocrBusinessCardExt>
        implements RecognitionManager.RecognitionCallback {

    private static final String TAG = "MitavikBCRDetectorRunnable";

    private RecognitionManager mRecognitionManager;
    /**
     * Result handed over from the previous frame. When it is null, the next scan starts fresh and
     * runs the text pre-check.
     */
    private MocrBusinessCardExt mLastResult;
    /**
     * Set by onRotationTypeDetected during recognition and read by onParse. It stays 0 if no
     * rotation is reported.
     */
    private int mRotation;
    private OnMergeCallback mMergeCallback;

    public MitavikBCRDetectorRunnable(FrameData frameData, Detector.OnDetectionCallback callback,
            RecognitionManager recognitionManager, OnMergeCallback callbackMerge,
            MergedResult<MocrBusinessCardExt> lastResult) {
        super(frameData, callback);
        mRecognitionManager = recognitionManager;
        mMergeCallback = callbackMerge;
        if (lastResult != null) {
            mLastResult = lastResult.mResult;
        }
    }

    @Override
    public MocrBusinessCardExt onScan() {
        MocrBusinessCardExt scanResult = null;

        try {
            MocrBusinessCard mocrResult = scanForBusinessCard();
            if (mocrResult != null) {
                scanResult = new MocrBusinessCardExt(mocrResult);
            }
        } catch (Exception e) {
            if (Util.DEBUG) {
                Log.e(TAG, "failed to scan", e);
            }
        }

        return scanResult;
    }

    @Override
    public MocrBusinessCardExt onMerge(MocrBusinessCardExt scanResult) {
        if (mLastResult == null) {
            return scanResult; // nothing to merge
        }

        // On success mLastResult holds the combined card. On failure the stored result is dropped
        // and the callback is told to clear it, so this frame returns null and the next runnable
        // starts without history.
        boolean merged = mLastResult.merge(scanResult);
        if (!merged) {
            // when nothing to merge, delete the result to only hold recently accepted result.
            mLastResult = null;
            mMergeCallback.onMergedResult(null);
        }
        return mLastResult;
    }

    @Override
    public Tidbit onParse(MocrBusinessCardExt scanResult) {
        if (scanResult == null) {
            return null;
        }

        try {
            Tidbit tidbit = MitavikBCRResultParser.createTidbit(scanResult);
            if (tidbit == null) {
                mMergeCallback.onMergedResult(null);
                return null;
            }

            // The crop is the bounding box of all text rectangles, starting from the frame size
            // and zero. For example, rects (10,20,50,60) and (40,5,90,30) give (10,5,90,60).
            List<Rect> textRect = scanResult.getRects();
            if (textRect.size() > 0) {
                int minLeft = mFrameData.mWidth;
                int maxRight = 0;
                int minTop = mFrameData.mHeight;
                int maxBottom = 0;
                for (Rect rect : textRect) {
                    minLeft = Math.min(minLeft, rect.left);
                    maxRight = Math.max(maxRight, rect.right);
                    minTop = Math.min(minTop, rect.top);
                    maxBottom = Math.max(maxBottom, rect.bottom);
                }

                Rect originalCropRect = new Rect(minLeft, minTop, maxRight, maxBottom);

                Rect croppedRect = translateRect(originalCropRect,
                        mRotation, mFrameData.mWidth, mFrameData.mHeight);

                tidbit.setCroppedFrame(mFrameData, croppedRect);
            } else {
                tidbit.setFrame(mFrameData);
            }

            if (Util.DEBUG) {
                Log.d(TAG, "Update mLastResult to scanResult");
            }
            // The scanned card is stored as the next frame's starting result even when this frame
            // is not reported. A first sighting with mTimesMerged of 0 is kept but yields null.
            mMergeCallback.onMergedResult(new MergedResult<MocrBusinessCardExt>(scanResult));
            // Don't notify if we don't have 2 valid scans merging
            if (scanResult.mTimesMerged > 0) {
                updateCheckinData(tidbit);
                return tidbit;
            }
        } catch (Exception e) {
            if (Util.DEBUG) {
                Log.e(TAG, "failed to scan", e);
            }
        }

        return null;
    }

    /**
     * Maps the text bounding box into frame coordinates for the given rotation by mirroring and
     * swapping edges against frameWidth and frameHeight. Unknown rotations use the 0-degree
     * mapping. For rotation 180 with frameWidth 1920, the rectangle (100,200,300,400) becomes
     * (100,1720,300,1520).
     */
    public static Rect translateRect(Rect rect, int rotation, int frameWidth, int frameHeight) {
        Rect croppedRect = null;

        switch (rotation) {
            case 0:
                croppedRect = new Rect(frameHeight - rect.left, rect.top, frameHeight - rect.right,
                        rect.bottom);
                break;
            case 90:
                croppedRect = new Rect(frameHeight - rect.bottom, frameWidth - rect.left, frameHeight
                        - rect.top, frameWidth - rect.right);
                break;
            case 180:
                croppedRect = new Rect(rect.left, frameWidth - rect.top, rect.right, frameWidth
                        - rect.bottom);
                break;
            case 270:
                croppedRect = new Rect(rect.bottom, rect.left, rect.top, rect.right);
                break;
            default:
                croppedRect = new Rect(frameHeight - rect.left, rect.top, frameHeight - rect.right,
                        rect.bottom);
                break;
        }

        return croppedRect;
    }

    @Override
    public boolean onRecognitionProgress(int percentage, RecognitionManager.RecognitionWarning warning) {
        // Reports the latched cancel state back to the recognition manager at each progress step,
        // which lets an interrupt reach a recognition already in progress.
        return isCanceled();
    }

    @Override
    public void onRotationTypeDetected(RecognitionManager.RotationType type) {
        // store the detected orientation of the frame
        switch (type) {
            // Each rotation type selects a translateRect case; for example, NO_ROTATION selects
            // the 270 mapping, and any unlisted type falls back to 0.
            case COUNTERCLOCKWISE:
                mRotation = 180;
                break;
            case NO_ROTATION:
                mRotation = 270;
                break;
            case UPSIDE_DOWN:
                mRotation = 90;
                break;
            default:
                mRotation = 0;
                break;
        }
    }

    @Override
    public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo layoutInfo) {
        /* intentionally empty because not needed yet */
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private MocrBusinessCard scanForBusinessCard() {
        MocrBusinessCard card = null;

        Long memBefore = 0L, recognizeTime = 0L, memAfter = 0L;
        try {
            Rect textRect = new Rect();
            NV21Image image = new NV21Image(mFrameData.getFrame(), mFrameData.mWidth,
                    mFrameData.mHeight, mFrameData.getOrientation());
            if (mLastResult == null) {
                // Only check for text when no previous data is available
                // Since if there is a previous result we already know if there is text.
                textRect = mRecognitionManager.hasTextOnVideo(image, this);
            }

            // With a carried result the card is recognized directly. Otherwise the initial empty
            // Rect is replaced by the pre-check result, and recognition runs only if text was
            // found.
            if (mLastResult != null || !textRect.isEmpty()) {
                card = mRecognitionManager.recognizeBusinessCard(image,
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
        // Recognition and image-loading failures, including those raised on cancel, end as a null
        // card, which onScan passes on as a null scan result.
        return card;
    }

}
