/*
 * Base for analytics events: it holds the shared parameter keys and report values, maps current
 * camera settings to analytics camera ids and capture-mode strings, and defines how an event is
 * built. logEvent fills a fresh Bundle with the session sequence id and the app version, then lets
 * the subclass add its own fields through addData. It then passes the bundle to AnalyticsService,
 * tagged with the subclass's event type and version. The static helpers read live settings, so
 * their results depend on the camera state at the moment of the call.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.analytics.Attributes.BooleanAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public abstract class LogEvent {
    static final String SEQID = "SEQID";

    static final String NONE = "NONE";
    static final String INITIALIZED = "INITIALIZED";
    static final String NOT_FOUND = "NF";
    static final String NOT_SUPPORTED = "NS";
    /**
     * Default coordinate pair built from two ZERO_DOT_ZERO values joined by SPLIT, giving
     * "0.0,0.0".
     */
    static final String DEFAULT_POINT = "0.0" + "," + "0.0";
    static final String SPLIT = ",";
    static final String ZERO_DOT_ZERO = "0.0";
    static final String AUTO = "AUTO";

    /////////////////////////////////////
    // EVENTS PARAMETERS

    //...Up time
    static final String LAUNCHTYPE = "LNCH";

    //...Start
    static final String CAMERA = "Camera";
    static final String CAMCORDER = "Camcorder";
    static final String SHOTSEQUENCEID = "SHOTSEQID";
    static final String MODE = "MODE";
    static final String USECASE = "USECASE";
    static final String APKVER = "APKVER";

    //...Calibration
    static final String FRONTCALIBRATION = "FRONTCALIBRATION";
    static final String REARCALIBRATION = "REARCALIBRATION";

	static final String SPACE = " ";
	static final String NOSPACE = "";
    //...Switch/Hide
    static final String SWITCH_F2EXT = "f2ext";
    static final String SWITCH_EXT2F = "ext2f";

    // Capture modes
    static final String CAPTURE_MODE_TYPE_SINGLESHOT = "SINGLESHOT";
    static final String CAPTURE_MODE_TYPE_MULTISHOT = "MULTISHOT";
    static final String CAPTURE_MODE_TYPE_CAMCORDER = "CAMCORDER";
    static final String CAPTURE_MODE_TYPE_CAMCORDER_SLOWMO = "CAMCORDER_SLOWMO";
    static final String CAPTURE_MODE_TYPE_CAMCORDER_TIMELAPSE = "CAMCORDER_TIMELAPSE";
    static final String CAPTURE_MODE_TYPE_PANORAMA = "PANORAMA";
    static final String CAPTURE_MODE_TYPE_SS_DEPTH = "SS_DEPTH";
    static final String CAPTURE_MODE_TYPE_MS_MONO = "MS_MONO";
    static final String CAPTURE_MODE_TYPE_CAMCORDER_MONO = "CAMCORDER_MONO";
    static final String CAPTURE_MODE_TYPE_MS_PRO = "MS_PRO";
    static final String CAPTURE_MODE_TYPE_HDR = "HDR";
    static final String CAPTURE_MODE_TYPE_DIS = "DIS";
    static final String CAPTURE_MODE_TYPE_UHD = "UHD";
    static final String CAPTURE_MODE_TYPE_SLOW_MOTION = "SLOW_MOTION";
    static final String CAPTURE_MODE_TYPE_SS_PRO = "SS_PRO";
    static final String CAPTURE_MODE_TYPE_CINEMAGRAPH = "CINEMAGRAPH";
    static final String CAPTURE_MODE_TYPE_SS_ULTRA_WIDE = "SS_ULTRA_WIDE";
    static final String CAPTURE_MODE_TYPE_SS_MONO = "SS_MONO";
    static final String CAPTURE_MODE_TYPE_SS_SPOT_COLOR = "SS_SPOT_COLOR";
    static final String CAPTURE_MODE_TYPE_SS_FILTER = "SS_FILTER";
    static final String CAPTURE_MODE_TYPE_SS_NIGHT = "SS_NIGHT";
    static final String CAPTURE_MODE_TYPE_SS_SINGLE_BOKEH = "SS_SINGLE_BOKEH";
    static final String CAPTURE_MODE_TYPE_SS_SEGMENTATION = "SS_SEGMENTATION";
    static final String CAPTURE_MODE_TYPE_SS_GROUP_SELFIE = "SS_GROUP_SELFIE";
    /**
     * Numeric camera ids written to events; CAMERA_UNKNOWN is the fallback for a facing value that
     * no branch of getCameraIdForAnalytics handles.
     */
    static final int CAMERA_UNKNOWN = -1;
    static final int CAMERA_FRONT = 0;
    static final int CAMERA_BACK = 1;
    static final int CAMERA_BACK_SECONDARY = 2;
    static final int CAMERA_EXTERNAL_HASSELBLAD = 3;
    static final int CAMERA_EXTERNAL_360 = 4;
    static final int CAMERA_CLI = 5;

    /**
     * Lens facing is reported as a string: "true" for front, "false" for rear and "ext" for an
     * external camera.
     */
    static final String LENS_FACING_FRONT = "true";
    static final String LENS_FACING_REAR = "false";
    static final String LENS_FACING_EXT = "ext";
    
    /**
     * Reads the current facing setting and maps it with the overload below.
     */
    static int getCameraIdForAnalytics() {
        return getCameraIdForAnalytics(SettingsManager.get(SettingsManager.CAMERA_FACING).getValue());
    }

    // Maps the facing setting value (0, 1 or 2) to the analytics camera id.
    static int getCameraIdForAnalytics(int facingValue) {
        // Branch order decides the result. External modules are checked first; then a mono or back
        // wide camera wins regardless of facing, so a mono current camera with facing 0 reports
        // CAMERA_BACK_SECONDARY rather than CAMERA_FRONT. Example: facing 1, no Hasselblad,
        // neither mono nor wide, with the CLI display active gives CAMERA_CLI; the same case
        // without CLI gives CAMERA_BACK.
        if (facingValue == 2 && SettingsHelper.isMod360()) {
            return CAMERA_EXTERNAL_360;
        } else if (facingValue == 1 && SettingsHelper.isHasselblad()) {
            return CAMERA_EXTERNAL_HASSELBLAD;
        } else if (SettingsHelper.isMonoCamera(SettingsManager.getCurrentCameraId()) ||
                SettingsManager.isCurrentBackWideCamera()) {
            return CAMERA_BACK_SECONDARY;
        } else if (facingValue == 1 && SettingsHelper.isCurrentDisplayCli()) {
            return CAMERA_CLI;
        } else if (facingValue == 1) {
            return CAMERA_BACK;
        } else if (facingValue == 0) {
            return CAMERA_FRONT;
        } else {
            return CAMERA_UNKNOWN;
        }
    }

    /**
     * Shared attributes: service mode defaults to false, and the front camera flag, keyed FRNTCAM,
     * defaults to LENS_FACING_REAR.
     */
    static final iAttribute<Boolean> SERVICEMODE = new BooleanAttribute("SERVICEMODE", false);
    static final iAttribute<String> CAMERA_USED = new StringAttribute("FRNTCAM", LENS_FACING_REAR);

    /**
     * Uses the runtime subclass's simple name, so each event type logs under its own tag.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * The default reads the sequence id stored under SEQID; mode is passed in so that subclasses
     * can override how the id is chosen.
     */
    protected long getSessionSeqId(SynchronizedBundle bundledData, Object mode) {
        return bundledData.getLong(SEQID);
    }

    void logEvent(AnalyticsService analyticsService, SynchronizedBundle bundledData, Object mode) {
        Bundle data = new Bundle();

        // Common fields go in before addData, so a subclass that writes SEQID or APKVER replaces
        // these values.
        data.putLong(SEQID, getSessionSeqId(bundledData, mode));
        data.putInt(APKVER, CameraApp.getInstance().getAppVersion());
        addData(bundledData, data, mode);

        // Event type and version come from the subclass, so each event is routed and versioned by
        // its own class.
        analyticsService.logEvent(getEventType(), getEventVersion(), data);
    }

    abstract void addData(SynchronizedBundle bundledData, Bundle data, Object mode);
    abstract String getEventVersion();
    abstract AnalyticsService.EventType getEventType();

    static String getCaptureMode(ShotType shotType) {

        // Any shot type not listed falls to SINGLESHOT; a null shotType throws
        // NullPointerException from the switch.
        switch (shotType) {
            case SINGLE:
                return CAPTURE_MODE_TYPE_SINGLESHOT;

            case MULTI:
                return CAPTURE_MODE_TYPE_MULTISHOT;

            case PANORAMA:
                return CAPTURE_MODE_TYPE_PANORAMA;

            case VIDEO:
                return CAPTURE_MODE_TYPE_CAMCORDER;

            case VIDEO_SLOW_MOTION:
                return CAPTURE_MODE_TYPE_SLOW_MOTION;

            case VIDEO_ULTRA_HD:
                return CAPTURE_MODE_TYPE_UHD;

            case CINEMAGRAPH:
                return CAPTURE_MODE_TYPE_CINEMAGRAPH;

            default:
                return CAPTURE_MODE_TYPE_SINGLESHOT;
        }
    }

    /**
     * Refines the plain shot-type mapping with the current mode; any combination without a
     * specific match falls through to getCaptureMode(shotType). Example: MULTI with
     * MODE_PHOTO_MONO gives MS_MONO, and MULTI with another non-pro mode gives MULTISHOT. PANORAMA
     * on a front camera gives SS_GROUP_SELFIE instead of PANORAMA.
     */
    static String getCaptureMode(int shotMode, ShotType shotType, String cameraId) {
        if (shotType == ShotType.SINGLE) {
            // Checks run in order. A mode tested before isProFamilyMode wins over the pro check,
            // while SELECT_COLOR, ULTRA_WIDE and FILTER are reached only when the mode is not in
            // the pro family.
            if (shotMode == SettingsManager.MODE_PHOTO_DEPTH) {
                return CAPTURE_MODE_TYPE_SS_DEPTH;
            } else if (shotMode == SettingsManager.MODE_PHOTO_SEGMENTATION) {
                return CAPTURE_MODE_TYPE_SS_SEGMENTATION;
            } else if (shotMode == SettingsManager.MODE_SINGLE_BOKEH) {
                return CAPTURE_MODE_TYPE_SS_SINGLE_BOKEH;
            } else if (shotMode == SettingsManager.MODE_PHOTO_LOWLIGHT) {
                return CAPTURE_MODE_TYPE_SS_NIGHT;
            } else if (shotMode == SettingsManager.MODE_PHOTO_MONO) {
                return CAPTURE_MODE_TYPE_SS_MONO;
            } else if (SettingsHelper.isProFamilyMode(shotMode)) {
                return CAPTURE_MODE_TYPE_SS_PRO;
            } else if (shotMode == SettingsManager.MODE_SELECT_COLOR) {
                return CAPTURE_MODE_TYPE_SS_SPOT_COLOR;
            } else if (shotMode == SettingsManager.MODE_PHOTO_ULTRA_WIDE) {
                return CAPTURE_MODE_TYPE_SS_ULTRA_WIDE;
            } else if (shotMode == SettingsManager.MODE_PHOTO_FILTER) {
                return CAPTURE_MODE_TYPE_SS_FILTER;
            }
        } else if (shotType == ShotType.MULTI) {
            if (shotMode == SettingsManager.MODE_PHOTO_MONO) {
                return CAPTURE_MODE_TYPE_MS_MONO;
            } else if (SettingsHelper.isProFamilyMode(shotMode)) {
                return CAPTURE_MODE_TYPE_MS_PRO;
            }
        } else if (shotType == ShotType.VIDEO) {
            if (shotMode == SettingsManager.MODE_VIDEO_MONO) {
                return CAPTURE_MODE_TYPE_CAMCORDER_MONO;
            } else if (shotMode == SettingsManager.MODE_VIDEO_SLOW_MO) {
                // VIDEO with MODE_VIDEO_SLOW_MO reports CAMCORDER_SLOWMO, whereas the VIDEO_SLOW_MOTION shot
                // type reports SLOW_MOTION.
                return CAPTURE_MODE_TYPE_CAMCORDER_SLOWMO;
            } else if (shotMode == SettingsManager.MODE_VIDEO_TIMELAPSE) {
                return CAPTURE_MODE_TYPE_CAMCORDER_TIMELAPSE;
            }
        } else if (shotType == ShotType.PANORAMA) {
            if (SettingsHelper.isFrontCamera(cameraId)) {
                return CAPTURE_MODE_TYPE_SS_GROUP_SELFIE;
            }
        }
        return getCaptureMode(shotType);
    }

    public @interface LENS_FACING {}

}
