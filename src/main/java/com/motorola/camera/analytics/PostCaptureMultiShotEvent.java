/*
 * Adds the burst count and exposure compensation for multi-shot captures, then defers to
 * single-image processing, which returns early unless the shot type is SINGLE. Flash and HDR modes
 * are always reported as off.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.fsm.camera.record.CaptureRecord;

public class PostCaptureMultiShotEvent extends PostCaptureImageEvent {

    @Override
    protected void postProcessData(SynchronizedBundle data, Bundle output,
            CapturedMediaData capturedMediaData) {
        CaptureRecord record = capturedMediaData.getCaptureRecord();

        // A missing count is reported as 0.
        output.putInt("BURSTMODEPICS", record.mShotBundle.getInt(
                "MULTI_SHOT_COUNT", 0));

        EXPOSURE.record(output,
                getExposureCompensation(record));

        super.postProcessData(data, output, capturedMediaData);
    }

    @Override
    protected String getFlashMode(CaptureRecord record) {
        return "off";
    }

    @Override
    protected String getHdrMode(CaptureRecord record) {
        return "off";
    }
}
