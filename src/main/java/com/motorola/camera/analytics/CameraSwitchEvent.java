/*
 * Builds the CAMERA_SWITCHED analytics event from a bundle describing one switch between cameras
 * or modes. addData copies the source and destination camera ids as given and translates the
 * source and destination mode ids to fixed report numbers. It measures the switch time against a
 * start stored in the shared session bundle and turns the switch-type ordinal into a short label.
 * It then removes the switch keys from the session bundle, so each stored start is used for one
 * report.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

public class CameraSwitchEvent extends LogEvent {

    /* Parameters */
    static final String SWITCHTYPE = "SWITCHTRIGGER";
    static final String SRCMODE = "SRCMODE";
    static final String SRCCAM = "SRCCAM";
    static final String DESTMODE = "DESTMODE";
    static final String DESTCAM = "DESTCAM";
    static final String SWITCHTIME = "SWITCHTIME";
    static final String MOD_ATTACHED = "MOD_ATTACHED";

    /**
     * Keyed by SwitchType ordinal; a SwitchType not put here gets null from SparseArray.get, so
     * SWITCHTRIGGER is then sent as null.
     */
    private static SparseArray<String> sSwitchTypeMap = new SparseArray<>();

    private static final String EVENT_VERSION = "1.4";

    /**
     * Fixed mode numbers used in the report, separate from SettingsManager's mode constants;
     * getModeIdForAnalytics translates between them.
     */
    private static final int MODE_NONE = -1;
    private static final int MODE_PHOTO = 0;
    private static final int MODE_VIDEO = 1;
    private static final int MODE_PANORAMA = 2;
    private static final int MODE_VIDEO_SLOW_MO = 3;
    private static final int MODE_PHOTO_PRO = 4;
    private static final int MODE_PHOTO_ULTRA_WIDE = 5;
    private static final int MODE_PHOTO_DEPTH = 6;
    private static final int MODE_PHOTO_MONO = 7;
    private static final int MODE_VIDEO_MONO = 8;
    private static final int MODE_LENOVO_SELFIE = 9;
    private static final int MODE_LIVE_STREAMING = 10;
    private static final int MODE_ARSELFIE = 11;
    private static final int MODE_SELECT_COLOR = 12;
    private static final int MODE_ARSELFIE_VIDEO = 15;
    private static final int MODE_PHOTO_SEGMENTATION = 16;
    private static final int MODE_PHOTO_NIGHT = 17;
    private static final int MODE_SINGLE_BOKEH = 18;
    private static final int MODE_CINEMAGRAPH = 19;
    private static final int MODE_YOUTUBE_LIVE = 20;

    static {
        sSwitchTypeMap.put(Trigger.SwitchType.TOUCH.ordinal(), "TOUCH");
        sSwitchTypeMap.put(Trigger.SwitchType.GESTURE.ordinal(), "GSTR");
        sSwitchTypeMap.put(Trigger.SwitchType.AOV.ordinal(), "AOV");
    }
    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.CAMERA_SWITCHED;
    }

    @Override
    void addData(SynchronizedBundle settingBundle, Bundle bundle, Object object) {
        // object must be a Bundle holding the switch details; any other type fails this cast.
        Bundle switchEventBundle = (Bundle) object;
        if (Util.DEBUG) {
            Log.d(TAG, "switch from camera " + switchEventBundle.getInt("SRC_CAM", -1) +
                    " mode " + switchEventBundle.getInt("SRC_MODE", -1) + " to camera " +
                    switchEventBundle.getInt("DEST_CAM", -1) + " mode " +
                    switchEventBundle.getInt("DEST_MODE", -1));
        }

        // Each source and destination field is copied only when present, so a missing key is left
        // out rather than defaulted.
        if (switchEventBundle.containsKey("SRC_CAM")) {
            bundle.putInt(SRCCAM, switchEventBundle.getInt("SRC_CAM"));
        }
        if (switchEventBundle.containsKey("SRC_MODE")) {
            bundle.putInt(SRCMODE, getModeIdForAnalytics(switchEventBundle.getInt(
                    "SRC_MODE")));
        }
        if (switchEventBundle.containsKey("DEST_CAM")) {
            bundle.putInt(DESTCAM, switchEventBundle.getInt("DEST_CAM"));
        }
        if (switchEventBundle.containsKey(("DEST_MODE"))) {
            bundle.putInt(DESTMODE, getModeIdForAnalytics(switchEventBundle.getInt(
                    "DEST_MODE")));
        }
        // switch time
        bundle.putLong(SWITCHTIME,
                SystemClock.elapsedRealtime() - settingBundle.getLong(SWITCHTIME));
        // Switch Type
        int switchType = switchEventBundle.getInt("SWITCH_TYPE",
                Trigger.SwitchType.TOUCH.ordinal());
        // A missing SWITCH_TYPE counts as TOUCH; e.g. a GESTURE ordinal is sent as GSTR.
        bundle.putString(SWITCHTYPE, sSwitchTypeMap.get(switchType));

        // The duration above is elapsedRealtime minus the start kept under SWITCHTIME, e.g. 10350
        // minus 10000 gives 350 ms; clearing both keys keeps the next switch from reusing this
        // start.
        settingBundle.remove(SWITCHTYPE);
        settingBundle.remove(SWITCHTIME);
    }

    // Maps the mode id of the switch event to the mode id reported to analytics.
    private static int getModeIdForAnalytics(int modeIdFromSwitchEvent) {
        // Most ids pass through unchanged. MODE_PHOTO_MACRO_PRO is folded into PHOTO_PRO.
        // MODE_VIDEO_TIMELAPSE, MODE_TEXT, negatives and anything above 20 other than
        // MODE_PHOTO_MACRO_PRO become MODE_NONE (-1).
        switch (modeIdFromSwitchEvent) {
            // Cases use SettingsManager's constants, so the mapping follows their values; only the
            // returned numbers are fixed here.
            case SettingsManager.MODE_PHOTO:
                return MODE_PHOTO;
            case SettingsManager.MODE_VIDEO:
                return MODE_VIDEO;
            case SettingsManager.MODE_PANORAMA:
                return MODE_PANORAMA;
            case SettingsManager.MODE_VIDEO_SLOW_MO:
                return MODE_VIDEO_SLOW_MO;
            case SettingsManager.MODE_PHOTO_PRO:
            case SettingsManager.MODE_PHOTO_MACRO_PRO:
                return MODE_PHOTO_PRO;
            case SettingsManager.MODE_PHOTO_ULTRA_WIDE:
                return MODE_PHOTO_ULTRA_WIDE;
            case SettingsManager.MODE_PHOTO_DEPTH:
                return MODE_PHOTO_DEPTH;
            case SettingsManager.MODE_PHOTO_MONO:
                return MODE_PHOTO_MONO;
            case SettingsManager.MODE_VIDEO_MONO:
                return MODE_VIDEO_MONO;
            case SettingsManager.MODE_LENOVO_SELFIE:
                return MODE_LENOVO_SELFIE;
            case SettingsManager.MODE_LIVE_STREAMING:
                return MODE_LIVE_STREAMING;
            case SettingsManager.MODE_ARSELFIE:
                return MODE_ARSELFIE;
            case SettingsManager.MODE_SELECT_COLOR:
                return MODE_SELECT_COLOR;
            case SettingsManager.MODE_ARSELFIE_VIDEO:
                return MODE_ARSELFIE_VIDEO;
            case SettingsManager.MODE_PHOTO_SEGMENTATION:
                return MODE_PHOTO_SEGMENTATION;
            // Low-light mode is reported under the night number, 17.
            case SettingsManager.MODE_PHOTO_LOWLIGHT:
                return MODE_PHOTO_NIGHT;
            case SettingsManager.MODE_SINGLE_BOKEH:
                return MODE_SINGLE_BOKEH;
            case SettingsManager.MODE_CINEMAGRAPH:
                return MODE_CINEMAGRAPH;
            case SettingsManager.MODE_YOUTUBE_LIVE:
                return MODE_YOUTUBE_LIVE;
            default:
                return MODE_NONE;
        }
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }
}
