/*
 * Records camcorder analytics: use case, save time, video length, snapshot count, exposure
 * compensation and frame rate, taken from the capture record and its recording time. The video
 * size setting is parsed into a VideoFormat for both the frame rate and the reported resolution.
 * Flash and zoom come from the record's metadata, and focus mode is fixed at 0.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.settings.SettingsManager;

import java.util.Map;

public class PostCaptureVideoEvent extends PostCaptureEvent {

    @Override
    protected void postProcessData(SynchronizedBundle data, Bundle output,
            CapturedMediaData capturedMediaData) {
        CapturedVideoData capturedVideoData = (CapturedVideoData) capturedMediaData;
        CaptureRecord record = capturedVideoData.getCaptureRecord();
        Bundle saveData = record.mMetaData;

        output.putString("USECASE", "Camcorder");

        output.putLong("SVTIME", saveData.getLong("SAVE_TIME", 0));

        output.putLong("VIDLNGTH", capturedVideoData.getRecordingTime().getVideoDuration());

        output.putInt("VIDEOSNAPSHOTS", saveData.getInt(
                "SNAPSHOT_COUNT", 0));

        // getInt returns 0 when the exposure key is missing.
        int exposureValue = saveData.getInt("ANALYTICS_EXPOSURE");
        EXPOSURE.record(output, getExposureCompensation(record.mCameraId, exposureValue));

        VIDEO_FPS.record(output, getVideoFps(record));
    }

    private VideoFormat getVideoFormat(Map<String, String> mSettingValues) {
        // Without a size setting, a default VideoFormat is used.
        if (mSettingValues.containsKey(SettingsManager.VIDEO_SIZE.mName)) {
            return new VideoFormat(mSettingValues.get(SettingsManager.VIDEO_SIZE.mName));
        }
        return new VideoFormat();
    }

    private long getVideoFps(CaptureRecord record) {
        VideoFormat vf = getVideoFormat(record.mSettingValues);
        // The upper bound of the capture rate range is reported as the frame rate.
        return vf.mVideoCaptureRate.getUpper();
    }

    @Override
    protected String getCapturedResolution(CaptureRecord record) {
        VideoFormat vf = getVideoFormat(record.mSettingValues);
        // Debug builds throw on a zero-area format; other builds report whatever size string the
        // format holds.
        if (Util.DEBUG && vf.getArea() == 0) {
            throw new UnexpectedAnalyticDataException("incorrect video format");
        }
        return vf.mVideoSize.toString();
    }

    @Override
    protected String getFlashMode(CaptureRecord record) {
        int flashMode = record.mMetaData.getInt("ANALYTICS_FLASHMODE");

        String flashModeStr;

        // Unknown values pass through as their number, e.g. 3 becomes "3".
        switch (flashMode) {
        case 0:
            flashModeStr = "off";
            break;
        case 1:
            flashModeStr = "torch";
            break;
        default:
            flashModeStr = String.valueOf(flashMode);
            break;
        }
        return flashModeStr;
    }

    @Override
    protected int getZoomValue(CaptureRecord record) {
        return record.mMetaData.getInt("ANALYTICS_ZOOM");
    }

    @Override
    protected int getFocusMode(CaptureRecord record) {
        // Focus mode is always reported as 0 for video.
        return 0;
    }

}
