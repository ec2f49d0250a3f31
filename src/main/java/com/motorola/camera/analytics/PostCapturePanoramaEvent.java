/*
 * Records panorama outcomes: failure and cancel flags and save time from the capture record's
 * metadata, a manual-focus value, and the MODE already in output as the session's shot-to-shot
 * mode. Focus mode is reported as 0 and flash as off.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.settings.SettingsManager;

public class PostCapturePanoramaEvent extends PostCaptureEvent {

    @Override
    protected void postProcessData(SynchronizedBundle data, Bundle output,
            CapturedMediaData capturedMediaData) {
        CaptureRecord record = capturedMediaData.getCaptureRecord();
        Bundle saveData = record.mMetaData;
        output.putBoolean("PANFAIL",
                saveData.getBoolean("PANO_FAILURE", false));
        output.putBoolean("PANCANCEL",
                saveData.getBoolean("PANO_CANCELED", false));
        output.putLong("PANSAVETIME",
                saveData.getLong("PROCESSING_SAVE_TIME", 0));

        // Only the Infinity focus setting maps to 100; any other or missing setting records -1.
        int manualFocusValue = -1;
        String focusMode = record.mSettingValues.get(SettingsManager.PANO_FOCUS_MODE.mName);
        if ("Infinity".equals(focusMode)) {
            manualFocusValue = 100;
        }
        MANUALFOCUS.record(output, manualFocusValue);

        final long currentFrame = record.mSessionId;
        // MODE is read from output, so it must be set before this runs; a null mode leaves the
        // shot-to-shot record incomplete.
        CameraApp.getInstance().getAnalytics().setShotToShotMode(currentFrame,
                output.getString("MODE"));
    }

    @Override
    protected int getFocusMode(CaptureRecord record) {
        return 0;
    }

    @Override
    protected String getFlashMode(CaptureRecord record) {
        return "off";
    }

}
