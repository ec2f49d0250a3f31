package com.mitavik.mobile.ocr4;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;

import java.io.IOException;

/**
 * Runs recognition on images with one configuration, in its own recognition context. Obtained
 * from Engine.getRecognitionManager; its configuration may be changed between recognitions.
 */
public interface RecognitionManager
{
    /**
     * How the image had to be turned for its text to read upright.
     */
    enum RotationType
    {
        NO_ROTATION,
        CLOCKWISE,
        UPSIDE_DOWN,
        COUNTERCLOCKWISE
    }

    /**
     * Remarks on the image that come with a progress report.
     */
    enum RecognitionWarning
    {
        NO_WARNING
    }

    /**
     * Called on the recognizing thread while a recognition runs.
     */
    interface RecognitionCallback
    {
        /**
         * @param percentage progress from 0 to 100.
         * @return true to stop the recognition, which then fails with RecognitionFailedException.
         */
        boolean onRecognitionProgress(int percentage, RecognitionWarning warning);

        void onRotationTypeDetected(RotationType rotationType);

        void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo layoutInfo);
    }

    /**
     * The manager's own configuration (not a copy): changes apply to the next recognition.
     */
    RecognitionConfiguration getRecognitionConfiguration();

    /**
     * Looks for text on a video frame.
     * @return the region holding text, empty when there is none.
     */
    Rect hasTextOnVideo(NV21Image image, RecognitionCallback callback)
            throws IOException, ImageLoadingFailedException, RecognitionFailedException;

    MocrLayout recognizeText(NV21Image image, RecognitionCallback callback)
            throws IOException, ImageLoadingFailedException, RecognitionFailedException;

    MocrBusinessCard recognizeBusinessCard(NV21Image image, RecognitionCallback callback)
            throws IOException, ImageLoadingFailedException, RecognitionFailedException;

    /**
     * Frees the recognition context.
     * @throws IllegalStateException while a recognition is running.
     * @deprecated Use waitAndClose now.
     */
    @Deprecated
    void close() throws IllegalStateException;

    /**
     * Stops a running recognition, waits for it to end, then frees the recognition context.
     */
    void waitAndClose();
}
