/*
 * Adds still-image analytics to an output bundle after a single shot is captured. postProcessData
 * runs its steps in a fixed order: defaults first, then values from the capture record's settings,
 * motion photo data, EXIF values and, when maker notes exist, maker-note values. Later steps
 * overwrite keys written by earlier ones. The EXIF step also passes the resolved capture mode to
 * the shot-to-shot tracker, keyed by the record's session id. A NumberFormatException from any
 * parse stops the remaining steps, but values already written stay in the output.
 */
package com.motorola.camera.analytics;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.photometadata.MotMakerNotesParser;
import com.motorola.camera.photometadata.PhotoMetadata;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Map;

public class PostCaptureImageEvent extends PostCaptureEvent {
    private static final String STATIC_TAG = PostCaptureImageEvent.class.getSimpleName();

    /**
     * Date patterns tried in order when reading the manufacture date from maker notes; the first
     * one that yields a value other than NS is used.
     */
    private static final String[] MANUFACTURE_DATE_FORMATS = {"ddMMMyyyy", "yyyy/MM/dd"};

    /**
     * Create EXIF related analytic data. If any failure occurs fail and update Logger
     */
    @Override
    protected void postProcessData(SynchronizedBundle data, Bundle output, CapturedMediaData capturedMediaData) {
        CapturedImageMediaData capturedImageMediaData = (CapturedImageMediaData) capturedMediaData;
        if (capturedImageMediaData != null) {
            // Only SINGLE shots are processed; for any other shot type this method adds nothing to
            // output.
            if (capturedImageMediaData.getShotType() != ShotType.SINGLE) {
                return;
            }
            // Order matters because each step may overwrite keys from an earlier one, e.g.
            // calibration placeholders from populateOptionalImageValues are replaced by maker-note
            // values in processCalibration.
            try {
                populateDefaultImageValues(data, output, capturedImageMediaData);
                populateOptionalImageValues(data, output, capturedImageMediaData);
                populateActivePhotosData(data, output, capturedImageMediaData);
                processExifData(data, output, capturedImageMediaData);
                PhotoMetadata photoMetadata = capturedImageMediaData.getMetadata();
                // The maker-note steps need parsed notes; without them the sentinels from
                // populateDefaultImageValues stay in output.
                if ((photoMetadata != null) && photoMetadata.isMnPresent()) {
                    processMakerNotes(data, output, capturedImageMediaData);
                    processJsValues(data, output, capturedImageMediaData);
                }

            } catch (NumberFormatException e) {
                // Catching here ends processing for a malformed setting string without failing the
                // event; keys written before the failure remain in output.
                Log.e(STATIC_TAG, "Exception in postProcessData", e);
            }
        }
    }

    private static void populateDefaultImageValues(SynchronizedBundle data, Bundle output,
            CapturedImageMediaData capturedImageMediaData) {
        // Sentinels (false, -1, INITIALIZED) mark fields that processExifData or processMakerNotes
        // did not later overwrite.
        output.putBoolean("FLASHFIRED", false);
        output.putLong("HDRMRGSTATUS", -1);
        output.putLong("HDRMERGETIME", -1);
        output.putInt("LGHTSRC", -1);
        output.putString("SCNMODE", "INITIALIZED");
        output.putInt("MORPHNOISENBLD", -1); // Assume the default is invalid
    }

    private void populateOptionalImageValues(SynchronizedBundle data, Bundle output,
            CapturedImageMediaData capturedImageMediaData) {
        CaptureRecord record = capturedImageMediaData.getCaptureRecord();
        Map<String, String> settingValues = record.mSettingValues;

        // Calibration placeholders are written only when the data bundle carries the flag for the
        // same side as the camera that took the shot.
        boolean isRearCalibration = data.containsKey("REARCALIBRATION");
        isRearCalibration = isRearCalibration
                && record.mCameraId.equals(SettingsManager.getBackCamera());
        boolean isFrontCalibration = data.containsKey("FRONTCALIBRATION");
        isFrontCalibration = isFrontCalibration
                && record.mCameraId.equals(SettingsManager.getFrontCamera());

        // Check to see if this was an image used to calibrate the camera
        if (isRearCalibration || isFrontCalibration) {
            // Zero and NS placeholders; processCalibration replaces them when the image has maker
            // notes.
            output.putInt("COLOR", 0);
            output.putInt("CAL", 0);
            output.putInt("FOCCAL", 0);
            output.putString("MANFCTID", "NS");
            output.putString("MANFCTDATE", "NS");
            output.putString("CALVER", "NS");
        }

        // A missing timer value reads as 0, so nothing is recorded for untimed shots.
        int timerVal = record.mMetaData.getInt("TIMER_CHECKIN", 0);
        if (timerVal > 0) {
            output.putInt("TIMERVAL", timerVal);
        }

        // The mode is stored as a string; a non-numeric value throws NumberFormatException, which
        // postProcessData catches.
        int mode = Integer.parseInt(settingValues.get(SettingsManager.MODE.mName));
        if (SettingsHelper.isProFamilyMode(mode)) {
            recordProModeSettings(output, record);
        }

        EXPOSURE.record(output, getExposureCompensation(record));

        // Save post capture review setting
        boolean isService = SettingsHelper.isServiceMode();
        // Review setting is recorded only for a mod camera outside service mode, in MODE_PHOTO or a
        // pro-family mode.
        if (isModCamera(record) && !isService
                && (mode == SettingsManager.MODE_PHOTO || SettingsHelper.isProFamilyMode(mode))) {
            int setting = Integer
                    .parseInt(settingValues.get(SettingsManager.POST_CAPTURE_REVIEW.mName));
            // POSTREVW_VALUES translates the stored setting into its analytics value; a setting
            // with no mapping passes null to record.
            Integer postRvwAnalyticsMapping = POSTREVW_VALUES.get(setting);
            POSTREVIEW.record(output, postRvwAnalyticsMapping);
        }

        // Raw captures are reported as 1 and all others as 0.
        FILE_FORMAT.record(output, getMappedFileFormat((ImageCaptureRecord) record));

        // Use the contains method to determine if photo solid time was set
        if (record.mMetaData.containsKey("ANALYTICS_PHOTO_SOLID_TIME")) {
            // containsKey is needed because getLong returns 0 for a missing key, which would look
            // like a real time.
            PHTOSLD.record(output, record.mMetaData.getLong("ANALYTICS_PHOTO_SOLID_TIME"));
        }
    }

    private void recordProModeSettings(Bundle output, CaptureRecord record) {
        Map<String, String> settingValues = record.mSettingValues;

        int focusMode = getFocusMode(record);
        // The manual focus percent is recorded only when the focus mode is 1 and the lens reports
        // a minimum focus distance.
        if (1 == focusMode) {
            Float minFocus = SettingsManager.getCameraCharacteristic(record.mCameraId,
                    CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            if (minFocus != null) {
                float setFocus = Float
                        .parseFloat(settingValues.get(SettingsManager.MANUAL_FOCUS.mName));
                int percentValue;
                if (minFocus != 0.0f) {
                    // Both distances are in diopters, so 0 means infinity: with minFocus 10 and
                    // setFocus 2.5, (10 - 2.5) / 10 * 100 = 75; setFocus 0 gives 100 and setFocus
                    // 10 gives 0.
                    percentValue = Math.round(((minFocus - setFocus) / minFocus) * 100);
                } else {
                    // A minimum focus distance of 0 would make the division above divide by zero,
                    // so it is reported as 100.
                    percentValue = 100;
                }
                MANUALFOCUS.record(output, percentValue); //This is a percent value
            }
        }

        // WB_VALUES maps the numeric white balance setting to its analytics value.
        WHITEBALANCE.record(output, WB_VALUES
                .get(Integer.parseInt(settingValues.get(SettingsManager.WHITE_BALANCE.mName))));

        // The setting is in nanoseconds; dividing by a double keeps the fraction, e.g. 33333333 ns
        // becomes 33.333333 ms.
        long exposureValue = Long
                .parseLong(settingValues.get(SettingsManager.EXPOSURE_TIME.mName));
        // Converting nanoseconds to milliseconds
        EXPOSURETIME.record(output, exposureValue / 1000000D);

        int iso = Integer.parseInt(settingValues.get(SettingsManager.ISO.mName));
        if (iso == 0) {
            iso = -1; // An ISO of 0 is reported as -1
        }
        ISOSPEED.record(output, iso);
    }

    /**
     * Method to populate active photos related analytic data.
     */
    protected void populateActivePhotosData(SynchronizedBundle data, Bundle output,
            CapturedImageMediaData capturedImageMediaData) {
        CaptureRecord record = capturedImageMediaData.getCaptureRecord();
        // The status stays 0 when motion photos are not allowed, and then none of the duration or
        // saved fields are recorded.
        int motionPhotoStatus = 0;
        if (record.mMetaData.getBoolean("MOTION_PHOTOS_ALLOWED")) {
            motionPhotoStatus = Integer
                    .parseInt(record.mSettingValues.get(SettingsManager.MOTION_PHOTOS.mName));
        }

        MOTIONPHOTO_STATUS.record(output, motionPhotoStatus);
        if (motionPhotoStatus != 0) {
            // The requested duration has no default, so a missing key records 0.
            MOTIONPHOTO_REQDUR.record(output, record.mMetaData.getLong("ANALYTICS_MOTION_REQDUR"));
            MOTIONPHOTO_SAVED.record(output, record.mMetaData.getBoolean("ANALYTICS_MOTION_SAVED", false));
            MOTIONPHOTO_VIDDUR.record(output, record.mMetaData.getLong("ANALYTICS_MOTION_VIDDUR", 0));
        }
    }

    private static void processExifData(SynchronizedBundle data, Bundle output,
            CapturedImageMediaData capturedImageMediaData) {
        PhotoMetadata photoMetadata = capturedImageMediaData.getMetadata();
        // Without EXIF data there is no MODE, flash or light source update and no shot-to-shot
        // mode for this session.
        if (photoMetadata == null) {
            return;
        }

        CaptureRecord record = capturedImageMediaData.getCaptureRecord();
        boolean flashFired = false;

        int exposureMode = photoMetadata.getAttributeInt("ExposureMode", 0);
        String mode;
        // Exposure modes 1 and 2 are named directly; any other value falls back to the mode
        // derived from capture mode, shot type and camera id.
        if (exposureMode == 1) {
            mode = "DIS";
        } else if (exposureMode == 2) {
            mode = "HDR";
        } else {
            mode = getCaptureMode(capturedImageMediaData.getCaptureMode(),
                    capturedImageMediaData.getShotType(), record.mCameraId);
        }
        // Only the two named modes overwrite MODE in output; the derived mode is used only for the
        // shot-to-shot record.
        if (exposureMode == 1
                || exposureMode == 2) {
            output.putString("MODE", mode);
        }

        // SINGLE shots get no mode at session start, so this call supplies the mode their
        // shot-to-shot record needs before it counts as complete.
        CameraApp.getInstance().getAnalytics().setShotToShotMode(record.mSessionId, mode);

        boolean flashFiredOnAuto = record.mMetaData.getBoolean("ANALYTICS_SWFLASHFIREDONAUTO",
                false);

        // FLASHMODE is read back from output, so it must already be there; when it is absent or
        // not auto, the flash is reported as not fired.
        if ("auto".equals(output.getString("FLASHMODE"))) {
            if (!flashFiredOnAuto) {
                int flash = photoMetadata.getAttributeInt("Flash", 0);
                // 25: flash fired in auto mode
                flashFired = (flash == 25);
            } else {
                // The software flag saying the flash fired on auto takes precedence over the EXIF
                // Flash tag.
                flashFired = true;
            }
        }
        output.putBoolean("FLASHFIRED", flashFired);

        // -1 means the tag is absent, which leaves the default written by
        // populateDefaultImageValues.
        int lightSource = photoMetadata.getAttributeInt("LightSource", -1);
        if (lightSource != -1) {
            output.putInt("LGHTSRC", lightSource);
        }
    }

    private static void processMakerNotes(SynchronizedBundle data, Bundle output,
            CapturedImageMediaData capturedImageMediaData) throws NumberFormatException {
        PhotoMetadata photoMetadata = capturedImageMediaData.getMetadata();
        // Each maker-note read falls back to the same sentinel that populateDefaultImageValues
        // wrote, so a missing tag leaves the default unchanged.
        output.putLong("HDRMRGSTATUS",
                photoMetadata.getMnLongValue(MotMakerNotesParser.Tags.TAG_HDR_MERGE_STATUS,
                        (long) -1));
        output.putLong("HDRMERGETIME",
                photoMetadata.getMnLongValue(MotMakerNotesParser.Tags.TAG_HDR_MERGE_TIME,
                        (long) -1));
        output.putString("SCNMODE", photoMetadata.getMnStringValue(
                MotMakerNotesParser.Tags.TAG_SCENEMODE, "INITIALIZED"));
        output.putInt("MORPHNOISENBLD",
                photoMetadata.getMnIntValue(MotMakerNotesParser.Tags.TAG_MORPHO_NOISE_ENABLED, -1));

        String luxValue = photoMetadata.getMnStringValue(MotMakerNotesParser.Tags.TAG_LUX);
        if (luxValue == null) {
            if (Util.DEBUG) {
                Log.d(STATIC_TAG, "Failed to parse LUX value, lux was null");
            }
        } else {
            // The lux tag holds a number followed by a semicolon, e.g. "123.4;rest" yields 123.4;
            // without the separator nothing is recorded.
            int separator = luxValue.indexOf(';');
            if (separator != -1) {
                String numericLux = luxValue.substring(0, separator);
                // A bad lux number is caught here rather than in postProcessData, so the
                // calibration values are still processed.
                try {
                    LUX.record(output, Double.valueOf(numericLux));
                } catch (NumberFormatException e) {
                    if (Util.DEBUG) {
                        Log.d(STATIC_TAG, "Failed to parse LUX value", e);
                    }
                }
            } else {
                if (Util.DEBUG) {
                    Log.d(STATIC_TAG,
                            "Failed to parse LUX value, couldn't find separator character");
                }
            }
        }

        processCalibration(output, capturedImageMediaData);
    }

    private static void processCalibration(Bundle output,
            CapturedImageMediaData capturedImageMediaData) throws NumberFormatException {
        PhotoMetadata photoMetadata = capturedImageMediaData.getMetadata();

        // The defaults 0 and NS match the placeholders written for calibration shots.
        output.putInt("COLOR", photoMetadata.getMnIntValue(
                MotMakerNotesParser.Tags.TAG_CAL_COLOR_ENABLED, 0));
        output.putInt("CAL", photoMetadata
                .getMnIntValue(MotMakerNotesParser.Tags.TAG_CAL_CALSTATUS, 0));
        output.putInt("FOCCAL", photoMetadata.getMnIntValue(
                MotMakerNotesParser.Tags.TAG_AF_CAL_INFO_VALID, 0));
        output.putString("MANFCTID",
                photoMetadata.getMnStringValue(MotMakerNotesParser.Tags.TAG_OTP_MANUFACTURE_ID,
                        "NS"));
        String date = "NS";
        // Each pattern is tried in order; if none of them parses, date stays NS.
        for (String dateFormat : MANUFACTURE_DATE_FORMATS) {
            date = photoMetadata.getMnDateValue(MotMakerNotesParser.Tags.TAG_OTP_MANUFACTURE_DATE,
                    dateFormat, "NS");
            if (!date.equals("NS")) {
                break;
            }
        }
        output.putString("MANFCTDATE", date);
        output.putString("CALVER",
                photoMetadata.getMnStringValue(MotMakerNotesParser.Tags.TAG_CAL_VERSION,
                        "NS"));
    }

    @Override
    protected String getHdrMode(CaptureRecord record) {
        // Pro-family modes report off without reading the HDR setting.
        int mode = Integer.parseInt(record.mSettingValues.get(SettingsManager.MODE.mName));

        if (SettingsHelper.isProFamilyMode(mode)) {
            return "off";
        }

        String hdrModeStr = record.mSettingValues.get(SettingsManager.HDR.mName);
        int hdrMode = Integer.parseInt(hdrModeStr);
        // An unexpected value is logged and returned as its original numeric string, e.g. 5 gives
        // "5".
        switch (hdrMode) {
            case 0:
                hdrModeStr = "off";
                break;
            case 1:
                hdrModeStr = "on";
                break;
            case 2:
                hdrModeStr = "auto";
                break;
            default:
                Log.w(TAG, "Unexpected hdrMode value: " + hdrMode);
                break;
        }
        return hdrModeStr;
    }

    private int getMappedFileFormat(ImageCaptureRecord record) {
        return record.mRaw ? 1 : 0;
    }

    // Placeholder for JS values; currently records nothing.
    private static void processJsValues(SynchronizedBundle data, Bundle output,
            CapturedImageMediaData capturedImageMediaData) throws NumberFormatException {
    }
}
