/*
 * Records the sensor exposure time from every capture result and, when a result belongs to a
 * multi-shot capture record in the image capture queue, reports that record's stored shot count to
 * each listener. The exposure time is kept for getExposureTime, and resetState leaves it in place.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.saving.ImageCaptureManager;

import java.util.NoSuchElementException;

/**
 * State machine for MultiShot capture.
 */

public class MultiShotStateMachine extends SubStateMachine<MultiShotStateMachine.MultiShotStateAdapter> {
    public static class MultiShotStateAdapter {

        /**
         * Called on multi-shot specific capture completion
         *
         * @param curImageNumber multi-shot count stored in the capture record
         */
        public void onCaptureCompleted(int curImageNumber) {
        }
    }

    private static final String TAG = MultiShotStateMachine.class.getSimpleName();

    /** Current exposure time in ms of multishot capture */
    private float mCurrentExpTime;

    @Override
    public void onCaptureCompleted(String cameraId, CaptureResult result) {
        // Exposure time comes in nanoseconds; a null value keeps the last stored time.
        Long expTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (expTime != null) {
            // Converts to milliseconds, e.g. 33,000,000 ns / 1,000,000 = 33.0 ms.
            mCurrentExpTime = expTime / (1000f * 1000f);
        }

        Object tag = result.getRequest().getTag();
        if (tag != null) {
            // Any non-null tag is treated as a SequenceIdentifier.
            SequenceIdentifier seqId = (SequenceIdentifier)tag;
            boolean isCaptureQueueEmpty = ImageCaptureManager.isCaptureQueueEmpty();
            // No lookup is done while the queue is empty.
            if (!isCaptureQueueEmpty) {
                try {
                    ImageCaptureRecord captureRecord = ImageCaptureManager.getCaptureRecord(seqId);
                    if (ShotType.MULTI == captureRecord.mShotType) {
                        int count = captureRecord.mShotBundle.getInt("MULTI_SHOT_COUNT");
                        for (MultiShotStateAdapter listener : getListeners()) {
                            listener.onCaptureCompleted(count);
                        }
                    }
                } catch (NoSuchElementException e) {
                    if (Util.DEBUG)
                        Log.d(TAG, "Error retrieving capture record: ", e);
                }
            }
        }
    }

    /** @return the exposure time in ms of the current multishot capture. */
    public float getExposureTime() {
        return mCurrentExpTime;
    }

    /**
     * Nothing is cleared, so mCurrentExpTime keeps its last value across resets.
     */
    @Override
    public void resetState() {
    }
}
