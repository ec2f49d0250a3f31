/*
 * Capture record for video, fixed to ShotType.VIDEO without extended info; after the base
 * population it adds the 360 file-name attribute when the 360 mod is active, and the HDR attribute
 * when the 3D HDR setting is 1 and the device supports it.
 */
package com.motorola.camera.fsm.camera.record;

import android.os.Bundle;

import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class VideoCaptureRecord extends CaptureRecord {

    public VideoCaptureRecord(int sessionId, Bundle shotBundle) {
        super(sessionId, false, shotBundle, ShotType.VIDEO);
    }

    public void populateCaptureRecord(FsmContext context) {
        super.populateCaptureRecord(context);
        if (SettingsHelper.isMod360()) {
            mFileName.setAttribute(FileName.Attributes.THREE_SIXTY);
        }
        if (SettingsManager.get(SettingsManager.VIDEO_3D_HDR).getValue()
                == 1
                && SettingsHelper.is3DHdrSupported()) {
            mFileName.setAttribute(FileName.Attributes.HDR);
        }
    }
}
