package com.motorola.camera.ui.widgets.gl;

/**
 * The enum for the Z-axis order of GLComponents.
 */
public enum DrawOrder {
    /**
     * Declaration order is the layering order: later constants are drawn over earlier ones.
     * Reordering changes what covers what.
     */
    TEXTURE_ATLAS,
    FILTERS_LOOKUP,
    CAMERA_PREVIEW,
    SUPER_NIGHT,
    RELIGHTING_OVERLAY,
    SEGMENTATION_MODE_OVERLAY,
    DEBUG_OVERLAY,
    POST_CAPTURE,
    MODES_MENU,
    NAV_BAR_BACKGROUND, // draw over modes menu
    VIDEO_SNAPSHOT,
    PHOTO_ROLL,
    LEVELER,
    FOCUS_INDICATOR,
    SHUTTER_INDICATOR,
    RECORDING_COUNTER,
    TOUCH_TO_EXPOSE,
    /**
     * The composition guide is drawn over the preview and the focus and exposure indicators, but
     * under zoom, recording and all controls.
     */
    COMPOSITION_GUIDE,
    ZOOM_INDICATOR,
    RECORDING_INDICATOR,
    TIMER_COUNTDOWN,
    FACE_DETECT,
    /*Aware Pano Camera must be over Face Detection*/
    ALWAYS_AWARE,
    /*Aware Pano Camera calibration error message must be over Aware color*/
    CALIBRATION_ERROR_MESSAGE,
    TEXT_MODE_UI_BORDER,
    MODES_SLIDER,
    CAMERA_SWITCH,
    LENS_SWITCH,
    BACK_SWITCH,
    VIEWFINDER_SWITCH,
    SHUTTER_BUTTON,
    GALLERY_THUMBNAIL,
    TIMELAPSE_COMPONENT,
    SETTING_CONTROLS, // settings button and back button
    HISTOGRAM,		  // histo and contour
    PRO_SIDE_BAR,
    BEAUTY_SLIDERBAR,
    RTBOKEH_SLIDERBAR,
    SINGLE_BOKEH_SLIDERBAR,
    SELECT_COLOR_SLIDERBAR,
    FILTERS,
    /**
     * The debug id is drawn over the shutter, the sliders and the filters, and under camera lists
     * and settings.
     */
    DEBUG_ID,
    CAMERA_LIST,
    CAMERA_SELECT,
    TIMER_CANCEL,
    HOLD_STEADY,
    PICTURE_REVIEW,
    EFFECTS,

    PANO_UI_COMPONENT,
    LENOVO_SELFIE_UI_COMPONENT,
    ROTATE_INDICATOR,
    SCENE_DETECTION,

    HELP_TOOLTIPS,

    SETTINGS,
    CIRCULAR_INDETERMINATE_SPINNER,
    HELP_SCREENS,

    MLRN_GROUND_TRUTHS_SELECTOR,
    HUD_COMPONENT,
    MOTION_PHOTOS,
    CINEMAGRAPH,

    // Images for Relighting results
    RELIGHTING,

    FRONT_FLASH,

    /**
     * The last constant, so it is drawn over every other component.
     */
    ADAPTATION_UI

}
