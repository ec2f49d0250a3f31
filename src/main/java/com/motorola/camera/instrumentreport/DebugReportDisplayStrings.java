/*
 * Turns a report tag plus the current row of a query cursor into a readable label for the debug
 * report. A singleton, created on first use, builds one map from tag to a translate object that
 * holds the mapped label and formatting flags. Each tag is either a KPI enum name or a localized
 * string. getDisplayString looks the tag up and delegates: the base object returns only the label,
 * TranslateObject appends " - " suffixes read from optional cursor columns, and
 * ShotToShotTranslateObject, in detailed mode, lists the features whose columns are "on". Building
 * the map reads resource strings through CameraApp.getInstance(), so that instance has to be
 * available before the first getInstance call.
 */
package com.motorola.camera.instrumentreport;

import android.content.Context;
import android.database.Cursor;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;

import java.util.HashMap;

public class DebugReportDisplayStrings
{
    /**
     * Created by the first getInstance call and reused afterwards, so the map and its localized
     * keys are built once.
     */
    private static DebugReportDisplayStrings sInstance;
    /**
     * Maps the front-camera flag to the localized front or rear label, which TranslateObject
     * appends as the last suffix.
     */
    private HashMap<Boolean, String> mCameraStringMap;
    /**
     * Maps the cold-start flag to the localized cold or warm label used for the cold-start suffix.
     */
    private HashMap<Boolean, String> mColdStartStringMap;
    /**
     * Keys are KPI enum names or localized strings; getDisplayString needs a tag that the
     * constructor registered here.
     */
    private HashMap<String, BaseTranslateObject> mTranslateObjectMap;
    /**
     * Compared against the accumulated feature text to detect that no feature column was "on".
     */
    private static final String EMPTY_STRING = "";
    /**
     * Literal label for the panorama save KPI, used in place of a resource string.
     */
    private static final String PANORAMA_SAVE_TIME = "Panorama save time";
    /**
     * Value a feature column must hold to count as enabled; equals is called on the constant, so a
     * NULL column reads as not enabled.
     */
    private static final String DB_ON = "on";

    /**
     * Holds a tag and its display label; subclasses add formatting from the cursor row.
     */
    private static class BaseTranslateObject
    {
        protected String mTag;
        protected String mMappedTag;

        public BaseTranslateObject(String tag, String mappedTag)
        {
            mTag = tag;
            mMappedTag = mappedTag;
        }

        /* Default method to get display string */
        public String getDisplayString(String tag, Cursor c, boolean detailed)
        {
            // Ignores the cursor, the detailed flag and the passed tag, and returns only the
            // label.
            return mMappedTag;
        }
    }

    /**
     * Inner rather than static so it can read the outer label maps; suffixes are always added in
     * the order cold start, mode, camera.
     */
    private class TranslateObject extends BaseTranslateObject
    {
        // Flags for which details get appended to the mapped tag.
        boolean mTranslateCamera;
        boolean mTranslateColdStart;
        boolean mTranslateMode;

        /**
         * Leaves mode translation off.
         */
        TranslateObject(String tag, String mappedTag, boolean translateCamera, boolean translateColdStart)
        {
            this(tag, mappedTag, translateCamera, translateColdStart, false);
        }

        TranslateObject(String tag, String mappedTag, boolean translateCamera, boolean translateColdStart,
                boolean translateMode)
        {
            super(tag, mappedTag);
            this.mTranslateCamera = translateCamera;
            this.mTranslateColdStart = translateColdStart;
            this.mTranslateMode = translateMode;
        }

        @Override
        public String getDisplayString(String tag, Cursor c, boolean detailed)
        {
            // Starts from the plain mapped label, to which suffixes are appended.
            String number = super.getDisplayString(tag, c, detailed);

            /* Cold start check */
            boolean coldStart = false;
            try
            {
                // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the
                // column; that case is caught and treated as a warm start. A NULL value leaves
                // coldStart false, and only a stored 1 counts as cold.
                int idx = c.getColumnIndexOrThrow("coldstart");
                if (c.getString(idx) != null)
                {
                    coldStart = c.getInt(idx) == 1;
                }
            }
            catch (IllegalArgumentException e)
            {
                coldStart = false;
            }

            // Needs both the flag and a cold row, so warm rows never get a cold-start suffix.
            if (mTranslateColdStart && coldStart)
            {
                number = number + " - " + mColdStartStringMap.get(coldStart);
            }

            int mode = -1;
            try
            {
                // A missing column gives -1 and later the text "Unknown"; no NULL check is made
                // here.
                mode = c.getInt(c.getColumnIndexOrThrow("mode"));
            }
            catch (IllegalArgumentException e)
            {
                mode = -1;
            }

            // The mode index is turned into a string resource id by the MODE setting, then
            // resolved. The suffix is appended whenever the flag is set, even when the mode is
            // unknown.
            if (mTranslateMode)
            {
                number = number + " - " + ((mode != -1) ? CameraApp.getInstance().getString(SettingsManager.get(
                        SettingsManager.MODE).getString(mode)) : "Unknown");
            }

            /* Camera Facing check */
            boolean frontCamera = false;
            try
            {
                // Same handling as the cold-start column: a missing column or a NULL value means
                // rear camera.
                int idx = c.getColumnIndexOrThrow("frontcamera");
                if (c.getString(idx) != null)
                {
                    frontCamera = c.getInt(idx) == 1;
                }
            }
            catch (IllegalArgumentException e)
            {
                frontCamera = false;
            }

            // For example, mapped label "Shot" on a cold, front-camera row with camera and cold-start
            // translation on and mode off gives "Shot - <cold> - <front>".
            return mTranslateCamera ? number + " - " + mCameraStringMap.get(frontCamera) : number;
        }

    }

    /**
     * Replaces the label with a feature summary in detailed mode; otherwise it formats like
     * TranslateObject.
     */
    private class ShotToShotTranslateObject extends TranslateObject
    {
        public ShotToShotTranslateObject(String tag, String mappedTag, boolean translateCamera, boolean translateColdStart)
        {
            super(tag, mappedTag, translateCamera, translateColdStart);
        }

        @Override
        public String getDisplayString(String tag, Cursor c, boolean detailed)
        {
            // Starts empty so that only enabled feature labels end up in the result.
            String number = "";
            if (detailed)
            {
                try
                {
                    // Each feature is checked on its own, in the order HDR, flash, panorama,
                    // focus, and a missing column is skipped silently. Example: hdr "on" and flash
                    // "on" give the HDR label followed directly by the flash label, with no
                    // separator.
                    int idx = c.getColumnIndexOrThrow("hdr");
                    if (DB_ON.equals(c.getString(idx)))
                    {
                        number += CameraApp.getInstance().getString(R.string.debug_report_hdr);
                    }
                }
                catch (IllegalArgumentException e)
                {
                }

                try
                {
                    int idx = c.getColumnIndexOrThrow("flash");
                    if (DB_ON.equals(c.getString(idx)))
                    {
                        number += CameraApp.getInstance().getString(R.string.debug_report_flash);
                    }
                }
                catch (IllegalArgumentException e)
                {
                }
                try
                {
                    int idx = c.getColumnIndexOrThrow("panorama");
                    if (DB_ON.equals(c.getString(idx)))
                    {
                        number += CameraApp.getInstance().getString(R.string.debug_report_panorama);
                    }
                }
                catch (IllegalArgumentException e)
                {
                }
                try
                {
                    int idx = c.getColumnIndexOrThrow("focus");
                    if (DB_ON.equals(c.getString(idx)))
                    {
                        number += CameraApp.getInstance().getString(R.string.debug_report_ttf);
                    }
                }
                catch (IllegalArgumentException e)
                {
                }

                // No feature was on, so the row is shown as the auto label.
                if (number.equals(EMPTY_STRING))
                {
                    number = CameraApp.getInstance().getString(R.string.debug_report_auto);
                }
            }
            else
            {
                // The non-detailed form uses the mapped label with the camera and cold-start
                // suffixes.
                number = super.getDisplayString(tag, c, detailed);
            }

            return number;
        }
    }

    /**
     * Fills the label maps and the tag table once, reading every resource string through the
     * application instance.
     */
    private DebugReportDisplayStrings()
    {
        mCameraStringMap = new HashMap<Boolean, String>();
        mColdStartStringMap = new HashMap<Boolean, String>();
        mTranslateObjectMap = new HashMap<String, BaseTranslateObject>();

        Context context = CameraApp.getInstance();

        mCameraStringMap.put(true, context.getString(R.string.front));
        mCameraStringMap.put(false, context.getString(R.string.rear));

        mColdStartStringMap.put(true, context.getString(R.string.cold));
        mColdStartStringMap.put(false, context.getString(R.string.warm));

        // Keys are the tags to be translated.

        mTranslateObjectMap.put(CameraKpi.KPI.HAL_FOCUS_CALLBACK.name(), new TranslateObject(CameraKpi.KPI.HAL_FOCUS_CALLBACK.name(),
                context.getString(R.string.focus_callback_report), false, false));
        // The flags after the label are camera, cold start and, where a fifth argument is given,
        // mode.
        mTranslateObjectMap.put(CameraKpi.KPI.HAL_GET_PARAMS.name(), new TranslateObject(CameraKpi.KPI.HAL_GET_PARAMS.name(),
                context.getString(R.string.get_params_report), false, false));
        mTranslateObjectMap.put(CameraKpi.KPI.HAL_SET_PARAMS.name(), new TranslateObject(CameraKpi.KPI.HAL_SET_PARAMS.name(),
                context.getString(R.string.set_params_report), false, false));
        mTranslateObjectMap.put(CameraKpi.KPI.HAL_SHUTTER_CALLBACK.name(), new TranslateObject(CameraKpi.KPI.HAL_SHUTTER_CALLBACK.name(),
                context.getString(R.string.shutter_callback_report), false, false));
        mTranslateObjectMap.put(CameraKpi.KPI.HAL_PICTURE_CALLBACK_JPEG.name(), new TranslateObject(CameraKpi.KPI.HAL_PICTURE_CALLBACK_JPEG.name(),
                context.getString(R.string.jpeg_callback_report), false, false));
        // The panorama save KPI uses the literal label, not a localized resource.
        mTranslateObjectMap.put(CameraKpi.KPI.PANORAMA_SAVE.name(), new TranslateObject(CameraKpi.KPI.PANORAMA_SAVE.name(),
                PANORAMA_SAVE_TIME, false, false));
        mTranslateObjectMap.put(CameraKpi.KPI.MR_STOP.name(), new TranslateObject(CameraKpi.KPI.MR_STOP.name(),
                context.getString(R.string.media_recorder_stop_report), true, false));
        // Shot-to-shot and shutter lag use the feature summary in detailed mode, and add the
        // camera suffix when not detailed.
        mTranslateObjectMap.put(CameraKpi.KPI.SHOT_TO_SHOT_O.name(), new ShotToShotTranslateObject(CameraKpi.KPI.SHOT_TO_SHOT_O.name(),
                context.getString(R.string.shot_to_shot_report), true, false));
        mTranslateObjectMap.put(CameraKpi.KPI.SHUTTER_LAG_O.name(), new ShotToShotTranslateObject(CameraKpi.KPI.SHUTTER_LAG_O.name(),
                context.getString(R.string.shutter_lag_report), true, false));
        mTranslateObjectMap.put(CameraKpi.KPI.START_PREVIEW.name(), new TranslateObject(CameraKpi.KPI.START_PREVIEW.name(),
                context.getString(R.string.start_preview_report), false, false));
        // Startup-type KPIs get only the cold-start suffix, so a warm startup shows the bare
        // label.
        mTranslateObjectMap.put(CameraKpi.KPI.START_TO_HAL_OPEN.name(), new TranslateObject(CameraKpi.KPI.START_TO_HAL_OPEN.name(),
                context.getString(R.string.start_to_hal_open_report), false, true));
        mTranslateObjectMap.put(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O.name(), new TranslateObject(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O.name(),
                context.getString(R.string.start_preview_to_first_frame_report), false, false));
        // The label joins the camera-switch and "to" strings, so the suffix reads as the
        // destination, for example "<switch><to> - <front>".
        mTranslateObjectMap.put(CameraKpi.KPI.TOGGLE_CAMERA_O.name(), new TranslateObject(CameraKpi.KPI.TOGGLE_CAMERA_O.name(),
                context.getString(R.string.camera_switch_report) + context.getString(R.string.to), true, false));
        // Same label as the camera toggle, but the mode is also added before the facing suffix.
        mTranslateObjectMap.put(CameraKpi.KPI.TOGGLE_MODE_O.name(), new TranslateObject(CameraKpi.KPI.TOGGLE_MODE_O.name(),
                context.getString(R.string.camera_switch_report) + context.getString(R.string.to), true, false, true));
        mTranslateObjectMap.put(CameraKpi.KPI.TOTAL_STARTUP_O.name(), new TranslateObject(CameraKpi.KPI.TOTAL_STARTUP_O.name(),
                context.getString(R.string.camera_startup_report), false, true));
        mTranslateObjectMap.put(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O.name(), new TranslateObject(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O.name(),
                context.getString(R.string.camera_startup_to_focus_lock_report), false, true));

        // These entries are keyed by localized text fixed when the map was built, so callers must
        // pass exactly that text as the tag.
        mTranslateObjectMap.put(context.getString(R.string.viewfinder), new TranslateObject(context.getString(R.string.viewfinder),
                context.getString(R.string.viewfinder), true, false));
        mTranslateObjectMap.put(context.getString(R.string.video_record_report), new TranslateObject(
                context.getString(R.string.video_record_report), context.getString(R.string.video_record_report), true, false));
        // The single-shot capture entry also uses the feature summary in detailed mode.
        mTranslateObjectMap.put(context.getString(R.string.singleshot_capture_report),
                new ShotToShotTranslateObject(context.getString(R.string.singleshot_capture_report), context
                        .getString(R.string.singleshot_capture_report), true, false));
        mTranslateObjectMap.put(context.getString(R.string.multishot_capture_report), new TranslateObject(
                context.getString(R.string.multishot_capture_report), context.getString(R.string.multishot_capture_report), true, false));
        mTranslateObjectMap.put(context.getString(R.string.panorama_capture_report), new TranslateObject(
                context.getString(R.string.panorama_capture_report), context.getString(R.string.panorama_capture_report), false, false));
        mTranslateObjectMap.put(context.getString(R.string.hal_open_report), new TranslateObject(
                context.getString(R.string.hal_open_report), context.getString(R.string.hal_open_report), false, false));
        mTranslateObjectMap.put(CameraKpi.KPI.VIDEO_COMPLETION.name(), new TranslateObject(CameraKpi.KPI.VIDEO_COMPLETION.name(),
                context.getString(R.string.video_completion), true, false));
        mTranslateObjectMap.put(CameraKpi.KPI.MULTI_SHOT_TO_SHOT.name(), new TranslateObject(CameraKpi.KPI.MULTI_SHOT_TO_SHOT.name(),
                context.getString(R.string.multi_shot_to_shot), true, false));
        mTranslateObjectMap.put(CameraKpi.KPI.MULTI_SHOT_AVG.name(), new TranslateObject(CameraKpi.KPI.MULTI_SHOT_AVG.name(),
                context.getString(R.string.multi_shot_avg), true, false));
        mTranslateObjectMap.put(CameraKpi.KPI.MULTI_SHOT_COUNT.name(), new TranslateObject(CameraKpi.KPI.MULTI_SHOT_COUNT.name(),
                context.getString(R.string.multi_shot_count), true, false));
    }

    /* Public method to get instance of this class. */
    public static DebugReportDisplayStrings getInstance()
    {
        if (null == sInstance)
        {
            // Construction happens only here, on the first call.
            sInstance = new DebugReportDisplayStrings();
        }
        return sInstance;
    }

    /* Public method to get display string of the associated tag */
    public String getDisplayString(String tag, Cursor c, boolean detailed)
    {
        // Needs a registered tag and a cursor positioned on a row, because the formatters read
        // column values from the current row.
        return mTranslateObjectMap.get(tag).getDisplayString(tag, c, detailed);
    }

}
