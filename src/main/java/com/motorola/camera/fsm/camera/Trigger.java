/*
 * Holds one state machine message: an Event, an optional payload and a flag for synchronous
 * handling, plus a public result field that stays writable after construction. Equality and
 * hashing use only the event, so triggers that differ in payload, flag or result count as the same
 * key. The nested enums list the events and the small categories (input source, switch kind, drag
 * kind, direction and orientation, headset state) that code around the trigger can work with.
 */
package com.motorola.camera.fsm.camera;

public final class Trigger
{
    /**
     * Sole identity of the trigger: equals and hashCode read only this field.
     */
    private final Event mEvent;
    /**
     * Untyped payload that receivers must cast themselves; it is null when the single-argument
     * constructor is used.
     */
    private final Object mData;
    /**
     * Fixed at construction; both convenience constructors set it to false.
     */
    public final boolean mSynchronous;
    /**
     * Only field that can change after construction; it starts false and takes no part in equals,
     * hashCode or toString, so writing it never moves the trigger within a hash-based collection.
     */
    public boolean mResult = false;

    /**
     * Stores the arguments as given, with no check, so a null event or payload is accepted.
     */
    public Trigger(Event event, Object data, boolean synchronous)
    {
        mEvent = event;
        mData = data;
        mSynchronous = synchronous;
    }

    /**
     * Same as passing a null payload and false for synchronous.
     */
    public Trigger(Event event)
    {
        this(event, null, false);
    }

    /**
     * Same as the three-argument form with false for synchronous.
     */
    public Trigger(Event event, Object data)
    {
        this(event, data, false);
    }

    public Event getEvent()
    {
        return mEvent;
    }

    public Object getData()
    {
        return mData;
    }

    /**
     * The class is final, so the exact class check here accepts the same objects an instanceof
     * check would.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        Trigger trigger = (Trigger) o;

        // Enum constants are singletons, so reference comparison is correct. mData, mSynchronous
        // and mResult are ignored. Two triggers with a null event compare equal.
        return mEvent == trigger.mEvent;
    }

    /**
     * Consistent with equals because both read only mEvent: two CAPTURE triggers with different
     * payloads are equal and hash alike, so a HashSet keeps just one of them.
     */
    @Override
    public int hashCode()
    {
        return mEvent.hashCode();
    }

    @Override
    public String toString()
    {
        // Leaves out mSynchronous and mResult.
        return "Trigger{" +
                "mEvent=" + mEvent +
                ", mData=" + mData +
                '}';
    }

    /**
     * Constants are not in strict alphabetical order (START_LENS sits among the D entries,
     * HEADSET_PLUG comes last); ordinal() and compareTo follow this declaration order, so
     * inserting a constant shifts the ordinals of all constants after it.
     */
    public enum Event
    {
        ACTIVITY_LAUNCHED,
        AE_READY,
        ALWAYS_AWARE_CONNECT_WIFI,
        AUTO_ADVANCE,
        BACK_KEY,
        BACK_SWITCH,
        BATTERY_LOW,
        BATTERY_OK,
        BEAUTY_BAR_DRAG,
        BOKEH_COMPLETE,
        BOKEH_DRAG,
        BOKEH_UPDATE,
        BOUNCE_GALLERY_TAB,
        BOUNCE_SETTING_TAB,
        BOUNCE_COMPLETE,
        CAMERA_DISCONNECTED,
        CAMERA_SELECT,
        CAMERA_SWITCH,
        CAMERA_SWITCH_PREVIEW_END,
        CAMERA_AVAILABLE,
        CAMERA_UNAVAILABLE,
        CAPTURE,
        CAPTURE_CANCEL,
        CAPTURE_COMPLETE,
        CAPTURE_MEMORY_CHECK,
        CAPTURE_STOP,
        CAROUSEL_TAP,
        CLOSE_APP,
        CLOSE_CAMERA_COMPLETE,
        CLOSE_SESSION_COMPLETE,
        CLOSE_APP_COMPLETE,
        CREATE_CAMERA_REPROC_SESSION_COMPLETE,
        CREATE_CAMERA_SESSION_COMPLETE,
        CREATE_REQUEST_COMPLETE,
        CURRENT_MEMORY_NOT_AVAILABLE,
        DEBUG_MENU,
        DIALOG_CANCEL,
        DIALOG_COMPLETE,
        START_LENS,
        DRAG_COMPLETE,
        DRAG_FAILED,
        DRAG_HORIZONTAL,
        DRAG_VERTICAL,
        ERROR,
        ERROR_CLOSED,
        ERROR_RETRY,
        ERROR_CINEMAGRAPH,
        EXIT_SMART_CAMERA,
        EXP_COMP,
        EXP_COMP_COMPLETE,
        EXP_COMP_EXIT,
        EXP_COMP_SET,
        FATAL_ERROR_CINEMAGRAPH,
        FIRST_USE_SMARTER_CAMERA,
        FLING_RIGHT,
        FOCUS_COMPLETE,
        FORCE_CLOSE_CINEMAGRAPH,
        GET_CHARACTERISTICS_COMPLETE,
        HELP_COMPLETE,
        INACTIVE_TIMEOUT,
        INIT,
        LAUNCH_CAMERA_SELECT_UI,
        LAUNCH_MODE_UI,
        HIDE_MODE_UI,
        HIDE_MODE_UI_FINISHED,
        LICENSES,
        LAUNCH_SMART_ACTIONS_UI,
        LAUNCH_SMART_PROCESSING,
        LAUNCH_OCR_UI,
        LOADING_COMPLETE,
        LOADING_COMPLETE_SHOW_UI,
        LOCK_COMPLETE,
        GALLERY_CLOSED,
        KEY,
        LONG_PRESS,
        MCF_FRAME_COLLECTION_DONE,
        MCF_INIT_COMPLETE,
        MCF_PROCESSING_COMPLETE,
        MCF_SCENE_UPDATE,
        MCF_SKIP_PATTERN_UPDATE,
        MEDIA_CONTROL_SWITCH_CAMERA,
        MEDIA_CONTROL_TAKE_PICTURE,
        MEMORY_AVAILABLE,
        MEMORY_NOT_AVAILABLE,
        MODE_INFO_DIALOG,
        NO_RESULTS,
        ON_DESTROY,
        ONLINE_HELP_HIDE,
        ONLINE_HELP_OPEN,
        ONLINE_HELP_OPEN_FINISHED,
        ONLINE_HELP_READING,
        OPEN_COMPLETE,
        OPEN_EMPTY,
        OPEN_FAILED,
        OPEN_PHOTO,
        ON_SCREEN_SETTING_CHANGE,
        OPEN_PHOTO_ROLL,
        PANO_INIT_COMPLETE,
        PANO_PROGRESS,
        PANO_SELFIE_CAPTURE,
        PERMISSION_DENIED,
        PERMISSION_REQUIRED,
        PERMISSION_RESULTS,
        PHOTO_SIZE_SETTING_CLOSED_FINISHED,
        PHOTO_SIZE_SETTING_OPENED,
        PHOTO_SIZE_SETTING_OPENED_FINISHED,
        PRO_WHEEL_CLOSE,
        PRO_WHEEL_OPEN,
        PRO_WHEEL_UPDATE,
        RECORDER_STOPPED,
        RECORDER_ERROR,
        RECORDING_ERROR,
        RECORDING_PREPARED,
        RECORDING_STARTED,
        RECORDING_STOPPED,
        REVIEW_ACCEPT,
        REVIEW_CANCEL,
        REVIEW_COMPLETE,
        REVIEW_PRINT,
        QCFA_CAPTURE_RAW_COMPLETE,
        QCFA_CREATE_REPROC_REQUEST,
        QCFA_CREATE_REPROC_REQUEST_COMPLETE,
        QCFA_REMOSAIC_PROCESS_COMPLETE,
        QCFA_SHOT_COMPLETE,
        ROI_DRAG,
        ROI_LONG_PRESS,
        ROI_SET_EXIT,
        ROI_SET_COMPLETE,
        ROI_SINGLE_TAP,
        SAVING_COMPLETE,
        SCALE,
        SCENE_UPDATE,
        SCENE_ACTION_EXIT,
        SET_REPEATING_COMPLETE,
        SET_SURFACE,
        SETTINGS_CHANGED_DISABLED,
        SETTINGS_CLOSED_FINISHED,
        SETTINGS_CLOSE_POPUP,
        SETTINGS_DRAG_ERROR,
        SETTINGS_LIST_CLOSED,
        SETTINGS_LIST_OPENED,
        SETTINGS_LIST_SELECTED,
        SETTINGS_OPENED_FINISHED,
        SETTINGS_OPEN_POPUP,
        SETTINGS_UPDATE,
        SETTINGS_UPDATE_PARAM,
        SHUTTER_BUTTON_CLICKED,
        SINGLE_TAP_UP,
        SMART_ACTION_START_SCAN,
        SMART_CANCEL_BUTTON,
        SMART_RETRY_BUTTON,
        START_COMPLETE,
        STATE_CHANGE_LISTENER_REGISTERED,
        STOP_COMPLETE,
        STOP_REPEATING_COMPLETE,
        STORAGE_CHANGED,
        SURFACES_COMPLETE,
        SWITCH_MODE,
        TOGGLE_MLRN,
        TERMS_CHECK,
        TERMS_ACCEPTED,
        TERMS_DENIED,
        TIMER_COMPLETE,
        TONE_FINISHED,
        TOP_BAR_CLOSE,
        TOP_BAR_OPEN,
        TOP_BAR_UPDATE,
        TORCH_UPDATE,
        TUTORIAL,
        TUTORIAL_360,
        VOICE_ASSISTANT_CAPTURE,
        VOICE_ASSISTANT_SWITCH,
        VIDEO_CAPTURE,
        VIDEO_PAUSE,
        VIDEO_UPDATE,
        VIEWFINDER_SWITCH,
        WAIT_COMPLETE,
        WAIT_STATE_LISTENER_COMPLETE,
        WATER_MARK_END_UI,
        WATER_MARK_SHOW_UI,
        ZOOM_COMPLETE,
        ZOOM_EXIT,
        ZOOM_FIRST_ANIMATION,
        ZOOM_FIRST_RESET,
        ZOOM_JUMP,
        HEADSET_PLUG
    }

    /**
     * Three states; UNKNOWN stands for a status that is neither plugged nor unplugged.
     */
    public enum HeadsetPlugStatus
    {
        PLUG,
        UNPLUG,
        UNKNOWN
    }

    /**
     * Trigger has no field of this type, so a value of it can only travel through the untyped
     * payload.
     */
    public enum TriggerType
    {
        KEY,
        MEDIA_CONTROL,
        SHUTTER_BTN,
        TOUCH,
        VOICE_ASSISTANT
    }

    public enum SwitchType
    {
        TOUCH,
        GESTURE,
        AOV
    }

    /**
     * UNKNOWN is declared first here and in the two direction and orientation enums below, so in
     * each it has ordinal 0.
     */
    public enum DragType
    {
        UNKNOWN,
        SCROLL,
        PINCH
    }

    public enum DragDirection
    {
        UNKNOWN,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    public enum DragOrientation
    {
        UNKNOWN,
        HORIZONTAL,
        VERTICAL
    }
}
