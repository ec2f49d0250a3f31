/*
 * Builds the table of camera app settings, mapping each SettingsManager key to a new Setting that
 * carries its default value and persist type. A setting may also carry allowed values, per-value
 * label, icon, selected-icon, toast or media resource ids, a dialog title, accessibility text and
 * an update type. getSettingsMap is the only entry point and fills the map through a family of
 * private addSetting overloads. Some overloads forward to a fuller one with -1 or null for what
 * they omit, and others build the Setting directly. Every resource array is read by position, so
 * entry i belongs to allowed value i. Nothing is kept between calls: each call builds and returns
 * a fresh HashMap.
 */
package com.motorola.camera.settings;

import android.content.Intent;
import android.hardware.camera2.params.MeteringRectangle;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.launch.OnLaunchAction;
import com.motorola.camera.settings.PersistBehavior.PersistType;
import com.motorola.camera.settings.Setting.UpdateType;
import com.motorola.camera.settings.SettingsManager.Key;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.motorola.camera.settings.PersistBehavior.PersistType.*;
import static com.motorola.camera.settings.SettingsManager.*;

/**
 * Holds no state, only static helpers, and is package-private, so only code in the settings
 * package can build the map.
 */
class SettingsFactory {

    /**
     * Used only as the default of MCF_DEBUG_MASK4, which makes that mask the one MCF debug mask in
     * this table whose default is not zero.
     */
    private static final int MCF_DEBUG_PARAMS4_ML_AUTO_CAPTURE_FRAME_DUMP = 0x200;

    /**
     * Builds the map from scratch on each call, so every caller gets its own Setting objects.
     * Defaults that read runtime state, such as app feature flags, SettingsHelper or an enum
     * ordinal, reflect the moment of the call. CameraApp.getInstance() must already return an app
     * with its AppFeatures, because two defaults query it while the map is filled. Every helper
     * ends in map.put, so a key added twice keeps only the later Setting.
     */
    static Map<Key, Setting> getSettingsMap() {
        // A HashMap keeps no iteration order, so the order of the calls below matters only when a
        // key is repeated.
        Map<Key, Setting> settings = new HashMap<>();

        // time of the last camera use
        addSetting(settings, CAMERA_LAST_USE, 0L, PERSIST);

        // Passing TRUE_FALSE as the fifth argument selects the five-argument helper, which only
        // calls setAllowedValues; no labels, icons or update type are attached to these flags.
        addSetting(settings, FIRST_TIME_USE, true, PERSIST, TRUE_FALSE);

        // mark first time gallery use
        addSetting(settings, FIRST_TIME_GALLERY_USE, true, PERSIST, TRUE_FALSE);

        // if true, user has not used mode wheel
        addSetting(settings, FIRST_TIME_WHEEL_USE, true, PERSIST, TRUE_FALSE);

        // if true, user has not seen loop animation
        addSetting(settings, FIRST_TIME_WHEEL_ANIMATE, true, PERSIST, TRUE_FALSE);

        // count the number of times the application has been exitted
        addSetting(settings, EXITED_COUNT, 0, PERSIST);

        // Starts false, unlike most of the first-time flags around it, which start true.
        addSetting(settings, FIRST_TIME_DTFE_USE, false, PERSIST, TRUE_FALSE);

        // Takes an Integer default with its own allowed list, AA_FIRST_USE_VALUES, instead of the
        // boolean TRUE_FALSE pair used by its neighbours.
        addSetting(settings, FIRST_TIME_ALWAYS_AWARE_USE, 2, PERSIST, AA_FIRST_USE_VALUES);

        // if true, user has not clicked capture button
        addSetting(settings, FIRST_TIME_CAPTURE, true, PERSIST, TRUE_FALSE);

        addSetting(settings, FIRST_TIME_TAP_ANYWHERE_USE, true, PERSIST, TRUE_FALSE);

        // if true, user has not used panorama yet
        addSetting(settings, FIRST_TIME_PANORAMA_USE, true, PERSIST, TRUE_FALSE);

        // This run of first-time flags all starts true and uses the five-argument form, so each
        // Setting gets only a default, a persist type and the TRUE_FALSE list.
        addSetting(settings, FIRST_TIME_USE_DEPTH_PHOTO, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_USE_SEGMENTATION_PHOTO, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_USE_TEXT_PHOTO, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_USE_TIMELAPSE_PHOTO, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_USE_SINGLE_BOKEH_PHOTO, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_USE_MONO_PHOTO, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_USE_SELFIE_PORTRAIT_PHOTO, true, PERSIST, TRUE_FALSE);

        // if true, user has not entered into a DNG enabled mode yet
        addSetting(settings, FIRST_TIME_SET_PURE_RAW, true, PERSIST, TRUE_FALSE);
        // if true, user has not used angle button
        addSetting(settings, FIRST_TIME_USE_ANGLE_BUTTON, true, PERSIST, TRUE_FALSE);
        // if true, user has not used zoom button
        addSetting(settings, FIRST_TIME_USE_ZOOM_BUTTON, true, PERSIST, TRUE_FALSE);
        // if true, user has not used drag mode button
        addSetting(settings, FIRST_TIME_USE_MODE_DRAG, true, PERSIST, TRUE_FALSE);

        addSetting(settings, FIRST_TIME_SMART_CAM_TIP_SHOW, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_SMART_CAM_DISABLE_TIP_SHOW, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_SUB_MODE, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_EXIT_CAMERA_AFTER_SUB_MODE, false, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_USE_EXITED_SUB_MODE, false, PERSIST, TRUE_FALSE);

        addSetting(settings, FIRST_TIME_CHECK_LOCATION_PERMISSION, true, PERSIST, TRUE_FALSE);

        // One-time tips for Cinemagrah
        addSetting(settings, FIRST_TIME_ENTER_CINEMAGRAPH, true, PERSIST, TRUE_FALSE);

        // One-time tips for using Cinemagrah (and related tips)
        addSetting(settings, FIRST_TIME_USE_CINEMAGRAPH, true, PERSIST, TRUE_FALSE);
        // Each step of the capture tips has its own flag, so each can be cleared on its own.
        addSetting(settings, FIRST_TIME_CAPTURE_CINEMAGRAPH_DRAW, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_CAPTURE_CINEMAGRAPH_CLEAR, true, PERSIST, TRUE_FALSE);
        addSetting(settings, FIRST_TIME_CAPTURE_CINEMAGRAPH_TIMELINE, true, PERSIST, TRUE_FALSE);

        // if true, user has not used pinch to zoom yet
        addSetting(settings, FIRST_TIME_USE_PINCH_ZOOM, CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.SHOW_ZOOM_HELP), PERSIST, TRUE_FALSE);

        // Progress of the leveler help
        addSetting(settings, FIRST_TIME_USE_LEVELER_STEP, 0, PERSIST);

        // Progress of the auto smile capture help
        addSetting(settings, FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP, 0, PERSIST);

        // Images captured without auto smile capture
        addSetting(settings, FIRST_NO_AUTO_SMILE_CAPTURE_IMAGE_COUNT, 0, PERSIST);

        // Images captured without leveler
        addSetting(settings, FIRST_NO_LEVELER_CAPTURE_IMAGE_COUNT, 0, PERSIST);

        // If true lens gesture icon is visible on the first use
        addSetting(settings, FIRST_TIME_LENS_ICON_VISIBLE, true, PERSIST, TRUE_FALSE);

        // if true, the portrait editor notification has not been shown yet
        addSetting(settings, FIRST_TIME_SHOW_PORTRAIT_EDITOR_NOTIFICATION, true, PERSIST);

        // if true, user has not used the CLI yet
        addSetting(settings, FIRST_TIME_USE_CLI, true, PERSIST);

        // First time request Do Not Disturb permission
        addSetting(settings, FIRST_TIME_REQUEST_DND_PERMISSION, true, PERSIST, TRUE_FALSE);

        // bit mask of dismissed tooltips
        addSetting(settings, TOOLTIP_DISMISSED_MASK, 0L, PERSIST, null);

        // Uses the four-argument helper, so this flag gets a persist type but no allowed list,
        // unlike the TRUE_FALSE flags above.
        addSetting(settings, FIRST_TIME_USE_PHOTO_FILTER, true, PERSIST);

        //add AR Stickers
        addSetting(settings, FIRST_TIME_USE_AR_STICKERS, true, PERSIST);
        addSetting(settings, FIRST_SUPER_NIGHT, true, PERSIST);
        addSetting(settings, FIRST_TIME_USE_AI_SCENE_ADJUSTMENT, true, PERSIST);
        // Starts false, the opposite of the first-time flags on either side of it.
        addSetting(settings, FIRST_TIME_AI_SCENE_DETECTED, false, PERSIST);
        addSetting(settings, FIRST_TIME_SDCARD_INSERTED, true, PERSIST);

        //add Action video cam
        addSetting(settings, FIRST_TIME_USE_ACTION_VIDEO_CAM, true, PERSIST);
        // Four-argument form again: these help flags are stored without the TRUE_FALSE allowed
        // list.
        addSetting(settings, FIRST_TIME_SHOW_ACTION_VIDEO_HELP, true, PERSIST);
        addSetting(settings, FIRST_TIME_SHOW_SELFIE_HDR_HELP, true, PERSIST);

        // Top Bar Settings
        addSetting( settings, TOP_BAR_PRO, 0, PERSIST_NONE, OFF_ON,
                new int[]{ R.string.setting_topbar_auto_mode,
                        R.string.setting_topbar_manual_mode },
                new int[]{ 0x014a, 0x014c },
                new int[]{ 0x014b, 0x014d },
                null,
                R.string.setting_pro_dialog_title, R.string.talkback_pro_mode, UpdateType.NONE );

        // An int dialog title follows two int arrays, so this nine-parameter call resolves to the
        // overload that records labels, icon entries and a dialog title, with no selected icons,
        // toasts or talkback. Both arrays are read by position against LANGUAGE_SELECT_VALUES, so
        // each of their seven entries must stay in that list's order; the second array goes into
        // the icon entries.
        addSetting( settings, LANGUAGE_SELECT, "en", PERSIST, LANGUAGE_SELECT_VALUES,
                new int[]{ R.string.setting_topbar_language_english,
                        R.string.setting_topbar_language_portugues_brazil,
                        R.string.setting_topbar_language_french,
                        R.string.setting_topbar_language_german,
                        R.string.setting_topbar_language_italian,
                        R.string.setting_topbar_language_russian,
                        R.string.setting_topbar_language_spanish
                },
                new int[] { R.string.setting_topbar_language_en,
                        R.string.setting_topbar_language_pt,
                        R.string.setting_topbar_language_fr,
                        R.string.setting_topbar_language_de,
                        R.string.setting_topbar_language_it,
                        R.string.setting_topbar_language_ru,
                        R.string.setting_topbar_language_es
                },
                R.string.setting_lang_select_dialog_title, UpdateType.NONE );

        // Twelve-argument form. The label, icon, selected-icon and toast arrays each hold four
        // entries, matched by index to AUTO_ON_TORCH_OFF. The same string id is passed as both
        // dialog title and talkback text. The default is the Integer 2, passed as a value rather
        // than as an index into the arrays.
        addSetting( settings, FLASH, 2, PERSIST_PER_CAMERA_FACING, AUTO_ON_TORCH_OFF,
                new int[]{ R.string.setting_topbar_flash_auto,
                        R.string.setting_topbar_flash_on,
                        R.string.setting_topbar_flash_torch,
                        R.string.setting_topbar_flash_off, },
                new int[]{ 0x0062, 0x0067, 0x006b, 0x0065 },
                new int[]{ 0x0064, 0x0068, 0x006c, 0x0066 },
                new int[]{ R.string.setting_auto_flash_on,
                        R.string.setting_flash_on,
                        R.string.setting_flash_torch,
                        R.string.setting_auto_flash_off},
                R.string.setting_flash_dialog_title,
                R.string.setting_flash_dialog_title, UpdateType.PARAM );
        // Two entries per array, matched by position to ON_OFF. The icon and selected-icon ids for
        // index 0 are the same ones FLASH uses for its torch entry.
        addSetting( settings, TORCH, 0, PERSIST_PER_CAMERA, ON_OFF,
                new int[]{ R.string.setting_topbar_torch_on,
                        R.string.setting_topbar_torch_off },
                new int[]{ 0x006b, 0x0069 },
                new int[]{ 0x006c, 0x006a },
                new int[]{ R.string.setting_flash_on,
                        R.string.setting_auto_flash_off},
                R.string.setting_flash_dialog_title,
                R.string.setting_flash_dialog_title, UpdateType.PARAM );

        // Three entries per array in AUTO_ON_OFF order. The trailing comma inside the first three
        // array literals adds no element, so each array still has length three.
        addSetting( settings, HDR, 2, PERSIST_PER_CAMERA_FACING, AUTO_ON_OFF,
                new int[]{ R.string.setting_topbar_hdr_auto,
                        R.string.setting_topbar_hdr_on,
                        R.string.setting_topbar_hdr_off, },
                new int[]{ 0x0071, 0x0076, 0x0074, },
                new int[]{ 0x0073, 0x0077, 0x0075, },
                new int[]{ R.string.setting_auto_hdr_on,
                        R.string.setting_hdr_on,
                        R.string.setting_auto_hdr_off },
                R.string.setting_hdr_dialog_title,
                R.string.setting_hdr_dialog_title, UpdateType.PARAM );

        //  FRONT HDR
        addSetting( settings, HDR_FRONT, 2, PERSIST, null, null, null, null, UpdateType.NONE );
        // Reuses HDR's on and off label, icon, selected-icon and toast ids, but in ON_OFF order,
        // so the on entry sits at index 0 here and at index 1 in HDR.
        addSetting( settings, VIDEO_3D_HDR, 0,
                PERSIST_PER_CAMERA_FACING, ON_OFF,
                new int[]{ R.string.setting_topbar_hdr_on,
                        R.string.setting_topbar_hdr_off },
                new int[]{ 0x0076, 0x0074 },
                new int[]{ 0x0077, 0x0075 },
                new int[]{ R.string.setting_hdr_on,
                        R.string.setting_auto_hdr_off },
                R.string.setting_hdr_dialog_title,
                R.string.setting_hdr_dialog_title, UpdateType.PARAM );

        // if true, capture results are showed on both viewfinder and cli
        addSetting( settings, DUAL_SCREEN_REVIEW, false, PERSIST, TRUE_FALSE,
                new int[]{ R.string.setting_true,
                        R.string.setting_false },
                 null, null, UpdateType.NONE );

        // if true play slide animation on review with dual screen
        addSetting( settings, DUAL_SCREEN_ANIMATION, false, PERSIST, TRUE_FALSE,
                new int[]{ R.string.setting_true,
                        R.string.setting_false },
                 null, null, UpdateType.NONE );

        // If true play capture sound
        addSetting( settings, SHUTTER_TONE, true, PERSIST, TRUE_FALSE,
                new int[]{ R.string.setting_true,
                        R.string.setting_false },
                new int[]{ 0x0131, 0x0131 },
                null, UpdateType.NONE );

        // if true, draw watermark on image
        addSetting( settings, WATER_MARK, false, PERSIST, TRUE_FALSE,
                new int[]{ R.string.setting_true,
                        R.string.setting_false },
                null, null, UpdateType.PARAM );

        // if true, the watermark editor's timestamp is drawn with the watermark
        addSetting( settings, WATERMARK_TIMESTAMP, false, PERSIST, TRUE_FALSE,
                new int[]{ R.string.setting_true,
                        R.string.setting_false },
                null, null, UpdateType.PARAM );

        // if true, show grid lines on preview
        addSetting( settings, ASSISTIVE_GRID, false, PERSIST, TRUE_FALSE,
                new int[]{ R.string.setting_true,
                        R.string.setting_false },
                null, null, UpdateType.NONE );

        // if true, show ProLeveler
        addSetting( settings, PRO_LEVELER, false, PERSIST, TRUE_FALSE,
                new int[]{ R.string.setting_true,
                        R.string.setting_false },
                null, null, UpdateType.NONE );

        // for Pro Mode debugging
        addSetting( settings, INIT_PRO_MODE,false, PERSIST, TRUE_FALSE,
                new int[]{ R.string.setting_true,
                        R.string.setting_false },
                null, null, UpdateType.NONE );

        // if true, flip front facing camera images for mirror effect
        addSetting( settings, FRONT_MIRROR, false, PERSIST,
                null, new int[]{R.string.setting_true,
                        R.string.setting_false },
                null, null, UpdateType.NONE );

        // Nine-argument form with null icons and toasts: only the two label ids are attached, to
        // the TRUE_FALSE entries at index 0 and 1, and the update type is set. The loop skips the
        // null arrays instead of failing on them.
        addSetting( settings, CAPTURE_TAP_ANYWHERE, false, PERSIST, TRUE_FALSE,
                new int[]{R.string.setting_true,
                        R.string.setting_false },
                null, null, UpdateType.NONE );

        addSetting( settings, GOOGLE_LENS, true, PERSIST, TRUE_FALSE,
                new int[]{R.string.setting_true,
                        R.string.setting_false},
                null, null, UpdateType.NONE );

        addSetting( settings, AUTO_SMILE_CAPTURE, false, PERSIST, TRUE_FALSE,
                new int[]{R.string.setting_true,
                        R.string.setting_false},
                null, null, UpdateType.NONE );

        addSetting( settings, GESTURE_CAPTURE, false, PERSIST, TRUE_FALSE,
                new int[]{R.string.setting_true,
                        R.string.setting_false},
                null, null, UpdateType.NONE );

        addSetting( settings, SMART_COMPOSITION, false, PERSIST, TRUE_FALSE,
                new int[]{R.string.setting_true,
                        R.string.setting_false},
                null, null, UpdateType.NONE );


        // if 1, save to external storage
        addSetting( settings, STORAGE, 1, PERSIST, STORAGE_VALUES,
                new int[] { R.string.storage_location_internal,
                        R.string.storage_location_external },
                new int[] { 0x0139, 0x0139 },
                null, R.string.setting_storage_dialog_title,
                        0xffffffff, UpdateType.PERMISSION_CHECK );

        // select which focus mode we will use for AF
        addSetting ( settings, DTFE, false, PERSIST, TRUE_FALSE,
                new int[] { R.string.setting_focus_tap,
                        R.string.setting_focus_automatic },
                new int[] { 0x006e, 0x006e },
                null, UpdateType.PARAM_AND_ROI);

        // Labels are null, so only the icon map gets entries, and both TRUE_FALSE values share one
        // icon id.
        addSetting ( settings, QUICK_DRAW, true, PERSIST, TRUE_FALSE,
                null, new int[] { 0x0106, 0x0106 },
                null, UpdateType.NONE);

        // select if location will be used
        addSetting ( settings, GEO_LOCATION_ENABLE, false, PERSIST, TRUE_FALSE,
                new int[] { R.string.setting_true,
                        R.string.setting_false },
                new int[] { 0x006f, 0x006f },
                null, UpdateType.PARAM_AND_RESTART);

        // Timer settings
        addSetting( settings, TIMER, 0, PERSIST_PER_CAMERA_FACING, TIMER_VALUES,
                new int[]{ R.string.setting_topbar_timer_off,
                        R.string.second_3,
                        R.string.second_10 },
                new int[]{ 0x0142, 0x013e, 0x0140 },
                new int[]{ 0x0143, 0x013f, 0x0141 },
                null,
                R.string.setting_timer_dialog_title,
                R.string.setting_timer_dialog_title, UpdateType.NONE );

        // Twelve-argument form without toasts. It has 27 labels, 27 icons and 27 selected icons,
        // each read at the index of the matching entry in MODE_BACK_VALUES, so a new mode needs an
        // entry at the same position in all three arrays. The first two icon slots are -1 and are
        // forwarded as given. The dialog title argument is 0, not -1, so setSettingDialogTitle(0)
        // is called, while the talkback -1 is skipped.
        addSetting( settings, MODE, MODE_PHOTO, PERSIST_NONE, MODE_BACK_VALUES,
                new int[]{ R.string.setting_mode_normal,
                        R.string.setting_mode_video,
                        R.string.setting_mode_panorama,
                        R.string.setting_mode_wide_angle_selfie,
                        R.string.setting_mode_ultra_wide,
                        R.string.setting_mode_select_color,
                        R.string.setting_mode_slow_motion,
                        R.string.setting_mode_pro,
                        R.string.setting_mode_portrait,
                        R.string.setting_mode_layer,
                        R.string.setting_dual_fusion,
                        R.string.setting_mode_mono,
                        R.string.setting_mode_mono,
                        R.string.setting_mode_live_streaming,
                        R.string.setting_mode_arselfie,
                        R.string.setting_mode_timelapse,
                        R.string.setting_mode_text,
                        R.string.setting_mode_arselfie,
                        R.string.setting_mode_portrait,
                        R.string.setting_mode_cinemagraph,
                        R.string.setting_mode_youtube_live,
                        R.string.setting_mode_ar_stickers,
                        R.string.setting_mode_night_vision,
                        R.string.setting_mode_photo_filter,
                        R.string.setting_mode_photo_macro,
                        R.string.setting_mode_video_macro,
                        R.string.setting_mode_pro},
                new int[]{ -1,
                        -1,
                        0x00a9,
                        0x0099,
                        0x00a9,
                        0x00c8,
                        0x00c4,
                        0x00c4,
                        0x00ad,
                        0x008e,
                        0x00a5,
                        0x0086,
                        0x0086,
                        0x009b,
                        0x0093,
                        0x00d0,
                        0x00cc,
                        0x0093,
                        0x00ad,
                        0x008a,
                        0x00a1,
                        0x0083,
                        0x00a5,
                        0x009e,
                        0x00a7,
                        0x00a7,
                        0x00a7
                },
                new int[]{ -1,
                        -1,
                        0x00aa,
                        0x009a,
                        0x00aa,
                        0x00c9,
                        0x00c5,
                        0x00c5,
                        0x00ae,
                        0x008f,
                        0x00a6,
                        0x0087,
                        0x0087,
                        0x009c,
                        0x0094,
                        0x00d1,
                        0x00cd,
                        0x0094,
                        0x00ae,
                        0x008b,
                        0x00a2,
                        0x0084,
                        0x00a6,
                        0x009f,
                        0x00a8,
                        0x00a8,
                        0x00a8
                }, null, 0,
                -1, UpdateType.NONE);

        // Uses the same value list, persist type and default as MODE, but passes no labels: only
        // icon and selected-icon ids, again 27 per array. Its dialog title of 0 also reaches
        // setSettingDialogTitle.
        addSetting( settings, MODE_SLIDER, MODE_PHOTO, PERSIST_NONE, MODE_BACK_VALUES, null,
                new int[] {-1,
                        -1,
                        0x00ac,
                        0x00b2,
                        0x00ac,
                        0x00cb,
                        0x00c7,
                        0x00c7,
                        0x00c0,
                        0x0091,
                        0x00b8,
                        0x0089,
                        0x0089,
                        0x00a0,
                        0x0096,
                        0x00d3,
                        0x00cf,
                        0x0096,
                        0x00c0,
                        0x008d,
                        0x00a4,
                        0x0085,
                        0x00b8,
                        0x00b6,
                        0x00ba,
                        0x00ba,
                        0x00ba
                },
                new int[] {-1,
                        -1,
                        0x00ab,
                        0x00b3,
                        0x00ab,
                        0x00ca,
                        0x00c6,
                        0x00c6,
                        0x00c1,
                        0x0090,
                        0x00b9,
                        0x0088,
                        0x0088,
                        0x009d,
                        0x0095,
                        0x00d2,
                        0x00ce,
                        0x0095,
                        0x00c1,
                        0x008c,
                        0x00a3,
                        0x00b1,
                        0x00b9,
                        0x00b7,
                        0x00bb,
                        0x00bb,
                        0x00bb }, null, 0,
                -1, UpdateType.NONE);

        // Four-argument helper: only a default and a per-facing persist type are given, with no
        // allowed list and no update type set here.
        addSetting( settings, MODE_MENU, MODE_OTHER, PERSIST_PER_CAMERA_FACING);

        // Only labels are attached, three of them, matched by position to CAPTURE_ACTION_VALUES.
        // Icons and toasts are null and skipped.
        addSetting( settings, CAPTURE_ACTION, 1, PERSIST, CAPTURE_ACTION_VALUES,
                new int[]{ R.string.main_setting_sub_item_tap_anywhere,
                        R.string.main_setting_sub_item_shutter_button,
                        R.string.main_setting_sub_item_mod_camera_button_only },
                null, null, UpdateType.NONE );

        // Labels and toasts are null, so only the six icon ids are attached, by position in
        // SCENE_MODE_VALUES.
        addSetting( settings, SCENE_MODE, "auto", PERSIST, SCENE_MODE_VALUES, null,
                new int[]{ 0x016d,
                        0x0172,
                        0x0171,
                        0x016e,
                        0x0170,
                        0x016f },
                null, UpdateType.PARAM_AND_RESTART );

        // All three arrays are null, so the call only sets the allowed list and the
        // PARAM_AND_RESTART update type.
        addSetting( settings, COLOR_MODE, "none", PERSIST, COLOR_MODE_VALUES, null,
                null, null, UpdateType.PARAM_AND_RESTART );

        // Dual Camera
        addSetting( settings, DUAL_CAMERA_MODE, 0, PERSIST, DUAL_MODE_VALUES_1,
                new int[] { R.string.setting_dual_bayer_only,
                        R.string.setting_dual_fusion,
                        R.string.setting_dual_mono_only,
                        R.string.setting_dual_mono_only,
                        R.string.setting_dual_depth,
                        R.string.setting_dual_segmentation,
                        R.string.setting_dual_depth,
                        R.string.setting_dual_depth },
                new int[] { 0x007d, 0x007e, 0x0028, 0x0028, 0x0029, 0x0029, 0x0029, 0x0029},
                null, UpdateType.PARAM_AND_RESTART );

        // if true, we'll show dialog after video mode switch
        addSetting( settings, VIDEO_MODE_DIALOG, true, PERSIST, TRUE_FALSE );

        // allowedValues is null, so no list or resources are attached. The longer form is still
        // used because it sets PARAM_AND_RESTART, which the four-argument helper cannot do.
        addSetting( settings, VIDEO_SIZE, VideoFormat.EMPTY, PERSIST_PER_CAMERA, null, null, null,
                null, UpdateType.PARAM_AND_RESTART );
        // only to enumerate video size when camera is closed
        addSetting( settings, VIDEO_SIZE_REAR, VideoFormat.EMPTY, PERSIST, null, null, null, null,
                UpdateType.NONE);
        addSetting( settings, VIDEO_SIZE_FRONT, VideoFormat.EMPTY, PERSIST, null, null, null, null,
                UpdateType.NONE);
        addSetting( settings, VIDEO_SIZE_EXTERNAL, VideoFormat.EMPTY, PERSIST, null, null, null,
                null, UpdateType.NONE);

        // The slow-motion sizes follow the regular video sizes: one per-camera entry with
        // PARAM_AND_RESTART, plus rear, front and external entries that use PERSIST and NONE.
        addSetting( settings, VIDEO_SLOW_MO_SIZE, VideoFormat.EMPTY, PERSIST_PER_CAMERA, null, null, null,
                null, UpdateType.PARAM_AND_RESTART );
        // only to enumerate slow motion video size when camera is closed
        addSetting( settings, VIDEO_SLOW_MO_SIZE_REAR, VideoFormat.EMPTY, PERSIST, null, null, null, null,
                UpdateType.NONE );
        addSetting( settings, VIDEO_SLOW_MO_SIZE_FRONT, VideoFormat.EMPTY, PERSIST, null, null, null, null,
                UpdateType.NONE );
        addSetting( settings, VIDEO_SLOW_MO_SIZE_EXTERNAL, VideoFormat.EMPTY, PERSIST, null, null, null,
                null, UpdateType.NONE );

        addSetting( settings, VIDEO_SIZE_ACTION, VideoFormat.EMPTY,PERSIST, null, null, null, null,
                UpdateType.NONE);

        // only to enumerate profile when camera is closed
        addSetting( settings, CAMCORDER_PROFILE, 1, PERSIST_NONE, null );
        // (float)7.5 boxes to a Float, whereas a bare 7.5 would box to a Double. Float.equals and
        // Double.equals return false across the two types, so the cast fixes which boxed type the
        // default has.
        addSetting( settings, VIDEO_TIMELAPSE, (float)7.5, PERSIST_PER_CAMERA_FACING, TIMELAPSE_VALUES );

        // The dialog title -1 is skipped while the talkback string is set, so this setting gets
        // accessibility text but no dialog title.
        addSetting( settings, VIDEO_STABILIZATION, 1,
                PERSIST_PER_CAMERA_FACING, ON_OFF,
                new int[]{ R.string.setting_topbar_video_stabilization_on,
                        R.string.setting_topbar_video_stabilization_off },
                new int[]{0x0034, 0x0032 },
                new int[]{0x0035, 0x0033 },
                null, -1, R.string.talkback_stabilization, UpdateType.PARAM_AND_RESTART );

        // Uses the same arrays and talkback text as VIDEO_STABILIZATION, but is stored under
        // PERSIST with UpdateType.NONE, so changing it does not request a restart through the
        // update type.
        addSetting( settings, PHOTOS_APP_STABILIZATION, 1, PERSIST, ON_OFF,
                new int[]{ R.string.setting_topbar_video_stabilization_on,
                        R.string.setting_topbar_video_stabilization_off },
                new int[]{0x0034, 0x0032 },
                new int[]{0x0035, 0x0033 },
                null, -1, R.string.talkback_stabilization, UpdateType.NONE );

        // if true, show focus mode dialog
        addSetting( settings, DTFE_DIALOG, true, PERSIST, TRUE_FALSE );

        // Minimum weight of RoI
        addSetting( settings, ROI_WEIGHT, 700, PERSIST);

        // These values will be updated at runtime when camera starts
        addSetting( settings, ROI, DEFAULT_ROI_RECT.toArray(new MeteringRectangle[0]), PERSIST_NONE);
        addSetting( settings, ROI_LOCK, false, PERSIST_NONE);

        // Enable multiple RoI in Continous focus mode
        addSetting( settings, MULTI_FOCUS_ENABLE, false, PERSIST);

        // If true, the geo-location feature usage agreement has been accepted
        addSetting( settings, GEO_LOCATION_EULA, false, PERSIST, TRUE_FALSE);

        // The current geo-location
        addSetting( settings, GEO_LOCATION, DEFAULT_LOCATION, PERSIST_NONE);

        // The location status as an enum int of LocationProvider constant
        addSetting( settings, GEO_LOCATION_STATUS, 0, PERSIST_NONE);

        // The location's address of the current geo-location
        addSetting( settings, GEO_LOCATION_ADDRESS, "", PERSIST_NONE);

        addSetting( settings, AF_CALIBRATION, "", PERSIST_NONE);
        addSetting( settings, AWB_CALIBRATION, "", PERSIST_NONE);
        addSetting( settings, LENS_SHADING_CALIBRATION, "", PERSIST_NONE);

        // if true, show the Quick Draw dialog
        addSetting( settings, QUICK_DRAW_DIALOG, true, PERSIST, TRUE_FALSE);

        // if true, show the tutorial for Quick Draw again
        addSetting( settings, QUICK_DRAW_TUTORIAL, false, PERSIST_NONE, TRUE_FALSE );

        // for storing most recently used picture size
        addSetting( settings, PICTURE_SIZE, DEFAULT_SIZE, PERSIST_PER_CAMERA, null, null, null,
                null, UpdateType.PARAM_AND_RESTART );

        addSetting( settings, PICTURE_SIZE_REAR, DEFAULT_SIZE, PERSIST, null, null, null,
                null, UpdateType.NONE);  // only to enumerate capability

        addSetting( settings, PICTURE_SIZE_FRONT, DEFAULT_SIZE, PERSIST, null, null, null,
                null, UpdateType.NONE);  // only to enumerate capability

        addSetting( settings, PICTURE_SIZE_EXTERNAL, DEFAULT_SIZE, PERSIST, null, null, null,
                null, UpdateType.NONE);  // only to enumerate capability


        // Passing an explicit null list selects the five-argument helper, which skips
        // setAllowedValues, so the effect is the same as the four-argument form.
        addSetting( settings, PREVIEW_SIZE, DEFAULT_SIZE, PERSIST_NONE, null );

        // Enables advanced setting to allow showing all of the available camera sizes in the size dialog.
        addSetting( settings, SHOW_ALL_SIZES, false, PERSIST, TRUE_FALSE );

        // If SW/HW Flash is supported
        addSetting( settings, SW_FLASH, 0, PERSIST_NONE, AUTO_ON_OFF );
        addSetting( settings, HW_FLASH, 0, PERSIST_NONE, AUTO_ON_TORCH_OFF );

        // camera2 FPS debug overlay
        addSetting( settings, AE_FPS_DEBUG_ENABLE, false, PERSIST_NONE, TRUE_FALSE );

        // default camera2 AE/AF FPS range
        addSetting( settings, AE_FPS_RANGE, AE_FPS_DEFAULT, PERSIST_NONE, null);

        // Front override, not persisted
        addSetting( settings, AE_FPS_RANGE_FRNT_OVR, AE_FPS_DEFAULT, PERSIST_NONE, null);

        // Back override, not persisted
        addSetting( settings, AE_FPS_RANGE_BACK_OVR, AE_FPS_DEFAULT, PERSIST_NONE, null);

        // Both exposure compensation entries start at Integer 0 with no allowed list. The Pro
        // variant is a separate key, so the two can hold different values for the same camera.
        addSetting( settings, AE_COMPENSATION, 0, PERSIST_PER_CAMERA, null);
        addSetting( settings, AE_COMPENSATION_PRO, 0, PERSIST_PER_CAMERA, null);

        addSetting( settings, ALWAYS_AWARE, 1, PERSIST, AA_OCR_VALUES);

        // show application info on screen - fps, api level, persistent log, etc.
        addSetting( settings, APP_INFO, false, PERSIST, TRUE_FALSE);

        // show memory info on screen - numbers of Bitmaps in memory
        addSetting( settings, MEMORY_STATS, false, PERSIST, TRUE_FALSE);

        // enable/disable Statistics plotting to image
        addSetting( settings, PLOT_ENABLE, false, PERSIST, TRUE_FALSE);
        addSetting( settings, PLOT_CAPTURE_RESULT_KEYS, DEFAULT_CAPTURE_RESULT_KEYS, PERSIST, null);
        addSetting( settings, PLOT_CPU_FREQ_0_3, false, PERSIST, TRUE_FALSE);
        addSetting( settings, PLOT_CPU_FREQ_4_7, false, PERSIST, TRUE_FALSE);
        addSetting( settings, PLOT_PREVIEW_RATE, false, PERSIST, TRUE_FALSE);

        // Permissions
        addSetting( settings, CRITICAL_PERMISSION_FIRST_REQUEST, true, PERSIST, TRUE_FALSE );
        addSetting( settings, LOCATION_PERMISSION_FIRST_REQUEST, true, PERSIST,  TRUE_FALSE);
        addSetting( settings, AUDIO_PERMISSION_FIRST_REQUEST, true, PERSIST, TRUE_FALSE );

        // MOD related settings
        addSetting( settings, MOT_MOD_CAMERA, false, PERSIST_NONE, TRUE_FALSE );
        addSetting( settings, MOT_MOD_NAME, "", PERSIST_NONE, null );
        addSetting( settings, MOT_MOD_VERSION, "", PERSIST_NONE, null );
        // Three-argument helper: no persist type is passed, so the Setting comes from the
        // two-argument constructor with whatever persistence that constructor applies. 1.7f boxes
        // to a Float.
        addSetting( settings, MOT_MOD_ZOOM_CUR, 1.7f);
        addSetting( settings, MOT_MOD_ZOOM_MAX, 0, PERSIST_NONE, null);
        addSetting( settings, MOT_MOD_OPTICAL_ZOOM_MAX, 0, PERSIST_NONE, null);
        addSetting( settings, MOT_MOD_POWER_KEY, false, PERSIST_NONE, TRUE_FALSE);
        addSetting( settings, MOT_MOD_ZOOM_IN_KEY, false, PERSIST_NONE, TRUE_FALSE);
        addSetting( settings, MOT_MOD_ZOOM_OUT_KEY, false, PERSIST_NONE, TRUE_FALSE);
        addSetting( settings, MOT_MOD_ZOOM_EXT_CTRL, false, PERSIST_NONE, TRUE_FALSE);
        addSetting( settings, MOT_MOD_FOCUS_KEY, false, PERSIST_NONE, TRUE_FALSE);
        addSetting( settings, MOT_MOD_CAMERA_KEY, false, PERSIST_NONE, TRUE_FALSE);
        addSetting( settings, MOT_MOD_RAW_SUPPORT, false, PERSIST_NONE, TRUE_FALSE);
        addSetting( settings, MOT_MOD_USE_DIGITAL_ZOOM, true, PERSIST,TRUE_FALSE,
                null,  null, null, UpdateType.PARAM_AND_RESTART);
        addSetting( settings, MOT_MOD_ZOOM_LOCK, false, PERSIST_NONE, TRUE_FALSE);
        // A null default with a null list leaves T inferred as Object, so this call fixes no value
        // type for the setting.
        addSetting( settings, MOT_MOD_BURST_MAX_FPS, null, PERSIST_NONE,null);

        // HASSELBLAD settings
        addSetting(settings, HASSELBLAD_MENU, false, PERSIST_NONE, TRUE_FALSE, null,
                new int[]{0x0070, 0x0070}, null, UpdateType.NONE);

        // Persists last known ringer setting
        addSetting( settings, RINGER_MODE, -1, PERSIST, RINGER_MODE_VALUES);
        addSetting( settings, INTERRUPTION_FILTER, -1, PERSIST_NONE, INTERRUPTION_FILTER_VALUES);
        addSetting( settings, NOTIFICATION_POLICY, DEFAULT_NOTIFICATION_POLICY,
                PERSIST_NONE);

        // if face ui enable
        addSetting( settings, FACE_UI, true, PERSIST, TRUE_FALSE);

        // Current capture intent, starts with an empty intent
        addSetting( settings, CAPTURE_INTENT, new CaptureIntent(new Intent()),
                PERSIST_NONE);

        // Current Camera facing
        addSetting( settings, CAMERA_FACING, -1, PERSIST_NONE, FACING_VALUES);

        // digital zoom level
        addSetting( settings, ZOOM, 1.0f, PERSIST_NONE, null);
        // 1.0f boxes to a Float, the same type as the ZOOM default above.
        addSetting( settings, ZOOM_LIMIT_MAX, 1.0f, PERSIST_NONE, null);

        // Current digital zoom crop region
        addSetting( settings, ZOOM_CROP_REGION, SCALAR_CROP_DEFAULT, PERSIST_NONE, null );

        // Current digital zoom crop region for Slave camera
        addSetting( settings, ZOOM_CROP_REGION_SLV, SCALAR_CROP_DEFAULT_SLV, PERSIST_NONE, null);

        addSetting( settings, FOCUS_BRACKET, false, PERSIST, TRUE_FALSE);

        // Current Surface size for purposes of overlaying preview-sized bitmaps
        addSetting( settings, SURFACE_SIZE, DEFAULT_SURFACE_SIZE, PERSIST_NONE);

        // When screen brightness bumps
        addSetting( settings, SCREEN_BRIGHTNESS_BUMP, true, PERSIST, TRUE_FALSE);

        addSetting( settings, COMPOSITION_GUIDE, 0, PERSIST, COMPOSITION_GUIDE_VALUES);

        // Settings for show image on screen.
        addSetting( settings, POST_CAPTURE_REVIEW, 3, PERSIST, POST_CAPTURE_REVIEW_VALUES, null,
                null, null, UpdateType.PARAM_AND_RESTART );

        // To enable our own implementation of reprocessing
        addSetting( settings, REPROC_ALLOW, true, PERSIST, TRUE_FALSE);

        // MCF Overrides
        addSetting( settings, MCF_ALLOW, true, PERSIST, TRUE_FALSE);
        addSetting( settings, MCF_DEBUG_MASK0, 0, PERSIST);
        addSetting( settings, MCF_DEBUG_MASK1, 0, PERSIST);
        addSetting( settings, MCF_DEBUG_MASK2, 0, PERSIST);
        addSetting( settings, MCF_DEBUG_MASK3, 0, PERSIST);
        // Starts at the class constant, while the other MCF debug masks in this group start at
        // zero.
        addSetting( settings, MCF_DEBUG_MASK4, MCF_DEBUG_PARAMS4_ML_AUTO_CAPTURE_FRAME_DUMP, PERSIST);
        addSetting( settings, MCF_DEBUG_LOGDD_MASK, 0, PERSIST);
        // The default here is the String "0", not the Integer 0 used by the neighbouring masks, so
        // code reading this setting gets a String.
        addSetting( settings, MCF_DEBUG_LOGAD_MASK, "0", PERSIST);
        addSetting( settings, MCF_DEBUG_LOGML_MASK, 0, PERSIST);

        addSetting( settings, MCF_OVERRIDE_CONFIG, false, PERSIST, TRUE_FALSE);
        addSetting( settings, MCF_SR_ENABLE, true, PERSIST, TRUE_FALSE);
        addSetting( settings, MCF_SN_ENABLE, true, PERSIST, TRUE_FALSE);
        addSetting( settings, MCF_SN_STATUS, false, PERSIST, TRUE_FALSE);
        addSetting( settings, MCF_UBI_FOCUS_ENABLE, false, PERSIST, TRUE_FALSE);
        // Four-argument form, so unlike the TRUE_FALSE flags around it no allowed list is set.
        addSetting( settings, MCF_STORE_ALL_JPEGS, false, PERSIST);

        // if true, the camera's idle timeout is enabled
        addSetting( settings, ACTIVITY_TIMEOUT, true, PERSIST, TRUE_FALSE);

        // if true, render the preview continuously
        addSetting( settings, RENDER_PREVIEW_CONTINUOUSLY, false, PERSIST, TRUE_FALSE);

        // Running average of the capture time in ms
        addSetting( settings, MS_AVG_CAPTURE_TIME, 333, PERSIST_PER_CAMERA);

        // Battery saver feature override
        addSetting( settings, BATTERY_SAVER_LIMIT_OVR, false, PERSIST, TRUE_FALSE );
        addSetting( settings, BATTERY_LIMIT_OVR, false, PERSIST, TRUE_FALSE);
        addSetting( settings, BATTERY_FEATURE_LIMITED_SHOW_TOAST, true, PERSIST_NONE, TRUE_FALSE );

        addSetting(settings, CINEMAGRAPH_DEBUG, false, PERSIST, TRUE_FALSE);
        // Integer 2 default on the AUTO_ON_OFF list, stored per camera rather than per camera
        // facing.
        addSetting(settings, OIS, 2, PERSIST_PER_CAMERA, AUTO_ON_OFF );

        addSetting(settings, MCF_AISD, true, PERSIST, TRUE_FALSE);

        addSetting(settings, FOCUS_MODE, 0, PERSIST, FOCUS_MODE_VALUES);
        // 0f makes the default a Float.
        addSetting(settings, MANUAL_FOCUS, 0f, PERSIST);

        addSetting(settings, FACE_BEAUTY_REGION_CONFIG, 0, PERSIST);
        // Three entries per array, matched to FACE_BEAUTY_VALUES. Toasts are null and the dialog
        // title is -1, so only labels, icons, selected icons and the talkback string are attached.
        addSetting(settings, FACE_BEAUTY, 0, PERSIST_PER_CAMERA, FACE_BEAUTY_VALUES,
                new int[] { R.string.setting_topbar_face_beauty_auto,
                        R.string.setting_face_beauty_manual,
                        R.string.setting_face_beauty_off },
                new int[] { 0x003f, 0x0042, 0x0044 },
                new int[] { 0x0041, 0x0043, 0x0045 },
                null,
                -1, R.string.talkback_face, UpdateType.PARAM );
        // All arrays null and both ids -1 select the eleven-parameter overload. The result is an
        // allowed list plus the PARAM update type and nothing else.
        addSetting(settings, FACE_BEAUTY_LEVEL, 4, PERSIST_PER_CAMERA, FACE_BEAUTY_LEVEL_VALUES,
                null,
                null, null,
                -1, -1, UpdateType.PARAM );

        addSetting(settings, CUTOUT_DEFAULT_LEVEL, -1, PERSIST);
        addSetting(settings, RTBOKEH_LEVEL, -1, PERSIST);
        addSetting(settings, RTBOKEH_ROI, null, PERSIST_NONE);
        addSetting(settings, RTBOKEH_STATES, 0, PERSIST);

        addSetting(settings, SINGLE_BOKEH_LEVEL, -1, PERSIST);
        addSetting(settings, SINGLE_BOKEH, 0, PERSIST_NONE);

        addSetting ( settings, SELECTIVE_COLOR, false, PERSIST, TRUE_FALSE,
                new int[] { R.string.setting_true,
                        R.string.setting_false },
                null, null, UpdateType.NONE);

        addSetting ( settings, RELIGHTING, false, PERSIST, TRUE_FALSE, new int[] {R.string.setting_true, R.string.setting_false}, null, null, UpdateType.NONE);
        // Empty-string default with an allowed list but no arrays, so only the list and the NONE
        // update type are applied.
        addSetting ( settings, RELIGHTING_LIGHT_TYPE, "", PERSIST, RELIGHTING_LIGHT_TYPE_VALUES, null, null, null, UpdateType.NONE);
        // The L suffix makes this a Long, like the time fields that follow.
        addSetting ( settings, RELIGHTING_ANIMATION_DURATION, 300L, PERSIST);
        addSetting ( settings, RELIGHTING_PORTRAIT_SELECTED, 1, PERSIST, RELIGHTING_PORTRAIT_TAG_VALUES);
        addSetting ( settings, RELIGHTING_UPDATE_TIME, 0L, PERSIST);
        addSetting ( settings, RELIGHTING_DIALOG_TIME, 0L, PERSIST);
        addSetting ( settings, RELIGHTING_DIALOG_COUNT, 0, PERSIST);
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The L suffix keeps the boxed default a Long.
        addSetting ( settings, RELIGHTING_TIME_WAIT_FIRST, 604800000L, PERSIST); // 604800000 1 week
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, stored as a Long.
        addSetting ( settings, RELIGHTING_TIME_WAIT_REPEAT, 86400000L, PERSIST); // 86400000 1 day

        addSetting(settings, SELECTIVE_COLOR_THRESHOLD, 300, PERSIST);
        addSetting(settings, SELECTIVE_COLOR_PIXEL, 0, PERSIST);
        addSetting(settings, SELECTIVE_COLOR_ROI, null, PERSIST_NONE);

        // Uses the media overload, where the update type comes before the arrays. Each array holds
        // five entries, and value i gets one SettingMedia built from entry i of all three. In the
        // first two arrays, entry 0 is a string id and the rest are drawable ids. None of the
        // arrays may be null, because that overload indexes them without checks.
        addSetting(settings, WHITE_BALANCE, 1, PERSIST_PER_CAMERA, WHITE_BALANCE_VALUES,
                 UpdateType.PARAM, new int[]{R.string.pro_side_bar_auto,
                        R.drawable.ic_pro_big_wheel_wb_flag_incandescent,
                        R.drawable.ic_pro_big_wheel_wb_flag_fluorescent,
                        R.drawable.ic_pro_big_wheel_wb_flag_daylight,
                        R.drawable.ic_pro_big_wheel_wb_flag_cloudy },
                new int[]{R.string.pro_side_bar_auto,
                        R.drawable.ic_pro_big_wheel_wb_mark_incandescent,
                        R.drawable.ic_pro_big_wheel_wb_mark_fluorescent,
                        R.drawable.ic_pro_big_wheel_wb_mark_daylight,
                        R.drawable.ic_pro_big_wheel_wb_mark_cloudy },
                new int[] {0x0155, 0x0157, 0x0158, 0x0159, 0x0156}
        );

        addSetting(settings, WHITE_BALANCE_KELVIN, 2300, PERSIST_PER_CAMERA);

        // Labels only: seven entries matched to ISO_VALUES. Icons and toasts are null, and the
        // dialog title and talkback are -1.
        addSetting(settings, ISO , 0, PERSIST_PER_CAMERA, ISO_VALUES,
                new int[] {R.string.pro_side_bar_auto, R.string.setting_ISO_100, R.string.setting_ISO_200,
                        R.string.setting_ISO_400, R.string.setting_ISO_800, R.string.setting_ISO_1600,
                        R.string.setting_ISO_3200 },
                null,
                null, -1, -1, UpdateType.PARAM );

        // The 0L default boxes to a Long rather than an Integer. The 34 label ids are read by the
        // index of each entry in EXPOSURE_TIME_VALUES, so their order must follow that list.
        addSetting(settings, EXPOSURE_TIME, 0L, PERSIST_PER_CAMERA, EXPOSURE_TIME_VALUES,
                new int[] {R.string.pro_side_bar_auto, R.string.shutter_speed_1_6000, R.string.shutter_speed_1_4000,
                        R.string.shutter_speed_1_3000, R.string.shutter_speed_1_2000, R.string.shutter_speed_1_1500,
                        R.string.shutter_speed_1_1000, R.string.shutter_speed_1_750, R.string.shutter_speed_1_500,
                        R.string.shutter_speed_1_350, R.string.shutter_speed_1_250, R.string.shutter_speed_1_180,
                        R.string.shutter_speed_1_125, R.string.shutter_speed_1_90, R.string.shutter_speed_1_60,
                        R.string.shutter_speed_1_45, R.string.shutter_speed_1_30, R.string.shutter_speed_1_20,
                        R.string.shutter_speed_1_15, R.string.shutter_speed_1_10, R.string.shutter_speed_1_8,
                        R.string.shutter_speed_1_6, R.string.shutter_speed_1_4, R.string.shutter_speed_1_3,
                        R.string.shutter_speed_1_2, R.string.shutter_speed_1_1, R.string.shutter_speed_2_1,
                        R.string.shutter_speed_3_1, R.string.shutter_speed_4_1, R.string.shutter_speed_6_1,
                        R.string.shutter_speed_8_1, R.string.shutter_speed_12_1, R.string.shutter_speed_16_1,
                        R.string.shutter_speed_32_1 },
                null,
                null, -1, -1, UpdateType.PARAM );
        addSetting(settings, NATIVE_MAX_EXPOSURE_TIME, 0L, PERSIST);

        addSetting(settings, HISTOGRAM_STYLE_RGB, false, PERSIST, TRUE_FALSE);

        // Panorama settings
        addSetting(settings, PANO_UI_CONTROL_MODE, "mode2", PERSIST_NONE, UI_MODE_VALUES);
        addSetting(settings, PANO_FOCUS_MODE, "Auto", PERSIST_NONE, PANO_FOCUS_MODE_VALUES);
        addSetting(settings, PANO_SENSOR_MODE, "GyroScope", PERSIST_NONE, SENSOR_MODE_VALUES);
        addSetting(settings, PANO_AUTO_END_SENSOR_MODE, "GyroScope", PERSIST_NONE, SENSOR_MODE_VALUES);
        addSetting(settings, PANO_PROJECTION_MODE, "Equirectangular", PERSIST_NONE, PROJECTION_MODE_VALUES);
        addSetting(settings, PANO_MOTION_DETECTION_MODE, "HighQuality", PERSIST_NONE, MOTION_DETECTION_MODE_VALUES);
        addSetting(settings, PANO_PREVIEW_SIZE, DEFAULT_SIZE, PERSIST_NONE, null);
        addSetting(settings, PANO_CAPTURE_MODE, "REPEATING_REQUEST", PERSIST_NONE, PANO_CAPTURE_MODE_VALUES);
        addSetting(settings, PANO_AUTO_ROUND_END, false, PERSIST_NONE, TRUE_FALSE);
        addSetting(settings, PANO_MAKE_360_MODE, true, PERSIST_NONE, TRUE_FALSE);
        addSetting(settings, PANO_SAVE_OUTPUT_BY_ENGINE, true, PERSIST_NONE, TRUE_FALSE);
        addSetting(settings, PANO_DUMP_INPUT_IMAGE, false, PERSIST_NONE, TRUE_FALSE);
        // 450f makes the default a Float, unlike the string defaults of the other panorama
        // settings.
        addSetting(settings, PANO_GOAL_ANGLE, 450f, PERSIST_NONE, GOAL_ANGLE_VALUES);
        addSetting(settings, PANO_SELFIE_PICTURE_SIZE, DEFAULT_SIZE, PERSIST_NONE, null);
        addSetting(settings, PANO_SELFIE_PREVIEW_SIZE, DEFAULT_SIZE, PERSIST_NONE, null);

        // Switch for the dual camera feature, assumed supported by default
        addSetting(settings, DUAL_CAMERA_SUPPORT, true, PERSIST, TRUE_FALSE);

        // By default hide slave camera for dual camera feature
        addSetting(settings, DUAL_CAMERA_MODE_SHOW_SLAVE, false, PERSIST, TRUE_FALSE);

        // If true, capture & save depth images
        addSetting(settings, DUAL_RT_DEPTH, true, PERSIST, TRUE_FALSE);

        // If true, capture & save depth map
        addSetting(settings, DUAL_SAVE_DEPTH_MAP, false, PERSIST, TRUE_FALSE );


        // Stores the enum's ordinal as an Integer, so the persisted number depends on the
        // declaration order of SettingsManager.CameraType. Reordering that enum would change what
        // already stored values mean.
        addSetting(settings, BACK_TYPE, SettingsManager.CameraType.BACK.ordinal(), PERSIST);
        addSetting(settings, BACK_PHYSICAL_TYPE, SettingsManager.CameraType.BACK.ordinal(), PERSIST);

        addSetting(settings, VIEWFINDER, 0, PERSIST_PER_CAMERA, VIEWFINDER_VALUES);

        addSetting(settings, ULTRA_WIDE_FACING, 1, PERSIST_PER_CAMERA, ULTRA_WIDE_FACING_VALUES);

        addSetting(settings, CDS_MODE, 0, PERSIST_PER_CAMERA, ON_OFF);

        // keep track of the number of unexpected camera stops for debug purposes
        addSetting(settings, CAMERA_STOP_COUNT, 0, PERSIST);

        // Smart camera terms status
        addSetting(settings, AMAZON_TERMS_STATUS, 0, PERSIST, SMART_CAMERA_TERMS_VALUES);

        //For smart search functionality
        addSetting(settings, AMAZON_SEARCH_ENABLED, false, PERSIST);
        addSetting(settings, AMAZON_SEARCH_OVERRIDE, false, PERSIST);

        addSetting(settings, QCFA_SESSION, 0, PERSIST_NONE, QCFA_SESSIONS);
        addSetting(settings, QCFA_REMOSAIC_FINISHED, false, PERSIST_NONE, TRUE_FALSE);

        // Moto mod connected with print
        addSetting(settings, MOD_PRINT_ATTACHED, false, PERSIST_NONE, TRUE_FALSE);

        // Review screen action for the print mod
        addSetting( settings, POST_CAPTURE_REVIEW_PRINT, -1, PERSIST,
                POST_CAPTURE_REVIEW_VALUES,  null,
                null, null, UpdateType.PARAM_AND_RESTART );


        // The default is chosen once per map build: 0 when
        // SettingsHelper.isMotionPhotosDefaultOff() returns true, otherwise 2. The three label,
        // icon and selected-icon entries follow AUTO_ON_OFF order, and talkback is set with no
        // dialog title.
        addSetting( settings, MOTION_PHOTOS, SettingsHelper.isMotionPhotosDefaultOff() ?
                        0 : 2, PERSIST_PER_CAMERA_FACING, AUTO_ON_OFF,
                new int[]{R.string.setting_topbar_motionphoto_auto,
                        R.string.setting_topbar_motionphoto_on,
                        R.string.setting_topbar_motionphoto_off },
                new int[]{ 0x0144, 0x0148, 0x0146 },
                new int[]{ 0x0145, 0x0149, 0x0147 },
                null, -1, R.string.talkback_motion, UpdateType.PARAM );

        // (long)4000 makes the default a Long, because an Integer 4000 does not equal a Long 4000
        // under equals. There are seven labels, one per entry of MOTION_PHOTOS_DURATIONS_VALUES;
        // icons and toasts are null.
        addSetting( settings, MOTION_PHOTOS_DURATIONS, (long)4000, PERSIST, MOTION_PHOTOS_DURATIONS_VALUES,
                new int[] {R.string.motion_photos_durations_4,R.string.motion_photos_durations_5,
                        R.string.motion_photos_durations_6,R.string.motion_photos_durations_7,
                        R.string.motion_photos_durations_8,R.string.motion_photos_durations_9,
                        R.string.motion_photos_durations_10,},null, null, UpdateType.PARAM);


        addSetting(settings, MCF_MLRN_GROUND_TRUTHS_DEBUG, false, PERSIST);
        // Empty-string default with an allowed list and no resource arrays, so only the list and
        // PARAM_AND_RESTART are applied.
        addSetting(settings, MCF_MLRN_GROUND_TRUTHS, "", PERSIST, MLRN_GROUND_TRUTHS_VALUES,
                null, null, null, UpdateType.PARAM_AND_RESTART);

        addSetting(settings, MCF_ML_MODEL_INCEPTION, false, PERSIST);
        addSetting(settings, MCF_ML_MODEL_SSDMOBILENET, false, PERSIST);
        addSetting(settings, MCF_ML_MODEL_HANDSSSD, false, PERSIST);
        addSetting(settings, MCF_ML_MODEL_GESTURE_MV1, true, PERSIST);
        addSetting(settings, MCF_AUTO_CAPTURE_SMILE, 0, PERSIST, AUTO_ON_OFF);
        addSetting(settings, MCF_AUTO_CAPTURE_GESTURE, 0, PERSIST, AUTO_ON_OFF);
        addSetting(settings, MCF_COMPOSITION_CAPTURE, 0, PERSIST, ON_OFF);

        // JPEG, RAW, Both
        addSetting(settings, FILE_FORMAT, 0, PERSIST, FILE_FORMATS,
                new int[] { R.string.setting_file_format_jpeg,
                        R.string.setting_file_format_raw,
                        R.string.setting_file_format_jpeg_raw },
                new int[] { 0x005c, 0x005e, 0x005f },
                new int[] { 0x005d, 0x0061, 0x0060 },
                null, -1, -1, UpdateType.PARAM );

        // DNG debugging
        addSetting(settings, DNG_DEBUG, false, PERSIST, TRUE_FALSE);

        addSetting(settings, PHOTOS_FILTER, null, PERSIST_NONE);
        addSetting(settings, PHOTOS_FILTER_NAME, "", PERSIST);

        addSetting(settings, VOYAGER_SHOW_REAR_CAMERA, false, PERSIST);
        addSetting(settings, VOYAGER_CLI_DISPLAY_SWITCH, false, PERSIST);
        addSetting(settings, CURRENT_DISPLAY_IS_CLI, false, PERSIST_NONE);

        // AI Scene Detection
        addSetting(settings, AI_SCENE_DETECTION_DEBUG, false,PERSIST);
        addSetting(settings, AI_SCENE_DETECTION, true, PERSIST, TRUE_FALSE);
        addSetting(settings, AI_SCENE_ADJUSTMENT_FOOD, true, PERSIST, TRUE_FALSE);
        addSetting(settings, AI_SCENE_ADJUSTMENT_PET_MOTION, true, PERSIST, TRUE_FALSE);
        addSetting(settings, AI_SCENE_ADJUSTMENT_PET_STILL, true, PERSIST, TRUE_FALSE);
        addSetting(settings, AI_SCENE_ADJUSTMENT_TODDLER_STILL, true, PERSIST, TRUE_FALSE);
        addSetting(settings, AI_SCENE_ADJUSTMENT_TODDLER_MOTION, true, PERSIST, TRUE_FALSE);
        addSetting(settings, AI_SCENE_ADJUSTMENT_HOLIDAY_LIGHTS, true, PERSIST, TRUE_FALSE);
        addSetting(settings, AI_SCENE_ADJUSTMENT_SUNSET_SUNRISE, true, PERSIST, TRUE_FALSE);
        addSetting(settings, AI_SCENE_ADJUSTMENT_MOON, true, PERSIST, TRUE_FALSE);
        addSetting(settings, AI_SCENE_ADJUSTMENT_FIREWORKS, true, PERSIST, TRUE_FALSE);

        //ADAPTATION debug
        addSetting(settings, ADAPTATION_UI, false, PERSIST, TRUE_FALSE);

        // Camera ID Debug ui.
        addSetting(settings, DEBUG_CAMERA_ID_ENABLE,
                CameraApp.getInstance().getAppFeatures()
                        .supports(AppFeatures.Feature.DEFAULT_SHOW_CAMERA_ID_DEBUG_BTN), PERSIST, TRUE_FALSE);
        // The default is the String "7", so readers get a String and not an Integer.
        addSetting(settings, DEBUG_CAMERA_ID, "7", PERSIST);

        // DEPTH 3X mode
        addSetting(settings, DEBUG_ALLOW_DEPTH_3X, 2, PERSIST, AUTO_ON_OFF);

        addSetting(settings, BG_SERVICE_PROCESSING, 0, PERSIST, ON_OFF);
        addSetting(settings, SEQ_ID, 0, PERSIST);

        // Indicates whether there is a launch action to execute
        addSetting( settings, ON_LAUNCH_ACTION, OnLaunchAction.NONE, PERSIST_NONE);

        addSetting( settings, CINEMAGRAPH_FILE_FORMAT, 0, PERSIST, CINEMAGRAPH_FILE_FORMATS);

        // The returned map holds the only references to the new Setting objects; this class keeps
        // none of them.
        return settings;
    }

    /**
     * Shortest form: it uses the two-argument Setting constructor, so no persist type, allowed
     * list or update type is given here. key.mName becomes the setting's name, and map.put
     * replaces any earlier Setting stored under the same key.
     */
    private static <T> void addSetting( Map<Key, Setting> map,
            Key key, T defaultValue ) {
        map.put(key, new Setting(key.mName, defaultValue));
    }

    /**
     * Adds a persist type but sets no allowed list, resources or update type.
     */
    private static <T> void addSetting( Map<Key, Setting> map,
            Key key, T defaultValue, PersistType persistType ) {
        map.put(key, new Setting(key.mName, defaultValue, persistType));
    }

    /**
     * A null allowedValues is accepted and just leaves setAllowedValues uncalled, so a null here
     * has the same effect as the four-argument form.
     */
    private static <T> void addSetting(Map<Key, Setting> map,
            Key key, T defaultValue, PersistType persistType, List<T> allowedValues ) {
        Setting setting = new Setting(key.mName, defaultValue, persistType);
        if( allowedValues != null ) {
            setting.setAllowedValues(allowedValues);
        }

        map.put(key, setting);
    }

    /**
     * Fills the dialog title and talkback with -1, which the full overload treats as not set, so
     * neither of those setters is called.
     */
    private static <T> void addSetting( Map<Key, Setting> map,
            Key key, T defaultValue, PersistType persistType, List<T> allowedValues,
            int[] settingResId, int[] codeValueResId, int[] toastResourceValues,
            Setting.UpdateType updateType ) {
        addSetting( map, key, defaultValue, persistType, allowedValues,
                settingResId, codeValueResId, toastResourceValues,
                -1, -1, updateType );
    }

    /**
     * Inserts null for the selected icons and forwards the rest. For example, STORAGE passes
     * 0xffffffff as talkback; as an int literal that is -1, so the full overload skips
     * setContentDescription just as it would for an explicit -1.
     */
    private static <T> void addSetting( Map<Key, Setting> map,
            Key key, T defaultValue, PersistType persistType, List<T> allowedValues,
            int[] settingResId, int[] codeValueResId, int[] toastResourceValues,
            int dialogTitleResId, int talkbackString, Setting.UpdateType updateType ) {
        addSetting( map, key, defaultValue, persistType, allowedValues,
                settingResId, codeValueResId, null,  toastResourceValues,
                dialogTitleResId, talkbackString, updateType );
    }


    /**
     * Most complete builder. The resource arrays are read only when allowedValues is non-null.
     * Each non-null array is indexed from 0 to size-1 of that list, so it must be at least as long
     * as the list, or an ArrayIndexOutOfBoundsException stops the whole map build. Entries beyond
     * the list's size are ignored. A value of -1 for the dialog title or talkback means not set.
     */
    private static <T> void addSetting( Map<Key, Setting> map,
            Key key, T defaultValue, PersistType persistType, List<T> allowedValues,
            int[] settingResId, int[] codeValueResId, int[] selectCodeValueResId, int[] toastResourceValues,
            int dialogTitleResId, int talkbackString, Setting.UpdateType updateType ) {
        Setting setting = new Setting(key.mName, defaultValue, persistType);
        if( allowedValues != null ) {
            setting.setAllowedValues(allowedValues);

            // Index i ties allowedValues.get(i) to element i of every array. For example, FLASH's
            // second allowed value gets settingResId[1], codeValueResId[1],
            // selectCodeValueResId[1] and toastResourceValues[1].
            for(int i = 0; i < allowedValues.size(); i++){
                T value = allowedValues.get(i);
                // Each array is checked on its own, so a call can supply any mix, such as icons
                // without labels as in QUICK_DRAW.
                if( settingResId != null ) {
                    setting.addValueToResourceEntry(value, settingResId[i]);
                }
                if( codeValueResId != null ) {
                    setting.addValueToIconEntry(value, codeValueResId[i]);
                }
                if( selectCodeValueResId != null ){
                    setting.addValueToSelectedIconEntry(value, selectCodeValueResId[i]);
                }

                if( toastResourceValues != null ){
                    setting.addValueToToastResourceEntry(value, toastResourceValues[i]);
                }
            }
        }

        // Only -1 counts as absent; a 0, as MODE passes, is forwarded to setSettingDialogTitle.
        if(dialogTitleResId != -1){
            setting.setSettingDialogTitle(dialogTitleResId);
        }

        if(talkbackString != -1){
            setting.setContentDescription(talkbackString);
        }

        // Runs whether or not allowedValues is null, so settings without a list, such as
        // VIDEO_SIZE, still get their update type.
        setting.setUpdateType(updateType);
        map.put(key, setting);
    }

    /**
     * Dialog-title form without selected icons, toasts or talkback. Among the nine-parameter
     * overloads, the eighth argument picks this one: an int selects it, while null or an array
     * selects the toast form, because null cannot convert to int.
     */
    private static <T> void addSetting( Map<Key, Setting> map,
            Key key, T defaultValue, PersistType persistType, List<T> allowedValues,
            int[] settingResId, int[] codeValueResId,
            int dialogTitleResId,  Setting.UpdateType updateType ) {
        Setting setting = new Setting(key.mName, defaultValue, persistType);
        if( allowedValues != null ) {
            setting.setAllowedValues(allowedValues);

            // Same index pairing as the full overload: an array shorter than allowedValues throws
            // inside this loop.
            for(int i = 0; i < allowedValues.size(); i++){
                T value = allowedValues.get(i);
                if( settingResId != null ) {
                    setting.addValueToResourceEntry(value, settingResId[i]);
                }
                if( codeValueResId != null ) {
                    setting.addValueToIconEntry(value, codeValueResId[i]);
                }
            }
        }

        if(dialogTitleResId != -1){
            setting.setSettingDialogTitle(dialogTitleResId);
        }

        setting.setUpdateType(updateType);
        map.put(key, setting);
    }

    // Sets a media entry (display info, unselected and selected resources) for each allowed value.
    private static <T> void addSetting( Map<Key, Setting> map,
            Key key, T defaultValue, PersistType persistType, List<T> allowedValues,
            UpdateType updateType, int[] settingDisplayInfoIds, int[] unselectedResId, int[] selectCodeValueResId) {
        // Unlike the other builders, this one does not check the three arrays for null. With a
        // non-null list, each array must be non-null and at least as long as the list, or the loop
        // throws.
        Setting setting = new Setting(key.mName, defaultValue, persistType);
        if( allowedValues != null ) {
            setting.setAllowedValues(allowedValues);

            for(int i = 0; i < allowedValues.size(); i++){
                T value = allowedValues.get(i);
                // One SettingMedia per value holds entry i of all three arrays, so a value's
                // display, unselected and selected ids stay together in one object instead of
                // three separate maps.
                setting.addValueToSetMediaEntry(value,
                        new SettingMedia(settingDisplayInfoIds[i], unselectedResId[i], selectCodeValueResId[i]));
            }
        }

        // Set even when allowedValues is null, just as in the other builders that take an update
        // type.
        setting.setUpdateType(updateType);
        map.put(key, setting);
    }
}
