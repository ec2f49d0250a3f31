package com.motorola.camera.settings;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.cli.util.LidStateHelper;
import com.motorola.camera.launch.OnLaunchAction;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.reflect.CLIManagerFW;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchPrinterTask;

import java.util.Objects;

/**
 * Wraps the launch intent and derives the capture request and the secure keyguard snapshot once,
 * at construction. The other queries read the intent and its extras on each call.
 */
public class CaptureIntent {
    public static final String ACTION_DEPTH_CAPTURE = "motorola.camera.intent.action.DEPTH_CAPTURE";
    public static final String ACTION_NIGHT_CAPTURE =
            "motorola.camera.intent.action.SUPER_NIGHT_CAMERA";
    public static final String ACTION_SELFIE_CAPTURE = "motorola.camera.intent.action.FRONT_CAMERA";
    public static final String ACTION_STILL_IMAGE_CAMERA_CLI =
            "android.motorola.action.STILL_IMAGE_CAMERA_CLI";
    public static final String ACTION_STILL_IMAGE_CAMERA_SECURE_CLI =
            "android.motorola.action.STILL_IMAGE_CAMERA_SECURE_CLI";
    private static final Intent INTENT_INLINE = new Intent("inline-data");
    private static final String ACTION_SCAN_BARCODE = "com.google.zxing.client.android.SCAN";
    private static final String CTS_TEST = "android.provider.cts.fileprovider/debug/capture.jpg";
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_TRIGGERED_CAPTURE =
            "motorola.camera.intent.extra.TRIGGERED_CAPTURE";
    public static final String EXTRA_ANALYTICS_PROCESSED =
            "motorola.camera.intent.extra.ANALYTICS_PROCESSED";
    private static final String EXTRA_TIMER_GOOGLE =
            "com.google.assistant" + ".extra.TIMER_DURATION_SECONDS";
    private static final String EXTRA_OPEN_CAMERA_ONLY_GOOGLE =
            "com.google.assistant" + ".extra.CAMERA_OPEN_ONLY";
    private static final String EXTRA_TIMER_ANDROID =
            "android.intent" + ".extra.TIMER_DURATION_SECONDS";
    private static final String EXTRA_OPEN_CAMERA_ONLY_ANDROID =
            "android.intent" + ".extra.CAMERA_OPEN_ONLY";
    private static final String LAUNCH_APP = "android.intent" + ".extra.REFERRER_NAME";
    private static final String EXTRA_USE_FRONT_CAMERA_ANDROID =
            "android.intent" + ".extra.USE_FRONT_CAMERA";
    private static final String EXTRA_USE_FRONT_CAMERA_GOOGLE =
            "com.google.assistant" + ".extra.USE_FRONT_CAMERA";
    private static final int TIMER_MIN = 1;
    private static final int TIMER_MAX = 30;
    private static final String GOOGLE_ASSISTANT = "com.google.android.googlequicksearchbox";

    // Used to define the request for the internal use of capture request
    private static final int CAPTURE_REQ_PHOTO = 0;
    private static final int CAPTURE_REQ_PHOTO_SERVICE = 1;
    private static final int CAPTURE_REQ_VIDEO = 2;
    private static final int CAPTURE_REQ_VIDEO_SERVICE = 3;
    private static final int CAPTURE_REQ_BARCODE_SERVICE = 4;
    private static final int CAPTURE_REQ_DEPTH = 5;
    private static final int CAPTURE_REQ_SELFIE = 6;
    private static final int CAPTURE_REQ_NIGHT = 7;

    @NonNull
    public final Intent mIntent;
    public final Bundle mExtras;

    /**
     * One of the {@code CAPTURE_REQ_*} values
     */
    public final int mCaptureRequest;

    /**
     * Was the secure keyguard locked when this capture request was made?
     * <p>
     * NB: this is a snapshot confirmed at construction time. We must use the snapshot so we're
     * self-consistent.
     */
    public final boolean mSecure;

    public CaptureIntent(@NonNull Intent intent) {
        mIntent = intent;
        final Bundle extras = mIntent.getExtras();
        // An intent without extras gets an empty Bundle, so the getters here see absent keys
        // rather than null.
        mExtras = extras == null ? new Bundle() : extras;
        // This must follow the extras assignment, since getServiceMode reads mExtras.
        mCaptureRequest = getServiceMode();
        mSecure = isSecure();
    }

    /**
     * Photo, video, selfie, depth and night are direct launches. Every other request value,
     * barcode scanning included, counts as service mode.
     */
    public boolean isServiceMode() {
        return !(mCaptureRequest == CAPTURE_REQ_PHOTO || mCaptureRequest == CAPTURE_REQ_VIDEO ||
                mCaptureRequest == CAPTURE_REQ_SELFIE || mCaptureRequest == CAPTURE_REQ_DEPTH ||
                mCaptureRequest == CAPTURE_REQ_NIGHT);
    }

    public boolean isPhotoServiceMode() {
        return mCaptureRequest == CAPTURE_REQ_PHOTO_SERVICE;
    }

    public boolean isVideoServiceMode() {
        return mCaptureRequest == CAPTURE_REQ_VIDEO_SERVICE;
    }

    public boolean isBarcodeServiceMode() {
        return mCaptureRequest == CAPTURE_REQ_BARCODE_SERVICE;
    }

    /**
     * Outside service mode getExtraOutput is null, so this is false for direct launches.
     */
    public boolean isCTSMode() {
        final Uri output = getExtraOutput();

        return output != null && output.toString().contains(CTS_TEST);
    }

    public int getTimerVoiceAssistant() {
        final Bundle extras = mExtras;
        // The Android extra wins over the Google one, and the default is 3 seconds. The value is
        // clamped to 1..30 and returned in milliseconds: absent gives 3000, 0 gives 1000, and 45
        // gives 30000.
        final int idom = Math.min(
                extras.getInt(EXTRA_TIMER_ANDROID, extras.getInt(EXTRA_TIMER_GOOGLE, 3)), TIMER_MAX);

        return Math.max(idom, TIMER_MIN) * 1000;
    }

    /**
     * Tells whether the intent is sent bt the Google Assistant
     *
     * @return true if the intent sent by Google Assistant, otherwise false
     */
    public boolean isGoogleAssistantLaunch() {
        String host = null;

        if (mExtras.containsKey(LAUNCH_APP)) {
            final Uri referrer = Uri.parse(mExtras.getString(LAUNCH_APP));
            host = referrer.getHost();
        }

        return GOOGLE_ASSISTANT.equals(host);
    }

    /**
     * This method returns whether the intent asks to only open the camera, using either the
     * Android or the Google Assistant extra.
     *
     * @return true if either open-camera-only extra is set, otherwise false
     */
    public boolean isOpenCameraOnly() {
        final Bundle extras = mExtras;

        final boolean open_camera_only_android =
                extras.getBoolean(EXTRA_OPEN_CAMERA_ONLY_ANDROID, false);

        final boolean open_camera_only_google =
                extras.getBoolean(EXTRA_OPEN_CAMERA_ONLY_GOOGLE, false);

        return open_camera_only_android || open_camera_only_google;
    }

    /**
     * This method returns whether the camera was launched by a power tap from the secure
     * still image action while an insta-print mod that can print is attached.
     *
     * @return true if the intent sent by Systemui, and the mod is insta-print, otherwise false
     */
    public boolean isInstaPrintLaunch() {
        // True only for the secure still image action from a "snap_power_tap" source while an
        // insta-print mod that can print is attached.
        if ((mIntent.getAction() != null) && (mExtras != null)
                && mExtras.containsKey("com.android.systemui.camera_launch_source")) {
            final String action = mIntent.getAction();
            final String source = mExtras.getString("com.android.systemui.camera_launch_source");
            final boolean canPrintOpt =
                    ModHelper.isInstaPrintAttached() && LaunchPrinterTask
                            .canHandlePrintOpt(CameraApp.getInstance());

            return canPrintOpt && MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(
                    action) && "snap_power_tap".equals(source);
        }
        return false;
    }

    /**
     * Returns a boxed Boolean. It is true only when the intent has an action and the launch source
     * is the wiggle gesture or a power double tap.
     */
    public Boolean isQuickDrawLaunch() {
        if ((mIntent.getAction() == null) || (mExtras == null) || !mExtras.containsKey(
                "com.android.systemui.camera_launch_source")) {
            return false;
        }
        final String source = mExtras.getString("com.android.systemui.camera_launch_source");

        return Objects.equals(source, "wiggle_gesture") ||
                Objects.equals(source, "power_double_tap");
    }

    /**
     * During a Quick Capture scenario (gesture, power button double tap), the intent sets
     * the flag TRIGGERED_CAPTURE to true. This tells us that the camera is triggering a capture as
     * soon as it is in view and ready.
     */
    public boolean hasTriggeredCapture() {
        // This and setTriggeredCapture both use mIntent rather than mExtras, so a stored value is
        // seen here.
        return mIntent.getBooleanExtra(EXTRA_TRIGGERED_CAPTURE, false);
    }

    /**
     * During a Quick Capture scenario (gesture, power button double tap), the intent sets
     * the flag TRIGGERED_CAPTURE to true. This tells us that the camera is triggering a capture as
     * soon as it is in view and ready.
     */
    public void setTriggeredCapture(boolean state) {
        mIntent.putExtra(EXTRA_TRIGGERED_CAPTURE, state);
    }

    /**
     * Get the capture mode to start in, depending on the capture request and the pro mode
     * start-up setting.
     *
     * @return The capture mode
     */
    public int getMatchingMode() {
        // Video requests of either kind take the same mode. Depth picks its mode from single rear
        // bokeh support.
        if (mCaptureRequest == CAPTURE_REQ_VIDEO || mCaptureRequest == CAPTURE_REQ_VIDEO_SERVICE) {
            return SettingsManager.MODE_VIDEO;
        } else if (mCaptureRequest == CAPTURE_REQ_DEPTH) {
            final AppFeatures features = CameraApp.getInstance().getAppFeatures();
            final boolean isBokehSingleCam = features.supports(
                    AppFeatures.Feature.SINGLE_REAR_BOKEH);

            return isBokehSingleCam ? SettingsManager.MODE_SINGLE_BOKEH : SettingsManager.MODE_PHOTO_DEPTH;
        } else if (mCaptureRequest == CAPTURE_REQ_NIGHT) {
            return SettingsManager.MODE_SUPER_NIGHT;
        } else {
            final Setting setting = SettingsManager.get(SettingsManager.INIT_PRO_MODE);
            // The pro mode start-up setting is read again through its persist behavior before use.
            // It applies only to direct launches on a display that is not the CLI.
            setting.getPersistBehavior().performRead(setting);
            final boolean isProMode = (Boolean) setting.getValue();
            if (isProMode) {
                if (!isServiceMode() && !SettingsHelper.isCurrentDisplayCli()) {
                    return SettingsManager.MODE_PHOTO_PRO;
                }
            }
            return SettingsManager.MODE_PHOTO;
        }
    }

    /**
     * Get the camera facing to start with depending on the lid state, the intent action and
     * extras, the available cameras and attached mods.
     *
     * @return The desired lens facing
     */
    public int getMatchingCameraFacing() {
        // The checks run in priority order. A closed lid on a CLI device forces the back camera,
        // even for selfie actions or front camera extras.
        if (SettingsHelper.hasCliDisplay() && LidStateHelper.getLidState(CameraApp.getInstance())
                == CLIManagerFW.LID_CLOSED) {
            //return back facing from CLI with lid closed
            return CameraCharacteristics.LENS_FACING_BACK;
        } else if ("motorola.camera.intent.action.TAKE_SELFIE".equals(mIntent.getAction())
                || ACTION_SELFIE_CAPTURE.equals(mIntent.getAction()) || mExtras.getBoolean(
                EXTRA_USE_FRONT_CAMERA_ANDROID) || mExtras.getBoolean(
                EXTRA_USE_FRONT_CAMERA_GOOGLE) || SettingsManager.hasFrontCamera()
                && !SettingsManager.hasBackCamera() || ModHelper.isMotoAlexaMod()) {
            // In the condition above && binds tighter than ||, so a front camera with no back
            // camera counts as a single case.
            return CameraCharacteristics.LENS_FACING_FRONT;
        } else if (ModHelper.isMod360Attached() && (getMatchingMode()
                != SettingsManager.MODE_VIDEO) && !ACTION_DEPTH_CAPTURE.equals(
                mIntent.getAction())) {
            // The 360 mod is chosen unless getMatchingMode gives the video mode or the action is
            // depth capture.
            return CameraCharacteristics.LENS_FACING_EXTERNAL;
        } else {
            return CameraCharacteristics.LENS_FACING_BACK;
        }
    }

    /**
     * Get the Uri from the intent if supplied; otherwise {@code null}
     * <p>
     * Only service requests have an output. The first ClipData item is used, otherwise the
     * MediaStore.EXTRA_OUTPUT extra.
     *
     * @return the output or {@code null}
     */
    public Uri getExtraOutput() {
        Uri output = null;
        // The first ClipData item wins over MediaStore.EXTRA_OUTPUT. Direct launches never have an
        // output.
        if (isServiceMode()) {
            final Intent i = mIntent;
            if (i != null) {
                final ClipData clipData = i.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    output = clipData.getItemAt(0).getUri();
                }
                if (output == null && i.hasExtra(MediaStore.EXTRA_OUTPUT)) {
                    output = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                }
            }
        }
        return output;
    }

    private int getServiceMode() {
        // A missing action is treated as a direct photo launch.
        if (mIntent.getAction() == null) {
            return CAPTURE_REQ_PHOTO;
        }
        switch (mIntent.getAction()) {
            case MediaStore.ACTION_IMAGE_CAPTURE_SECURE:
            case MediaStore.ACTION_IMAGE_CAPTURE:
                return CAPTURE_REQ_PHOTO_SERVICE;
            case MediaStore.ACTION_VIDEO_CAPTURE:
                return CAPTURE_REQ_VIDEO_SERVICE;
            case ACTION_SCAN_BARCODE:
                return CAPTURE_REQ_BARCODE_SERVICE;
            case MediaStore.INTENT_ACTION_VIDEO_CAMERA:
            case "motorola.camera.intent.action.VIDEO_CAPTURE":
                return CAPTURE_REQ_VIDEO;
            case ACTION_DEPTH_CAPTURE:
                return CAPTURE_REQ_DEPTH;
            case ACTION_SELFIE_CAPTURE:
                return CAPTURE_REQ_SELFIE;
            case ACTION_NIGHT_CAPTURE:
                return CAPTURE_REQ_NIGHT;
            case MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE:
                // With the OPEN_IN_VIDEO_MODE extra, the secure still image action starts in
                // video. Otherwise it falls through to the default photo request.
                if (mExtras.getBoolean(
                        "com.google.assistant.extra.OPEN_IN_VIDEO_MODE")) {
                    return CAPTURE_REQ_VIDEO;
                }
            default:
                return CAPTURE_REQ_PHOTO;
        }
    }

    public OnLaunchAction getOnLaunchAction() {
        return OnLaunchAction.fromIntent(mIntent);
    }

    private boolean isSecure() {
        return Util.isSecureKeyGuardLocked(CameraApp.getInstance());
    }

    /**
     * Composes an inline-data intent carrying the given bitmap as its "data" extra.
     */
    public static Intent getInlineIntent(Bitmap bitmap) {
        // The shared INTENT_INLINE template is copied, so each call gets its own intent and the
        // static one stays unchanged.
        return new Intent(INTENT_INLINE).putExtra(EXTRA_DATA, bitmap);
    }

    //Used by Services calls, get the result and intent returned.
    public static class ReturnResult implements Parcelable {
        /**
         * mIntent starts null, so setResultData(Intent) must come before setResultData(Uri), which
         * would otherwise throw.
         */
        private Intent mIntent = null;
        private int mResult = 0;

        public ReturnResult() {
        }

        private ReturnResult(Parcel in) {
            // The read order must match writeToParcel: the result first, then the intent.
            mResult = in.readInt();
            mIntent = in.readParcelable(Intent.class.getClassLoader());
        }

        public void setResultData(Uri uri) {
            mIntent.setData(uri);
        }

        public void setResultData(Intent intent) {
            mIntent = intent;
        }

        public void setResult(int requestCode) {
            mResult = requestCode;
        }

        public Intent getIntent() {
            return mIntent;
        }

        public int getResult() {
            return mResult;
        }

        @Override
        public String toString() {
            return "ReturnResult{" + "mIntent=" + mIntent + ", mResult=" + mResult + '}';
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mResult);
            out.writeParcelable(mIntent, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ReturnResult> CREATOR = new Creator<ReturnResult>() {
            @Override
            public ReturnResult createFromParcel(Parcel in) {
                return new ReturnResult(in);
            }

            @Override
            public ReturnResult[] newArray(int size) {
                return new ReturnResult[size];
            }
        };
    }
}
