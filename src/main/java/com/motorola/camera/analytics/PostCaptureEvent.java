/*
 * Turns one saved capture into a flat analytics Bundle of short keys and values, as a POST_CAPTURE
 * event at event version 4.5. The final addData casts the payload to CapturedMediaData and reads
 * three sources from its CaptureRecord: the mSettingValues map of setting names to strings, the
 * mMetaData bundle of timings and flags, and the mShotBundle describing how the shot was started.
 * It fills the common keys in a fixed sequence through the private and protected helpers, then
 * calls the abstract postProcessData last so each subclass can add or overwrite keys. The static
 * key strings, attribute descriptors and lookup tables are shared, read-only constants for all
 * subclasses.
 */
package com.motorola.camera.analytics;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Rational;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;
import com.motorola.camera.analytics.Attributes.BooleanAttribute;
import com.motorola.camera.analytics.Attributes.DoubleAttribute;
import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.LongAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.photometadata.MotMakerNotesParser;
import com.motorola.camera.photometadata.PhotoMetadata;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;

/**
 * Base of analytics events logged after a capture.
 * An event of this type is generated every time a captured media is saved.
 */
public abstract class PostCaptureEvent extends LogEvent {

    protected static final String UNKNOWN = "UNKNOWN";

    protected static final String CAPTURE = "capture";

    protected static final String FLASH_TORCH = "torch";
    protected static final String ZERO_COMMA_ZERO = "0,0";

    protected static final String LANDSCAPE = "LAND";
    protected static final String PORTRAIT = "PORT";
    protected static final String MOD = "MOD";

    /**
     * Sentinel recorded under BEAUTY when the face-beauty setting is "2", as opposed to an
     * explicit level.
     */
    protected static final int BEAUTY_AUTO = -1;
    protected static final int MANUALFOCUS_AUTO = -1;
    protected static final int MANUALFOCUS_MAX = 100;

    /**
     * Short key names under which values are stored in the analytics Bundle; addData writes
     * several of these directly, and the rest are available to subclasses.
     */
    static final String MANUFACTUREDATE = "MANFCTDATE";
    static final String MANUFACTUREID = "MANFCTID";

    static final String CAFFAILURE = "CAFFAIL";
    static final String CALIBERATIONVERSION = "CALVER";
    static final String CALSTATUS = "CAL";
    static final String COLORENABLED = "COLOR";
    static final String DIMENSION = "TAPDIMENSION";
    static final String FLASHFIREDONAUTO = "FLASHFIRED";
    static final String FLASHMODE = "FLASHMODE";
    static final String FOCUSCALIBERATION = "FOCCAL";
    static final String FOCUSFAILURE = "FOCFAIL";
    static final String FOCUSLENGTH = "FOCLNGTH";
    @Deprecated
    static final String FRONTCAMERAUSED = "FRNTCAM";

    static final String FRONTCAMERASUPPORT = "FRNTSPRT";
    static final String ZOOM = "ZOOM";
    static final String GEOTAGON = "GTAG";

    static final String HDR_PREFERENCE = "HDRMODE";

    static final String HDRMERGESTATUS = "HDRMRGSTATUS";
    static final String JSBEST = "JSBEST";
    static final String JSDELTA = "JSDELTA";
    static final String JSSHOTTYPE = "JSSHOTTYP";
    static final String JUSTSHOOTSTOPPED = "JSSTOP";
    static final String JUSTSHOOTTRIGGER = "JSTRIG";
    static final String LIGHTSOURCE = "LGHTSRC";
    static final String MORPHONOISEENABLED = "MORPHNOISENBLD";
    static final String MEDIANAME = "MEDIANAME";
    static final String NUMOFPICSINBURSTMODE = "BURSTMODEPICS";
    static final String ORIENTATION = "ORNT";
    static final String PANCANCELLED = "PANCANCEL";
    static final String PANFAILURE = "PANFAIL";
    static final String ROILOCATION = "ROILOC";
    static final String SCENEMODE = "SCNMODE";
    static final String SHUTTERTONE = "SHTRTONE";
    static final String STORAGETYPE = "STRG";
    static final String TIMEOFPIC = "TIMEOFPIC";
    static final String TAPLOCATION = "TAPLOCATION";
    static final String TIMETOSHUTTERCALLBACK = "ZSLTIME";
    static final String TIMERVAL = "TIMERVAL";
    static final String TIMETOSAVE = "SVTIME";
    static final String VIDEODURATION = "VIDLNGTH";
    static final String VIDEOSNAPSHOTS = "VIDEOSNAPSHOTS";
    static final String VOLKEYUSED = "VOLKEYUSED";
    static final String PANSAVETIME = "PANSAVETIME";
    static final String TIMETOFOCUS = "FOCTIME";
    static final String HDRMERGETIME = "HDRMERGETIME";
    static final String NUMFACEDET = "NUMFACEDET";

    static final String AUTOFOCUSAREASUPPORT = "AUTOFOCAREASPRT";
    static final String CAFSUPPORT = "CAFSPRT";

    /**
     * Integer codes for the captured file format, kept next to the FILE_FORMAT attribute whose
     * default is 0.
     */
    static final int FILE_FORMAT_INVALID = -1;
    static final int FILE_FORMAT_JPEG = 0;
    static final int FILE_FORMAT_JPEG_RAW = 1;
    public static final String STORAGE_INTERNAL = "int";
    public static final String STORAGE_EXTERNAL = "ext";

    /**
     * Each descriptor pairs a Bundle key with a default value, and values are written through its
     * record method rather than a direct put call.
     */
    static final iAttribute<String> CAPTURETRIGGER = new StringAttribute("CAPTURETRIGGER", "SHTRBTN");
    static final iAttribute<Integer> PROMODE = new IntegerAttribute("PROMD", 0);
    static final iAttribute<Long> PHTOSLD = new LongAttribute("PHTOSLD", 0L);
    static final iAttribute<Integer> BEAUTY = new IntegerAttribute("BEAUTY", 0);
    static final iAttribute<String> SENSOR = new StringAttribute("SENSOR", "UNKNOWN");
    static final iAttribute<Integer> FILE_FORMAT = new IntegerAttribute("FILEFORMAT", 0);
    static final iAttribute<String> RESOLUTION = new StringAttribute("RESOLN");
    static final iAttribute<Long> VIDEO_FPS = new LongAttribute("FPS", 30L);
    static final iAttribute<Double> EXPOSURE = new DoubleAttribute("XPSR", 0.0);
    static final iAttribute<Double> EXPOSURETIME = new DoubleAttribute("XPSRTIME", -1.0);
    static final iAttribute<Integer> ISOSPEED = new IntegerAttribute("ISOSPEED", -1);
    static final iAttribute<String> WHITEBALANCE = new StringAttribute("WHTBLNC", "AUTO");
    static final iAttribute<Integer> MANUALFOCUS = new IntegerAttribute("MANFOCUS", -1);
    static final iAttribute<Integer> POSTREVIEW = new IntegerAttribute("POSTREVW", 0);
    static final iAttribute<Integer> VIEWFINDER_TYPE = new IntegerAttribute("VIEWFNDR", 0);
    static final iAttribute<Integer> FACING = new IntegerAttribute("FACING");
    static final iAttribute<Integer> MOTIONPHOTO_STATUS = new IntegerAttribute("MTNSTAT");
    static final iAttribute<Boolean> MOTIONPHOTO_SAVED = new BooleanAttribute("MTNSVD");
    static final iAttribute<Long> MOTIONPHOTO_REQDUR = new LongAttribute("MTNREQDUR", 0L);
    static final iAttribute<Long> MOTIONPHOTO_VIDDUR = new LongAttribute("MTNVIDDUR", 0L);
    static final iAttribute<Integer> FOCMODE = new IntegerAttribute("FOCMODE", 0);
    static final iAttribute<Integer> COMPOSITION_CAPTURE_STATUS = new IntegerAttribute("COMPOCAP");

    static final iAttribute<Boolean> GESTURE_CAPTURE_ENABLED = new BooleanAttribute("GESTUCAP");
    static final iAttribute<Boolean> SMILE_CAPTURE_ENABLED = new BooleanAttribute("SMILECAP");
    static final iAttribute<Boolean> WATERMARK = new BooleanAttribute("WATERMARK");
    static final iAttribute<Double> LUX = new DoubleAttribute("LUX", Double.NaN);
    static final iAttribute<Integer> DUAL_SCREEN_ENABLED = new IntegerAttribute("DSENABLED");

    /**
     * Top value of the three-level COMPOCAP code returned by getSmartCompositionStatus: 2 when
     * triggered, 1 when enabled only, 0 when off.
     */
    static final int SMART_COMPOSITION_TRIGGERED = 2;
    /**
     * Bit flags ORed together in setDualScreen, so one int can report several features; for
     * example, a countdown timer with animation gives 1 | 4 = 5.
     */
    private static final int DUAL_SCREEN_COUNTDOWN_TIMER = 1;
    private static final int DUAL_SCREEN_INSTANT_REVIEW = 2;
    private static final int DUAL_SCREEN_ANIMATION = 4;
    /**
     * Returned by getEventVersion and sent with every event built from this class.
     */
    private static final String EVENT_VERSION = "4.5";
    /**
     * Maps integer white-balance setting values to the short strings recorded under WHTBLNC.
     */
    static protected final SparseArray<String> WB_VALUES = new SparseArray<>();

    static {
        WB_VALUES.put(1, "AUTO");
        WB_VALUES.put(6, "CLDY");
        WB_VALUES.put(5, "DYLT");
        WB_VALUES.put(3, "FLRS");
        WB_VALUES.put(2, "INCD");
    }

    /**
     * Identity table for the allowed post-review values; SparseIntArray.get returns 0 for a key
     * that is absent, so any other value looks up as 0.
     */
    static protected final SparseIntArray POSTREVW_VALUES = new SparseIntArray();

    static {
        POSTREVW_VALUES.put(0, 0);
        POSTREVW_VALUES.put(3, 3);
        POSTREVW_VALUES.put(-1, -1);
    }

    /**
     * Constructor for PostCaptureEvent.
     */
    public PostCaptureEvent() {
        super();
    }

    /**
     * Entry point for every post-capture event; data must be a CapturedMediaData or the cast
     * throws ClassCastException before anything is written.
     */
    @Override
    final void addData(SynchronizedBundle bundle, Bundle analyticsData, Object data) {
        CapturedMediaData capturedMediaData = (CapturedMediaData) data;
        CaptureRecord captureRecord = capturedMediaData.getCaptureRecord();
        // Boolean settings below go through Boolean.valueOf, which yields false for a missing or
        // non-"true" value, while the Integer.parseInt calls need the setting present and numeric
        // or they throw NumberFormatException.
        Map<String, String> captureSettings = captureRecord.mSettingValues;

        // USECASE
        analyticsData.putString("USECASE", bundle.getString("USECASE"));

        //GTAG
        analyticsData.putBoolean(GEOTAGON, Boolean.valueOf(captureSettings.get(SettingsManager.GEO_LOCATION_ENABLE.mName)));

        //FLASHMODE
        analyticsData.putString(FLASHMODE, getFlashMode(captureRecord));

        //ZOOM
        analyticsData.putInt(ZOOM, getZoomValue(captureRecord));

        //FOCTIME
        analyticsData.putLong(TIMETOFOCUS, captureRecord.mMetaData.getLong("FOCUS_TIME", 0));

        //STRG
        analyticsData.putString(STORAGETYPE, getStorageValue(captureSettings.get(SettingsManager.STORAGE.mName)));

        //ORNT
        analyticsData.putString(ORIENTATION, captureRecord.mOrientation == 0 || captureRecord.mOrientation == 180 ? LANDSCAPE : PORTRAIT);

        // FOCFAIL
        if (captureRecord.mMetaData.getBoolean("ANALYTICS_IS_CAF", false)) {
            // FOCUS_SUCCESS defaults to true, so a CAF capture with no recorded result counts as
            // no failure; FOCFAIL and CAFFAIL always get the same value, and neither key is
            // written for non-CAF captures.
            boolean focusStatus = captureRecord.mMetaData.getBoolean("FOCUS_SUCCESS", true);
            analyticsData.putBoolean(FOCUSFAILURE, !focusStatus);
            analyticsData.putBoolean(CAFFAILURE, !focusStatus);
        }

        //ZSLTIME
        analyticsData.putLong(TIMETOSHUTTERCALLBACK, captureRecord.mMetaData.getLong("SHUTTER_CB_TIME", 0));

        //SHTRTONE
        analyticsData.putBoolean(SHUTTERTONE, Boolean.valueOf(captureSettings.get(SettingsManager.SHUTTER_TONE.mName)));

        //VOLKEYUSED
        analyticsData.putBoolean(VOLKEYUSED, "VOL".equals(getCaptureTrigger(captureRecord)));

        //NUMFACEDET
        analyticsData.putString(NUMFACEDET, String.valueOf(captureRecord.mMetaData.getInt("FACES_DETECTED")));

        //TIMEOFPIC
        analyticsData.putString(TIMEOFPIC, getPicTimeString());

        //FOCLNGTH
        //This value is set to "INITIALIZED" for all logs.
        analyticsData.putString(FOCUSLENGTH, "INITIALIZED");

        //TAPLOCATION
        analyticsData.putString(TAPLOCATION, getTapLocation((PointF) captureRecord.
                mMetaData.getParcelable("TOUCH_LOCATION")));

        //HDRMODE
        analyticsData.putString(HDR_PREFERENCE, getHdrMode(captureRecord));

        //TAPDIMENSION
        analyticsData.putString(DIMENSION, getTapDimension(captureSettings.get(SettingsManager.PREVIEW_SIZE.mName)));

        //SERVICEMODE
        analyticsData.putBoolean(SERVICEMODE.name(),
                bundle.getBoolean(SERVICEMODE.name()));

        //ROILOC
        analyticsData.putString(ROILOCATION, getROI(capturedMediaData));

        //SHOTSEQID
        analyticsData.putLong("SHOTSEQID", captureRecord.mSessionId);

        //FRNTSPRT
        analyticsData.putBoolean(FRONTCAMERASUPPORT, (SettingsManager.getFrontCamera() != null));

        //AUTOFOCAREASPRT
        String key = AUTOFOCUSAREASUPPORT;
        // Both support flags default to false when the metadata bundle does not carry them.
        boolean value = captureRecord.mMetaData.getBoolean("FOCUS_AREAS_SUPPORTED", false);
        analyticsData.putBoolean(key, value);

        //CAFSPRT
        key = CAFSUPPORT;
        value = captureRecord.mMetaData.getBoolean("CAF_SUPPORTED", false);
        analyticsData.putBoolean(key, value);

        //MODE
        analyticsData.putString("MODE", getCaptureMode(capturedMediaData.getCaptureMode(), capturedMediaData.getShotType(),
                captureRecord.mCameraId));

        //SVTIME
        analyticsData.putLong(TIMETOSAVE, captureRecord.mMetaData.getLong("SAVE_TIME", 0));

        //VIEWFNDR
        Bundle shotBundle = capturedMediaData.getCaptureRecord().mShotBundle;
        // VIEWFNDR is written only when the shot bundle carries a viewfinder value, so events
        // without one leave the key absent instead of recording 0.
        if (shotBundle.containsKey(SettingsManager.VIEWFINDER.mName)) {
            VIEWFINDER_TYPE.record(analyticsData, shotBundle.getInt(SettingsManager.VIEWFINDER.mName));
        }

        //CAPTURETRIGGER
        CAPTURETRIGGER.record(analyticsData, getCaptureTrigger(captureRecord));

        //PROMD
        PROMODE.record(analyticsData, (SettingsHelper.isProFamilyMode(Integer.parseInt(captureSettings.get(SettingsManager.MODE.mName))) ? 1 : 0));

        //BEAUTY
        String key2 = SettingsManager.FACE_BEAUTY.mName;
        // Beauty is recorded as -1 when the setting is "2", as the parsed level when it is "1" (a
        // level of "5" records 5), and as 0 otherwise; the "1" branch needs FACE_BEAUTY_LEVEL to
        // be numeric.
        String camera_beauty_on = String.valueOf(1);
        String sg_beauty_on = String.valueOf(2);
        String beautyLevel = captureSettings.get(SettingsManager.FACE_BEAUTY_LEVEL.mName);
        int beauty = 0;
        if (sg_beauty_on.equals(captureSettings.get(key2))) {
            beauty = BEAUTY_AUTO;
        } else if (camera_beauty_on.equals(captureSettings.get(key2))) {
            beauty = Integer.parseInt(beautyLevel);
        }
        BEAUTY.record(analyticsData, beauty);

        //FOCMODE
        FOCMODE.record(analyticsData, getFocusMode(captureRecord));

        //RESOLN
        RESOLUTION.record(analyticsData, getCapturedResolution(captureRecord));

        //SENSOR
        SENSOR.record(analyticsData, getSensorValues(capturedMediaData));

        //FACING
        FACING.record(analyticsData, getCameraIdForAnalytics(captureRecord.mCameraFacingId));

        //COMPOCAP
        COMPOSITION_CAPTURE_STATUS.record(analyticsData, getSmartCompositionStatus(captureRecord));

        //GESTUCAP
        GESTURE_CAPTURE_ENABLED.record(analyticsData, Boolean.valueOf(captureSettings.get(SettingsManager.GESTURE_CAPTURE.mName)));

        //SMILECAP
        SMILE_CAPTURE_ENABLED.record(analyticsData, Boolean.valueOf(captureSettings.get(SettingsManager.AUTO_SMILE_CAPTURE.mName)));

        //WATERMARK
        WATERMARK.record(analyticsData, Boolean.valueOf(captureSettings.get(SettingsManager.WATER_MARK.mName)));

        //DUAL SCREEN
        setDualScreen(captureSettings, analyticsData, captureRecord.mCameraId, capturedMediaData.getCaptureMode());

        // Runs after every common key is in place, so a subclass that puts the same key replaces
        // the value written above.
        postProcessData(bundle, analyticsData, capturedMediaData);
    }

    /**
     * Builds the DSENABLED bit mask and returns without recording anything when dual screen is not
     * supported, so the key is absent rather than 0 in that case.
     */
    private void setDualScreen(Map<String, String> captureSettings, Bundle analyticsData, String cameraId, int mode) {
        boolean currentDisplayIsCli = Boolean.valueOf(captureSettings.get(SettingsManager.CURRENT_DISPLAY_IS_CLI.mName));
        boolean momModCamera = Boolean.valueOf(captureSettings.get(SettingsManager.MOT_MOD_CAMERA.mName));
        int dualScreenCode = 0;
        if (!SettingsHelper.isDualScreenSupported(currentDisplayIsCli, momModCamera)) {
            return;
        }
        String timer = captureSettings.get(SettingsManager.TIMER.mName);
        // A missing timer setting counts as 0 and sets no countdown bit; a value such as "3" on an
        // allowed camera sets bit 1.
        int timerValue = timer == null ? 0 : Integer.valueOf(timer);
        if (timerValue > 0 && SettingsHelper.isDualScreenAllowed(cameraId)) {
            dualScreenCode |= DUAL_SCREEN_COUNTDOWN_TIMER;
        }
        // Each feature bit needs both the capability check for this camera and mode and the user's
        // boolean setting being "true".
        if (SettingsHelper.isDualScreenReviewAllowed(cameraId, mode) && Boolean.valueOf(captureSettings.get(SettingsManager.DUAL_SCREEN_REVIEW.mName))) {
            dualScreenCode |= DUAL_SCREEN_INSTANT_REVIEW;
        }
        if (SettingsHelper.isDualScreenAnimationAllowed(cameraId, mode) && Boolean.valueOf(captureSettings.get(SettingsManager.DUAL_SCREEN_ANIMATION.mName))) {
            dualScreenCode |= DUAL_SCREEN_ANIMATION;
        }
        DUAL_SCREEN_ENABLED.record(analyticsData, dualScreenCode);
    }

    /**
     * Maps the numeric flash setting to a name: 0 off, 1 on, 2 auto, 3 torch; any other number is
     * recorded as its digits, so 5 becomes "5".
     */
    protected String getFlashMode(CaptureRecord captureRecord) {
        String flashMode;
        try {
            int flash = Integer.parseInt(captureRecord.mSettingValues.get(SettingsManager.FLASH.mName));
            switch (flash) {
                case 0:
                    flashMode = "off";
                    break;
                case 1:
                    flashMode = "on";
                    break;
                case 2:
                    flashMode = "auto";
                    break;
                case 3:
                    flashMode = "torch";
                    break;
                default:
                    flashMode = String.valueOf(flash);
                    break;
            }
        } catch (Exception e) {
            flashMode = "NS";
            Log.w(TAG, "Could not get flashMode from settings");
        }
        return flashMode;
    }

    /**
     * Only pro-family modes report the FOCUS_MODE setting; every other mode records the default 0,
     * and the MODE setting must parse as an int either way.
     */
    protected int getFocusMode(CaptureRecord captureRecord) {
        int focMode = 0; // default
        if (SettingsHelper.isProFamilyMode(
                Integer.parseInt(captureRecord.mSettingValues.get(SettingsManager.MODE.mName)))) {
            focMode = Integer.parseInt(captureRecord.mSettingValues.get(SettingsManager.FOCUS_MODE.mName));
        }
        return focMode;
    }

    // Maps the trigger of a shot to its CAPTURETRIGGER value
    private String getCaptureTrigger(@NonNull CaptureRecord captureRecord) throws UnexpectedAnalyticDataException {
        // In debug builds an unknown or missing trigger throws UnexpectedAnalyticDataException,
        // which propagates out of addData; in release builds it returns null. addData calls this
        // twice, for VOLKEYUSED and for CAPTURETRIGGER.
        Bundle bundle = captureRecord.mShotBundle;
        Map<String, String> captureSettings = captureRecord.mSettingValues;
        Trigger.TriggerType type = (Trigger.TriggerType) bundle.getSerializable("CAPTURE_TRIGGER");
        if (type == null) {
            if (Util.DEBUG) {
                throw new UnexpectedAnalyticDataException("trigger type is null");
            } else {
                return null;
            }
        }
        switch (type) {
            case KEY:
                // getInt returns 0 when KEY_CODE is absent, which matches none of the cases below
                // and falls to the default branch.
                int keyCode = bundle.getInt("KEY_CODE");
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return "VOL";
                    case KeyEvent.KEYCODE_FOCUS:
                    case KeyEvent.KEYCODE_CAMERA:
                        // Camera and focus keys are reported as "RCKEY" when the CAPTURE_ACTION
                        // setting is 2, otherwise as "CAMKEY"; the setting must be present and
                        // numeric.
                        if (2 == Integer.parseInt(captureSettings.get(SettingsManager.CAPTURE_ACTION.mName))) {
                            return "RCKEY";
                        } else {
                            return "CAMKEY";
                        }
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        return "KPAD";
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        return "HDSET";
                    default:
                        if (Util.DEBUG) {
                            throw new UnexpectedAnalyticDataException("trigger key not supported: " +
                                    bundle.getInt("KEY_CODE"));
                        } else {
                            return null;
                        }
                }
            case TOUCH:
                return "TOUCH";
            case SHUTTER_BTN:
                // A shutter-button trigger without an auto-capture type is a manual press; with
                // one, 1 maps to SMILE, 2 to GESTURE and any other value to AUTO.
                if (!bundle.containsKey("CAPTURE_AUTO_CAPTURE_TYPE")) {
                    return "SHTRBTN";
                }
                switch (bundle.getInt("CAPTURE_AUTO_CAPTURE_TYPE")) {
                    case 1:
                        return "SMILE";
                    case 2:
                        return "GESTURE";
                    default:
                        return "AUTO";
                }
            // Media-control and voice-assistant triggers share the single AOV value.
            case MEDIA_CONTROL:
            case VOICE_ASSISTANT:
                return "AOV";
            default:
                if (Util.DEBUG) {
                    throw new UnexpectedAnalyticDataException("trigger type not supported: " + type.name());
                } else {
                    return null;
                }
        }
    }

    /**
     * Returns the PICTURE_SIZE setting string unchanged, or null when the setting map has no
     * entry.
     */
    protected String getCapturedResolution(CaptureRecord captureRecord) {
        String str_res = null;
        Map<String, String> captureSettings = captureRecord.mSettingValues;
        str_res = captureSettings.get(SettingsManager.PICTURE_SIZE.mName);
        return str_res;
    }

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.POST_CAPTURE;
    }

    /**
     * Scales the compensation index by the camera's AE step and rounds half-up to two decimals;
     * with a step of 1/6, index 2 gives 0.3333 and records 0.33, and index 3 gives 0.5. A camera
     * with no step reported records 0.0.
     */
    protected static Double getExposureCompensation(String cameraId, Integer exposureCompensation) {
        Rational rational = SettingsManager.getCameraCharacteristic(cameraId,
                CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (rational == null) {
            return 0.0;
        }
        return (new BigDecimal(rational.doubleValue() * exposureCompensation)).setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Needs the AE_COMPENSATION setting present and numeric, since it is parsed before the lookup.
     */
    protected static Double getExposureCompensation(CaptureRecord captureRecord) {
        Map<String, String> captureSettings = captureRecord.mSettingValues;

        return getExposureCompensation(captureRecord.mCameraId,
                Integer.parseInt(captureSettings.get(SettingsManager.AE_COMPENSATION.mName)));
    }

    /**
     * Formats the current local hour and minute as four digits, so 9:05 becomes "0905"; Locale.US
     * keeps the digits ASCII on every device locale.
     */
    private static String getPicTimeString() {
        Time now = new Time();
        now.setToNow();
        return String.format(Locale.US, "%02d%02d", now.hour, now.minute);
    }

    /**
     * A null touch point records "0,0"; otherwise the floats are joined with a comma, so (120.5,
     * 300.0) gives "120.5,300.0".
     */
    private static String getTapLocation(PointF touchPoint) {
        if (touchPoint == null) {
            return ZERO_COMMA_ZERO;
        } else {
            return String.valueOf(touchPoint.x) + ',' + String.valueOf(touchPoint.y);
        }
    }

    /**
     * Swaps a "WxH" preview size into height-first order, so "1920x1080" gives "1080,1920"; a null
     * value or one that does not split into exactly two parts gives "NF".
     */
    private static String getTapDimension(String dimensions) {
        if (dimensions == null) {
            return "NF";
        }
        String[] wxh = dimensions.split("x");
        if (wxh.length != 2) {
            return "NF";
        } else {
            return wxh[1] + ',' + wxh[0];
        }
    }

    /**
     * Only image captures with the DTFE setting on and a ROI_TOUCH_RECT in metadata yield a real
     * point; all other cases keep "0.0,0.0".
     */
    private static String getROI(CapturedMediaData capturedMediaData) {
        String roi = "0.0,0.0";
        if (!(capturedMediaData instanceof CapturedImageMediaData)) {
            return roi;
        }
        if (Boolean.valueOf(capturedMediaData.getCaptureRecord().mSettingValues.get(SettingsManager.DTFE.mName))) {
            //Center of the touch rect
            Rect rect = (Rect) capturedMediaData.getCaptureRecord().
                    mMetaData.getParcelable("ROI_TOUCH_RECT");
            if (rect != null) {
                // Centre of the rect, computed in float to keep half pixels; a rect of (100, 200,
                // 300, 400) gives "200.0,300.0".
                float x = (rect.left + rect.right) / 2.0f;
                float y = (rect.top + rect.bottom) / 2.0f;
                roi = String.valueOf(x) + ',' + String.valueOf(y);
            }
        }
        return roi;
    }

    /**
     * True only when the MOT_MOD_CAMERA setting is the string "true"; a missing value counts as
     * false.
     */
    protected static boolean isModCamera(CaptureRecord captureRecord) {
        return Boolean.valueOf(captureRecord.mSettingValues
                .get(SettingsManager.MOT_MOD_CAMERA.mName));
    }

    /**
     * Zoom is recorded as a percentage of the field of view. When
     * SettingsHelper.isHasselblad(modName) is true, the MOT_MOD_ZOOM_CUR setting is used directly,
     * or 100 if it is missing; when isMod360 is true, 0 is kept.
     */
    protected int getZoomValue(CaptureRecord captureRecord) {
        int zoomValue = 0;
        Map<String, String> captureSettings = captureRecord.mSettingValues;
        String modName = captureSettings.get(SettingsManager.MOT_MOD_NAME.mName);
        if (SettingsHelper.isHasselblad(modName)) {
            String h6dzoom = captureSettings.get(SettingsManager.MOT_MOD_ZOOM_CUR.mName);
            zoomValue = h6dzoom != null ? Integer.parseInt(h6dzoom) : 100;
        } else if (!SettingsHelper.isMod360(modName)) {
            String zoom = captureSettings.get(SettingsManager.ZOOM.mName);
            float zoomLevel = zoom != null ? Float.parseFloat(zoom) : 1.0f;
            // For other cameras, 100 divided by the zoom factor is truncated to an int, so "2.0"
            // gives 50, "3.0" gives 33, and a missing setting gives 100.
            zoomValue = (int) (100.f / zoomLevel);
        }
        return zoomValue;
    }

    private static String getStorageValue(String storageType) {
        // Only the setting value "2" maps to external storage; null and every other value map to
        // internal.
        return (storageType != null && String.valueOf(2).equals(storageType)) ? PostCaptureEvent.STORAGE_EXTERNAL : PostCaptureEvent.STORAGE_INTERNAL;
    }

    /**
     * Determine which camera was used by this capture.
     * Will result in "true" for front cam, "ext" for mod cameras, and "false" for anything else.
     *
     * @param captureRecord The capture record, from which we will determine which camera was used.
     * @return "true" for front cam, "ext" for mod cameras, and "false" for anything else.
     */
    private static String whichCamera(CaptureRecord captureRecord) {
        // The front-camera check runs before the mod check, so a front camera id reports "true"
        // even when MOT_MOD_CAMERA is set; mCameraId must be non-null for the equals call.
        String camera;
        if (captureRecord == null) {
            camera = "false";
        } else if (captureRecord.mCameraId.equals(SettingsManager.getFrontCamera())) {
            camera = "true";
        } else if (isModCamera(captureRecord)) {
            camera = "ext";
        } else {
            camera = "false";
        }
        return camera;
    }

    /**
     * Video shot types and single shots on a mod camera report the upper-cased mod name, or "MOD"
     * if the name is missing; all other shot types report UNKNOWN.
     */
    private static String getSensorValues(CapturedMediaData capturedMediaData) {
        String sensorName;
        CaptureRecord captureRecord = capturedMediaData.getCaptureRecord();
        boolean isModCamera = isModCamera(captureRecord);
        switch (captureRecord.mShotType) {
            case VIDEO:
            case VIDEO_ULTRA_HD:
            case VIDEO_SLOW_MOTION:
                if (isModCamera) {
                    String modName = captureRecord.mSettingValues.get(SettingsManager.MOT_MOD_NAME.mName);
                    sensorName = modName != null ? modName.toUpperCase(Locale.ENGLISH) : "MOD";
                } else {
                    sensorName = UNKNOWN;
                }
                break;
            case SINGLE:
                // The SINGLE branch needs the media data to be a CapturedImageMediaData, or the
                // cast throws ClassCastException.
                PhotoMetadata metadata = ((CapturedImageMediaData) capturedMediaData).getMetadata();
                if (isModCamera) {
                    String modName = captureRecord.mSettingValues.get(SettingsManager.MOT_MOD_NAME.mName);
                    sensorName = modName != null ? modName.toUpperCase(Locale.ENGLISH) : "MOD";
                } else if (metadata != null) {
                    sensorName = metadata.getMnStringValue(MotMakerNotesParser.Tags.TAG_CAL_SENSOR_NAME);
                    if (!TextUtils.isEmpty(sensorName)) {
                        // The maker-note sensor value has its spaces removed and is split on
                        // commas, and the second field is kept; for example, "vendor, model" gives
                        // "MODEL". A value with fewer than two fields gives UNKNOWN.
                        String[] split = sensorName.replace(" ", "").split(",");
                        if (split.length > 1) {
                            sensorName = split[1].toUpperCase(Locale.ENGLISH);
                        } else {
                            sensorName = UNKNOWN;
                        }
                    } else {
                        sensorName = UNKNOWN;
                    }
                } else {
                    sensorName = UNKNOWN;
                }
                break;
            default:
                sensorName = UNKNOWN;
        }
        return sensorName;
    }

    @Override
    protected long getSessionSeqId(SynchronizedBundle synchronizedBundle, Object data) {
        // Reads the sequence id saved in the capture metadata; getLong returns 0 when
        // ANALYTICS_SEQID was never stored.
        return ((CapturedMediaData) data).getCaptureRecord().mMetaData.getLong("ANALYTICS_SEQID");
    }

    private int getSmartCompositionStatus(CaptureRecord captureRecord) {
        boolean isAutoCompositionOn = Boolean.valueOf(captureRecord.mSettingValues.get(SettingsManager.SMART_COMPOSITION.mName));
        Bundle metaData = captureRecord.mMetaData;
        // A recorded trigger takes precedence, so a triggered capture reports 2 even if the
        // setting has since been turned off.
        if (metaData.getBoolean("ANALYTICS_COMPOSITION_TRIGGERED", false)) {
            return SMART_COMPOSITION_TRIGGERED;
        } else if (isAutoCompositionOn) {
            return 1; // enabled but not triggered
        } else {
            return 0; // disabled
        }
    }

    /**
     * Subclass hook called once at the end of addData, with the Bundle already holding every
     * common key.
     */
    protected abstract void postProcessData(SynchronizedBundle synchronizedBundle, Bundle analyticsData, CapturedMediaData capturedMediaData);

    /**
     * Supplies the shared EVENT_VERSION string for all post-capture subclasses.
     */
    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }

    /**
     * Base value for HDRMODE; it is protected and non-final, so subclasses can override it with
     * their own mode.
     */
    protected String getHdrMode(CaptureRecord captureRecord) {
        return "off";
    }

}
