/*
 * Builds the data for the CAMERA_READY analytics event from a session bundle shared across events
 * and from live device state. setupSessionValues fills the session bundle with a random sequence
 * id, the launch type, the service-mode flag and the use case; it must run before addData for LNCH
 * and USECASE to be present. addData copies session values into the outgoing bundle and adds live
 * readings such as keyguard state, camera facing, total RAM, quick-draw state and the camera probe
 * result. It then resets COLD and STARTUP and stores this event's time as the last use.
 * getLaunchType tags the intent it reads, so one intent counts as a launch only once.
 */
package com.motorola.camera.analytics;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.MediaControlReceiver;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.Attributes.BooleanAttribute;
import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.LongAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Locale;
import java.util.UUID;

public class CameraReadyEvent extends LogEvent {

    /**
     * Values reported under LNCH, one of which getLaunchType picks; NOT_LAUNCH marks an intent
     * that was already counted and is never sent.
     */
    private static final String LAUNCHED_FROM_CAMERA_BUTTON = "BTN";
    private static final String LAUNCHED_FROM_LOCK_SCREEN = "LOCK";
    private static final String LAUNCHED_FROM_D_TAP_PWR = "DTPWR";
    private static final String LAUNCHED_FROM_MOD_POWER = "MODPWR";
    private static final String LAUNCHED_FROM_GESTURE = "QUIK";
    private static final String LAUNCHED_FROM_CLI_CAMERA = "CLICAM";
    private static final String LAUNCHED_FROM_VOICE = "AOV";
    private static final String LAUNCHED_FROM_APP_TRAY = "TRAY";
    private static final String NOT_LAUNCH = "NOT_LAUNCH";

    /* Event Version */
    static final String EVENT_VERSION = "2.5";

    /* Parameters */
    static final String LAUNCHEDBY = "LAUNCHEDBY";
    /**
     * Keys shared with the session bundle: addData copies their values out and then resets COLD
     * and STARTUP for the next event.
     */
    static final String ISCOLDSTART = "COLD";
    static final String STARTUP = "STARTUP";
    static final String EVTTME = "evttme";
    static final String QLNCH = "QLNCH";

    static final iAttribute<Boolean> SECURE_MODE = new BooleanAttribute("SECUREMODE", false);
    static final iAttribute<String> MODMODEL = new StringAttribute("MODMODEL", null);
    static final iAttribute<Integer> FACING = new IntegerAttribute("FACING");
    static final iAttribute<Boolean> AMZ_ENABLED = new BooleanAttribute("AMZENAB", false);
    static final iAttribute<Integer> RAM = new IntegerAttribute("RAM", 0);
    static final iAttribute<Long> LAST_USE = new LongAttribute("LASTUSE", 0L);

    /**
     * Holds the bitmask built by getProbeStatus.
     */
    static final iAttribute<Integer> PROBE = new IntegerAttribute("PROBE", 0);

    /**
     * Bit values OR-ed together by getProbeStatus; 0 results when both cameras are found.
     */
    private static final int NO_CAMERA_DETECTED = 0;

    private static final int FRONT_CAMERA_NOT_DETECTED = 1;

    private static final int BACK_CAMERA_NOT_DETECTED = 2;

    private static final String ON = "ON";
    private static final String OFF = "OFF";

    /* RAM related parameters */
    static final iAttribute<Boolean> RAMPSREXP =
            new BooleanAttribute("RAMPSREXP");
    static final iAttribute<Integer> RAMAVL =
            new IntegerAttribute("RAMAVL");
    static final iAttribute<Integer> RAMTHRS =
            new IntegerAttribute("RAMTHRS");

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.CAMERA_READY;
    }

    public void setupSessionValues(SynchronizedBundle data) {
        boolean isServiceMode = SettingsHelper.isServiceMode();
        // USECASE is Camcorder only when service mode and video service mode are both on; every
        // other combination reports Camera.
        String UseCase = (isServiceMode && SettingsHelper.isVideoServiceMode()) ? "Camcorder" : "Camera";
        // SEQID is the low 64 bits of a random UUID, new on each call.
        data.putLong("SEQID", UUID.randomUUID().getLeastSignificantBits());
        // getLaunchType marks the intent as processed, so a second call with the same intent
        // stores NOT_LAUNCH here.
        data.putString("LNCH", getLaunchType(SettingsHelper.getCaptureIntent()));
        data.putBoolean(SERVICEMODE.name(), isServiceMode);
        data.putString("USECASE", UseCase);
    }

    @Override
    void addData(SynchronizedBundle settingBundle, Bundle bundle, Object object) {
        KeyguardManager keyguardManager = (KeyguardManager) CameraApp.getInstance().
                getSystemService(Context.KEYGUARD_SERVICE);
        // Secure mode is sampled when the event is built, not when the session started.
        boolean secureMode = keyguardManager.inKeyguardRestrictedInputMode();



        bundle.putString("USECASE", settingBundle.getString("USECASE"));
        // collect startup time & evttme
        bundle.putLong(STARTUP, settingBundle.getLong(STARTUP));
        bundle.putLong(EVTTME, settingBundle.getLong(EVTTME));
        // COLD is taken as true when the session bundle has no value; the reset below stores
        // false, so later ready events in the same session report a warm start.
        bundle.putBoolean(ISCOLDSTART, settingBundle.getBoolean(ISCOLDSTART, true));
        bundle.putString(LAUNCHEDBY, settingBundle.getString(LAUNCHEDBY, "INITIALIZED"));
        bundle.putString(QLNCH, getQuickLaunch());
        SECURE_MODE.record(bundle, secureMode);
        SERVICEMODE.record(bundle, settingBundle.getBoolean(SERVICEMODE.name()));
        FACING.record(bundle, getCameraIdForAnalytics());
        AMZ_ENABLED.record(bundle, AmazonSearch.isEnabled());
        RAM.record(bundle, Util.getTotalRAMMiB());
        // LASTUSE is read before the setting is overwritten below, so each event reports the
        // previous ready event's time; e.g. if the prior event saved 1000, an event at 5000
        // reports 1000 and then saves 5000.
        LAST_USE.record(bundle, SettingsManager.get(SettingsManager.CAMERA_LAST_USE).getValue());
        PROBE.record(bundle, getProbeStatus());

        RAMPSREXP.record(bundle, settingBundle.getBoolean(RAMPSREXP.name()));

        RAMAVL.record(bundle, settingBundle.getInt(RAMAVL.name()));

        RAMTHRS.record(bundle, settingBundle.getInt(RAMTHRS.name()));

        String launchedBy = settingBundle.getString("LNCH");
        // NOT_LAUNCH means the launch intent was already counted, so LNCH is left out instead of
        // being counted twice.
        if (!NOT_LAUNCH.equals(launchedBy)) {
            bundle.putString("LNCH", launchedBy);
        }

        String modModel = SettingsManager.get(SettingsManager.MOT_MOD_NAME).getValue();
        if (modModel != null) {
            // Locale.ENGLISH keeps upper-casing independent of the device locale, where rules such
            // as the Turkish dotted i would change letters.
            MODMODEL.record(bundle, modModel.toUpperCase(Locale.ENGLISH));
        }

        // reset session params
        settingBundle.putBoolean(ISCOLDSTART, false);
        // STARTUP becomes -1 after each report, so a later event sends -1 unless a new startup
        // time is stored first.
        settingBundle.putLong(STARTUP, -1);
        SettingsManager.set(SettingsManager.CAMERA_LAST_USE,settingBundle.getLong(EVTTME));
        if (Util.DEBUG) {
            Log.d(TAG, "Camera Ready Event checkin: " + bundle.toString());
        }
    }

    /**
     * Classifies the launch intent once and tags it with an extra, so repeated calls on the same
     * intent return NOT_LAUNCH. A null intent, a null action or an unrecognized action gives TRAY.
     */
    String getLaunchType(CaptureIntent captureIntent) {
        String launchType = LAUNCHED_FROM_APP_TRAY;

        Intent intent = captureIntent.mIntent;

        if (intent == null) {
            launchType = LAUNCHED_FROM_APP_TRAY;
        } else if (intent.getBooleanExtra("motorola.camera.intent.extra.ANALYTICS_PROCESSED", false)) {
            return NOT_LAUNCH;
        } else {
            // The mark is written before classification, so it also covers intents whose action
            // ends up as TRAY.
            intent.putExtra("motorola.camera.intent.extra.ANALYTICS_PROCESSED", true);
            String action = intent.getAction();
            if (Util.DEBUG) Log.d(TAG, "action:" + action);

            if (action != null) {
                if (Intent.ACTION_CAMERA_BUTTON.equals(action)) {
                    launchType = LAUNCHED_FROM_CAMERA_BUTTON;
                } else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)
                        || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)
                        || "android.motorola.action.STILL_IMAGE_CAMERA_SECURE_CLI".equals(action)
                        || "android.motorola.action.STILL_IMAGE_CAMERA_CLI".equals(action)) {
                    String source = null;

                    // The system UI launch source wins over the caller extra when both are
                    // present.
                    if (intent.hasExtra("com.android.systemui.camera_launch_source")) {
                        source = intent.getStringExtra("com.android.systemui.camera_launch_source");
                    } else if (intent.hasExtra("motorola.intent.extra.CALLER")) {
                        source = intent.getStringExtra("motorola.intent.extra.CALLER");
                    }

                    // Without a source, an assistant launch counts as voice and anything else as
                    // lock screen.
                    if (source == null) {
                        if (captureIntent != null && captureIntent.isGoogleAssistantLaunch()) {
                            launchType = LAUNCHED_FROM_VOICE;
                        } else {
                            launchType = LAUNCHED_FROM_LOCK_SCREEN;
                        }
                    } else {
                        // E.g. a still-image action with source power_double_tap gives DTPWR; an
                        // unlisted source falls back to LOCK.
                        switch (source) {
                            case "lockscreen_affordance":
                                launchType = LAUNCHED_FROM_LOCK_SCREEN;
                                break;
                            case "power_double_tap":
                                launchType = LAUNCHED_FROM_D_TAP_PWR;
                                break;
                            case "quick-draw":
                            case "wiggle_gesture":
                                launchType = LAUNCHED_FROM_GESTURE;
                                break;
                            case "flip_open":
                                launchType = LAUNCHED_FROM_CLI_CAMERA;
                                break;
                            case "snap_power_tap":
                                launchType = LAUNCHED_FROM_MOD_POWER;
                                break;
                            default:
                                launchType = LAUNCHED_FROM_LOCK_SCREEN;
                                break;
                        }
                    }
                } else if (MediaControlReceiver.isMediaAction(action)) {
                    String source = intent.getStringExtra("motorola.intent.extra.CALLER");
                    // A media action counts as voice only with the quick-launch category and the
                    // matching caller; otherwise the TRAY default stays.
                    if (intent.hasCategory("motorola.intent.category.QUICK_LAUNCH")
                            && "moto-voice".equals(source)) {
                        launchType = LAUNCHED_FROM_VOICE;
                    }
                } else {
                    launchType = LAUNCHED_FROM_APP_TRAY;
                }
            }

        }

        return launchType;
    }

    private String getQuickLaunch() {
        // ON or OFF is reported only when the current camera offers more than one quick-draw
        // value; with one value or none, NS is sent.
        if (SettingsManager.get(SettingsManager.QUICK_DRAW)
                .getSupportedValues(SettingsManager.getCurrentCameraId()).size() > 1) {
            boolean isQLOn = SettingsManager.get(SettingsManager.QUICK_DRAW).getValue();
            return isQLOn ? ON : OFF;
        } else {
            return "NS";
        }
    }


    public boolean isMicrophoneMute() {
        AudioManager audioManager = (AudioManager)
                CameraApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMicrophoneMute();
    }

    private int getProbeStatus() {

        int probeStatus = NO_CAMERA_DETECTED;

        // A missing back camera adds 2 and a missing front camera adds 1; e.g. no front camera
        // alone yields 1, neither camera yields 3.
        if (SettingsManager.getBackCamera() == null) {
            probeStatus |= BACK_CAMERA_NOT_DETECTED;
        }

        if (SettingsManager.getFrontCamera() == null) {
            probeStatus |= FRONT_CAMERA_NOT_DETECTED;
        }

        return probeStatus;
    }


    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }
}
