/*
 * Holds shared string keys plus one int constant and two enums. Most string values repeat their
 * field name, but some are lower-case or differ from the name. All are compile-time constants, so
 * Java inlines them into every class that reads them; a changed value takes effect only where
 * those classes are recompiled.
 */
package com.motorola.camera.fsm.camera;

public class Constants
{
    /**
     * No two String constants in this class share a value, so each key stays distinct when used as
     * a map key.
     */
    public static final String MODEL_STATE = "MODEL_STATE";

    // Process States
    public static final String MCF_INIT_PENDING = "MCF_INIT_PENDING";
    /**
     * Values here match their field names exactly, so a field can be found by searching for its
     * value.
     */
    public static final String CAPTURING = "CAPTURING";
    public static final String VIDEO_PAUSED = "VIDEO_PAUSED";
    public static final String REVIEW_SAVED = "REVIEW_SAVED";
    public static final String DELTA_VALUE = "DELTA_VALUE";
    public static final String SNAPSHOT_COUNT = "SNAPSHOT_COUNT";
    public static final String MULTI_SHOT_COUNT = "MULTI_SHOT_COUNT";
    public static final String MCF_PROCESSING = "MCF_PROCESSING";

    // Sensor States
    public static final String SHUTTER_CB_TIME = "SHUTTER_CB_TIME";

    // Camera States
    public static final String LAYOUT_TEXT = "LAYOUT_TEXT";
    /**
     * These values are lower-case, unlike most keys here, and String.equals is case-sensitive: a
     * comparison against "NASH" would not match NASH.
     */
    public static final String NASH = "nash";
    public static final String OLSON = "olson";
    public static final String PARKER = "parker";
    public static final String SANDERS = "sanders";
    public static final String DEFENDER = "defender";
    public static final String SOFIA = "sofia";
    public static final String SOFIAP = "sofiap";
    public static final String SOFIAR = "sofiar";
    /**
     * The value is lower-case with an underscore, so it does not match the field name's casing.
     */
    public static final String CAMERA_ID = "camera_id";

    // Ambiguous
    public static final String DIRECTION = "DIRECTION";

    // Events
    public static final String FACES_DETECTED = "FACES_DETECTED";
    /**
     * Short generic values such as DATA, VALUE and TYPE are still unique within this class; a new
     * constant must not reuse one of them.
     */
    public static final String DATA = "DATA";
    public static final String ON_DESTROY = "ON_DESTROY";
    public static final String KEY_CODE = "KEY_CODE";
    public static final String KEY_EVENT = "KEY_EVENT";
    public static final String VALUE = "VALUE";
    public static final String TYPE = "TYPE";
    public static final String OPEN_AFTER_CLOSE = "OPEN_AFTER_CLOSE";
    public static final String TIMER_CANCEL = "TIMER_CANCEL";
    public static final String EXTRA_OUTPUT = "EXTRA_OUTPUT";
    public static final String REVIEW_ACCEPT = "REVIEW_ACCEPT";
    public static final String REVIEW_REQUIRED = "REVIEW_REQUIRED";
    public static final String SKIP = "SKIP";
    public static final String CANCELLED = "CANCELLED";

    // Surface State Strings
    public static final String SURFACE = "SURFACE";
    public static final String SURFACE_HEIGHT = "SURFACE_HEIGHT";
    public static final String SURFACE_WIDTH = "SURFACE_WIDTH";
    public static final String VIEWFINDER = "VIEWFINDER";

    // Activity Result
    public static final String RETURN_ACTION = "RETURN_ACTION";
    /**
     * Lower-case value, unlike RETURN_ACTION just above it.
     */
    public static final String RESULT_MODE = "result_mode";

    // Touch State Strings
    public static final String LAYOUT_HEIGHT = "LAYOUT_HEIGHT";
    public static final String LAYOUT_WIDTH = "LAYOUT_WIDTH";
    public static final String LAYOUT_X = "LAYOUT_X";
    public static final String TOUCH_LOCATION = "TOUCH_LOCATION";
    public static final String IS_TOUCHED = "IS_TOUCHED";
    public static final String MANUAL_FOCUS = "MANUAL_FOCUS";
    public static final String START_ZOOM = "START_ZOOM";
    public static final String TOP_BAR_ANIMATION_FINISHED = "TOP_BAR_ANIMATION_FINISHED";
    public static final String SHOW_TOP_BAR_ANIMATION = "SHOW_TOP_BAR_ANIMATION";
    /**
     * The two spaces after the equals sign change nothing; the value is the plain string shown.
     */
    public static final String DISABLE_TEXT_MODE_ANIM =  "DISABLE_TEXT_MODE_ANIM";
    public static final String IN_MODE_TUTORIAL = "IN_MODE_TUTORIAL";
    public static final String MODES_HELP_SHOWN = "MODES_HELP_SHOWN";
    public static final String IS_DOTS_TIMER = "IS_DOTS_TIMER";
    public static final String ACTIVITY_RESULT = "ACTIVITY_RESULT";

    // Storage States
    public static final String FILE_PATH = "FILE_PATH";
    public static final String LOCATION = "LOCATION";
    public static final String ORIENTATION = "ORIENTATION";
    /**
     * These two values are camelCase rather than upper snake case, so they must be matched with
     * exactly that spelling.
     */
    public static final String RECORDING_ERROR = "recordingError";
    public static final String RECORDER_DATA = "recorderData";

    /**
     * UUID is an ordinary string key here, unrelated to java.util.UUID.
     */
    public static final String UUID = "UUID";
    public static final String CAPTURE_TYPE = "CAPTURE_TYPE";
    public static final String MOUNT_PATH = "MOUNT_PATH";
    public static final String CURRENT_UNMOUNTED = "CURRENT_UNMOUNTED";
    public static final String SDCARD_MOUNTED = "SDCARD_MOUNTED";
    public static final String MOUNTED = "MOUNTED";

    // ButtonSet State Strings
    public static final String SHOW_SET_GPS_DIALOG = "SHOW_SET_GPS_DIALOG";

    // ButtonSet Button State Strings
    public static final String VOLUME_RING = "VOLUME_RING";
    public static final String VOLUME_NOTIFICATION = "VOLUME_NOTIFICATION";
    public static final String VOLUME_ALARM = "VOLUME_ALARM";
    public static final String ENABLE = "ENABLE";

    /**
     * HISTORY_STATE and HISTORY_FROM_MODES are distinct values even though one name partly repeats
     * the other.
     */
    public static final String HISTORY_STATE = "HISTORY_STATE";

    // Setting Screen State Strings
    public static final String VIDEO_FORMAT = "VIDEO_FORMAT";
    public static final String PORTRAIT_RELIGHTING = "PORTRAIT_RELIGHTING";
    public static final String MCF = "MCF";
    public static final String SETTING = "SETTING";
    /**
     * The value drops the _KEY suffix of the field name, so code that writes the literal string
     * must use SETTING_UPDATE_TYPE.
     */
    public static final String SETTING_UPDATE_TYPE_KEY = "SETTING_UPDATE_TYPE";
    /**
     * Lower-case value, unlike the rest of this group.
     */
    public static final String AE_MODE_MANUAL_CHANGED = "ae_mode_manual_changed";

    // Volume Key Down
    public static final String ON_DOWN = "ON_DOWN";
    /**
     * ON_DOWN and ON_UP are separate keys; neither value contains the other.
     */
    public static final String ON_UP = "ON_UP";
    public static final String SHUTTER_FOCUSING = "SHUTTER_FOCUSING";

    // Focus key state strings
    public static final String CAMERA_KEY_PRESSED = "CAMERA_KEY_PRESSED";

    // AutoFocus State Strings
    public static final String LOCK_FOCUS_STATE = "LOCK_FOCUS_STATE";
    public static final String FOCUS_TIME = "FOCUS_TIME";
    public static final String FOCUS_AREAS_SUPPORTED = "FOCUS_AREAS_SUPPORTED";
    public static final String FOCUS_KEY_PRESSED = "FOCUS_KEY_PRESSED";
    public static final String FOCUS_LOCKED = "FOCUS_LOCKED";
    public static final String FOCUS_SUCCESS = "FOCUS_SUCCESS";
    public static final String FOCAL_LENGTH = "FOCAL_LENGTH";
    public static final String CAF_SUPPORTED = "CAF_SUPPORTED";
    public static final String ZOOM_JUMP_X = "ZOOM_JUMP_X";
    public static final String WIDE_SELFIE_FACE_RECT = "WIDE_SELFIE_FACE_RECT";
    public static final String WIDE_SELFIE_ROTATION_X = "WIDE_SELFIE_ROTATION_X";
    public static final String WIDE_SELFIE_ROTATION_Y = "WIDE_SELFIE_ROTATION_Y";

    //PanoramaEngine singal args
    public static final String PANO_SAVE_OUTPUT_BY_ENGINE = "PANO_SAVE_OUTPUT_BY_ENGINE";
    /**
     * The engine arguments and engine messages all share the PANO_ prefix, but each full value is
     * unique.
     */
    public static final String PANO_MAX_OUTPUT_SIZE = "PANO_MAX_OUTPUT_SIZE";

    // Messages from Panorama Engine
    public static final String PANO_CAPTURE_SUCCESS = "PANO_CAPTURE_SUCCESS";
    public static final String PANO_FAILURE = "PANO_FAILURE";
    public static final String PANO_CANCELED = "PANO_CANCELED";
    public static final String PANO_IMAGE_WIDTH = "PANO_IMAGE_WIDTH";
    public static final String PANO_IMAGE_HEIGHT = "PANO_IMAGE_HEIGHT";
    public static final String PANO_SELFIE_MOTION_DATA = "PANO_SELFIE_MOTION_DATA";
    public static final String PANO_SELFIE_IMAGE_ID = "PANO_SELFIE_IMAGE_ID";
    public static final String PANO_GAIN_DETECT = "PANO_GAIN_DETECT";
    public static final String PANO_SENSOR_SENSITIVITY = "PANO_SENSOR_SENSITIVITY";
    public static final String PANO_SENSOR_EXPOSURE_TIME = "PANO_SENSOR_EXPOSURE_TIME";
    public static final String PANO_FACE_RECT = "PANO_FACE_RECT";

    // Direction
    public static final String SRC_MODE = "SRC_MODE";
    public static final String DEST_MODE = "DEST_MODE";
    public static final String SRC_CAM = "SRC_CAM";
    public static final String DEST_CAM = "DEST_CAM";
    public static final String MODE_DIRECTION = "MODE_DIRECTION";

    public static final String INITIAL_VIEWPOINT = "INITIAL_VIEWPOINT";
    public static final String FACE_BEAUTY = "FACE_BEAUTY";

    public static final String HISTORY_FROM_MODES = "HISTORY_FROM_MODES";
    public static final String ONLINE_HELP_FROM_SETTING = "ONLINE_HELP_FROM_SETTING";
    public static final String ONLINE_HELP_FROM_MODE = "ONLINE_HELP_FROM_MODE";

    public static final String BACK_KEY = "BACK_KEY";

    // Fragment Transition Flags
    public static final String CLOSE_ON_STOP = "CLOSE_ON_STOP";
    public static final String CLOSE_AFTER_OPEN = "CLOSE_AFTER_OPEN";

    /**
     * FACING and SCENE_MODE are plain upper-case keys, separate from the lower-case camera_id key
     * above.
     */
    public static final String FACING = "FACING";
    public static final String SCENE_MODE = "SCENE_MODE";

    public static final String WIDE_SELFIE_CAPTURE = "WIDE_SELFIE_CAPTURE";
    /**
     * The value is lower-case "orientation", which is a different key from ORIENTATION
     * ("ORIENTATION") because comparison is case-sensitive.
     */
    public static final String CAPTURE_ORIENTATION_EXTRA = "orientation";
    public static final String CAPTURE_PREVIEW_EXTRA = "preview";
    /**
     * These keep the _EXTRA suffix in their values, while PROGRESS_X_EXTRA and PROGRESS_Y_EXTRA
     * below do not, so read each value rather than infer it from the field name.
     */
    public static final String PANNING_RATE_X_EXTRA = "PANNING_RATE_X_EXTRA";
    public static final String PANNING_RATE_Y_EXTRA = "PANNING_RATE_Y_EXTRA";
    /**
     * Values are camelCase ("progressX", "progressY") and carry no EXTRA suffix.
     */
    public static final String PROGRESS_X_EXTRA = "progressX";
    public static final String PROGRESS_Y_EXTRA = "progressY";

    public static final String MCF_INIT = "MCF_INIT";

    public static final String QCFA_SHOT = "QCFA_SHOT";
    public static final String QCFA_ANALOG_GAIN = "QCFA_ANALOG_GAIN";
    /**
     * The lower-case "alternate_shot_index" and the upper-case ALTERNATE_SHOT are separate keys.
     */
    public static final String ALTERNATE_SHOT_INDEX = "alternate_shot_index";
    public static final String ALTERNATE_SHOT = "ALTERNATE_SHOT";
    //DCS values

    public static final String ANALYTICS_MOTION_SAVED = "ANALYTICS_MOTION_SAVED";
    public static final String ANALYTICS_MOTION_REQDUR = "ANALYTICS_MOTION_REQDUR";
    public static final String ANALYTICS_MOTION_VIDDUR = "ANALYTICS_MOTION_VIDDUR";
    public static final String ANALYTICS_EXPOSURE = "ANALYTICS_EXPOSURE";
    public static final String ANALYTICS_ZOOM = "ANALYTICS_ZOOM";
    public static final String ANALYTICS_SEQID = "ANALYTICS_SEQID";
    public static final String ANALYTICS_SWFLASHFIREDONAUTO = "ANALYTICS_SWFLASHFIREDONAUTO";
    public static final String ANALYTICS_PHOTO_SOLID_TIME = "ANALYTICS_PHOTO_SOLID_TIME";
    public static final String ANALYTICS_COMPOSITION_TRIGGERED = "ANALYTICS_COMPOSITION_TRIGGERED";
    public static final String ANALYTICS_IS_CAF = "ANALYTICS_IS_CAF";
    public static final String ANALYTICS_FLASHMODE = "ANALYTICS_FLASHMODE";

    /**
     * The only numeric constant in this class; as a compile-time int it is inlined in the same way
     * as the strings.
     */
    public static final int VOYAGER_DVT3A = 45984;
    public static final String RELIGHTING_PORTRAIT_SELECTED = "RELIGHTING_PORTRAIT_SELECTED";
    public static final String CAPTURE_TIMESTAMP = "CAPTURE_TIMESTAMP";
    public static final String BOKEH_DONE = "BOKEH_DONE";
    public static final String BOKEH_SET = "BOKEH_SET";

    /**
     * CAPTURE_TRIGGER and CHECKIN_CAPTURE_TRIGGER are distinct values, as are TIMER and
     * TIMER_CHECKIN.
     */
    public static final String CAPTURE_TRIGGER = "CAPTURE_TRIGGER";
    public static final String CHECKIN_CAPTURE_TRIGGER = "CHECKIN_CAPTURE_TRIGGER";
    public static final String TIMER = "TIMER";
    public static final String MOTION_PHOTOS_ALLOWED = "MOTION_PHOTOS_ALLOWED";
    public static final String TIMER_CHECKIN = "TIMER_CHECKIN";
    public static final String JS_BEST_SHOT = "JS_BEST_SHOT";
    public static final String MODE = "MODE";
    public static final String ORIGIN = "ORIGIN";
    public static final String OUTSTANDING_QUEUE_SIZE = "OUTSTANDING_QUEUE_SIZE";
    public static final String DEPTH_PROMPT_CHECK = "DEPTH_PROMPT_CHECK";
    public static final String LOADING_COMPLETE = "LOADING_COMPLETE";
    public static final String PROCESSING_COMPLETE = "PROCESSING_COMPLETE";
    public static final String DEPTH_PHOTO_STATES = "DEPTH_PHOTO_STATES";
    /**
     * These two share the CAPTURE_AUTO_CAPTURE_ prefix and differ only in their last word.
     */
    public static final String CAPTURE_AUTO_CAPTURE_REF_TIME = "CAPTURE_AUTO_CAPTURE_REF_TIME";
    public static final String CAPTURE_AUTO_CAPTURE_TYPE = "CAPTURE_AUTO_CAPTURE_TYPE";
    public static final String FRAME_COLLECTION = "FRAME_COLLECTION";

    /**
     * These three values are lower-case, and error_retry is a prefix of error_retry_count; exact
     * matching keeps them apart.
     */
    public static final String ERROR_MESSAGE = "error_message";
    public static final String ERROR_RETRY = "error_retry";
    public static final String ERROR_RETRY_COUNT = "error_retry_count";
    public static final String LONG_PRESS = "LONG_PRESS";
    /**
     * The value "keep_tutorial_up" shares nothing with the field name, so a search for the field
     * name will not find the literal string.
     */
    public static final String EXTRA_KEEP_TUTORIAL_SHOWING = "keep_tutorial_up";
    public static final String VIDEO_AUTO_START = "VIDEO_AUTO_START";
    public static final String OPEN_CAMERA_ERROR = "OPEN_CAMERA_ERROR";
    public static final String REPROCESS_FAILURE = "REPROCESS_FAILURE";
    public static final String SHOULD_EXIT = "SHOULD_EXIT";
    public static final String SEQ_ID = "SEQ_ID";
    /**
     * SWITCH_TYPE and SWITCH_CASE below are separate string keys; neither is tied to the
     * SwitchCase enum by anything in this class.
     */
    public static final String SWITCH_TYPE = "SWITCH_TYPE";
    public static final String USE_CASE = "USE_CASE";
    public static final String FRONT_FLASH = "FRONT_FLASH";
    public static final String SAVE_TIME = "SAVE_TIME";
    public static final String PROCESSING_SAVE_TIME = "PROCESSING_SAVE_TIME";
    public static final String PERMISSIONS_GRANTED = "PERMISSIONS_GRANTED";
    public static final String STATE_LISTENER_REGISTERED = "STATE_LISTENER_REGISTERED";
    public static final String SWITCH_CASE = "SWITCH_CASE";
    public static final String ROI_HIGHT = "ROI_HIGHT";
    public static final String ROI_WIDTH= "ROI_WIDTH";
    public static final String ROI_TARGET_LOCATION = "ROI_TARGET_LOCATION";
    public static final String ROI_TARGET_HIGHT = "ROI_TARGET_HIGHT";
    public static final String ROI_TARGET_WIDTH = "ROI_TARGET_WIDTH";
    public static final String ROI_INNER = "ROI_INNER";
    public static final String ROI_WEIGHT = "ROI_WEIGHT";
    public static final String ROI_TARGET_WEIGHT = "ROI_TARGET_WEIGHT";
    public static final String ROI_TOUCH_RECT = "ROI_TOUCH_RECT";

    /**
     * Thirteen values. ordinal() and compareTo follow declaration order, so inserting or
     * reordering values changes the ordinal of every constant after the change.
     */
    public enum UseCase
    {
        CAMERA_INIT, CAMERA_SWITCH, MODE_SWITCH,
        SETTINGS_CHANGE, DEBUG_UI_CHANGE, MONO_SWITCH,
        ONLINE_HELP, WATER_MARK_CHANGE, TOP_BAR_CHANGE,
        /**
         * SETTINGS_CHANGE_REOPEN is its own constant, not a variant of SETTINGS_CHANGE; a switch
         * must list it separately.
         */
        BACK_SWITCH, CAMERA_AND_MODE_SWITCH, SETTINGS_CHANGE_REOPEN,
        VIDEO_RESTART
    }

    /**
     * Three values, with ordinals 0 to 2 in declaration order: NONE_SWITCH is 0, MENU_SWITCH is 1
     * and NORMAL_CASE is 2.
     */
    public enum SwitchCase
    {
        NONE_SWITCH, MENU_SWITCH, NORMAL_CASE
    }
}
