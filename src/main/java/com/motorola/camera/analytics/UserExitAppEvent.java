/*
 * Turns session values gathered in a SynchronizedBundle into the output Bundle of the
 * user-exited-app analytics event, reported as event version 3.2. addData works out how the app
 * was left and how long it ran, then records each attribute. Optional counters appear only when
 * nonzero, while the exit type, run time and lens status are always written. Exit types are
 * written as short check-in codes, not enum names.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.LongAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

public class UserExitAppEvent extends LogEvent {

    /**
     * Attributes built with one argument are mandatory. Those given a default are written only
     * when they differ from it.
     */
    public static final iAttribute<String> EXITTYPE = new StringAttribute("EXITTYP");
    static final iAttribute<Long> APP_TIME = new LongAttribute("APPTIME");
    /**
     * Null default, so any non-empty error text is written.
     */
    static final iAttribute<String> ERROR_TYPE = new StringAttribute("ERRTYP", null);
    static final iAttribute<Integer> SETTINGS_OPENED = new IntegerAttribute("SETTINGSLAUNCH", 0);
    static final iAttribute<Integer> CAPTURED_PICS = new IntegerAttribute("NUMPIC", 0);
    static final iAttribute<Integer> CAPTURED_VIDS = new IntegerAttribute("NUMVID", 0);
    static final iAttribute<Integer> LENS_STATUS = new IntegerAttribute("LENSSTAT");
    static final iAttribute<Integer> MCF_QUEUE_SIZE = new IntegerAttribute("OUTQUSIZ", 0);
    static final iAttribute<Integer> ZOOM_PINCH = new IntegerAttribute("PINCHZOOM", 0);
    static final iAttribute<Integer> ZOOM_SCROLL = new IntegerAttribute("SCROLLZOOM", 0);
    static final iAttribute<Integer> HELP_LAUNCHED = new IntegerAttribute("HELPLAUNCH", 0);

    private static final int DEFAULT_LENS_STATUS = -1;
    private static final String EVENT_VERSION = "3.2";

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.USER_EXITED_APP;
    }

    @Override
    void addData(SynchronizedBundle b, Bundle out, Object otherParams) {
        // The value is read as a Serializable and cast, so a value of another type under this key
        // throws ClassCastException here.
        ExitType exit = (ExitType) b.getSerializable(EXITTYPE.name());

        // Any stored error type, even an empty one, forces the exit type to ERROR whatever exit
        // was recorded.
        if (b.containsKey(ERROR_TYPE.name())) {
            exit = ExitType.ERROR;
        }

        // The session stores the launch time on the elapsed-realtime clock under this key, and the
        // output holds the run length. Example: launch at 120000 ms and exit at 185000 ms give
        // 65000. If the key is missing, the start is 0 and the value becomes time since boot.
        long start = b.getLong(APP_TIME.name(), 0);
        long appTime = SystemClock.elapsedRealtime() - start;

        APP_TIME.record(out, appTime);
        MCF_QUEUE_SIZE.record(out, b);
        CAPTURED_PICS.record(out, b);
        CAPTURED_VIDS.record(out, b);
        ERROR_TYPE.record(out, b);

        // An absent exit type falls back to MISC, so the mandatory field never receives null.
        exit = (exit == null) ? ExitType.MISC : exit;
        EXITTYPE.record(out, exit.toString());
        HELP_LAUNCHED.record(out, b);
        SETTINGS_OPENED.record(out, b);
        ZOOM_PINCH.record(out, b);
        ZOOM_SCROLL.record(out, b);

        // getInt would give 0 for a missing key, so absence is written as -1 to keep it apart from
        // a real status of 0.
        if (b.containsKey(LENS_STATUS.name())) {
            LENS_STATUS.record(out, b);
        } else {
            LENS_STATUS.record(out, DEFAULT_LENS_STATUS);
        }
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }

    public enum ExitType {
        MISC("MISC"),
        BACK("BACK"),
        GALLERY("GALRY"),
        POWER("POWER"),
        TIMEDOUT("TMOUT"),
        USER_REQ("UREQ"),
        ERROR("ERR"),
        SMART_CAM("SMRTCAM"),
        LIVESTREAM("LIVE"),
        YOUTUBE_LIVE("YTBLIVE"),
        ARSELFIE("ARSLF"),
        PRINTER("PRINTER"),
        MOTOCAST("MOTOCAST"),
        STORAGE_PERM("STRGPERM"),
        VIDEO_PLAYER("VIDPL"),
        SETTINGS_LOCATION("SETSLOC"),
        MOTO_ACTIONS("MOTOACTS"),
        GOOGLE_LENS("LENS"),
        CINEMAGRAPH("CINEMAGRAPH"),
        OCR("OCR"),
        OBJECT_DETECTION("OBJDET");

        /**
         * Short check-in code. toString returns it, so EXITTYPE records for example "GALRY" for
         * GALLERY.
         */
        private String mCheckinName;

        ExitType(String checkinName) {
            mCheckinName = checkinName;
        }

        @Override
        public String toString() {
            return mCheckinName;
        }
    }
    static final String NOTFOUND = "NOTFOUND";
}
