/*
 * A catalog that pairs each drawable resource id with the pixel width and height of its source
 * image. DrawableTexture reads mResId to load the drawable. It reads the two sizes to work out the
 * on-screen size, scaling them by the surface DPI relative to XXXHDPI. INVALID_RES lets a texture
 * start with no image.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import com.motorola.camera.R;

/**
 * Drawable resources used as 'sprites', together with their source sizes.
 */
public enum DrawableSprites {
    /**
     * The -1 id is the value DrawableTexture.updateTexture compares against to skip rasterizing.
     * The zero sizes give a zero scaled size if passed to setResource.
     */
    INVALID_RES(-1, 0, 0),

    PANO_TRACK_BG_H(R.drawable.pano_track_bg_h, 1440, 332),

    PANO_TRACK_BG_V(R.drawable.pano_track_bg_v, 188, 1460),

    DUAL_CAM_TUTORIAL_B_W(R.drawable.dual_cam_tutorial_b_w, 1440, 1120),

    DUAL_CAM_TUTORIAL_RESULTS_01(R.drawable.dual_cam_tutorial_results_01, 1440, 1120),

    DUAL_CAM_TUTORIAL_RESULTS_02(R.drawable.dual_cam_tutorial_results_02, 1440, 1120),

    DUAL_CAM_TUTORIAL_RESULTS_03(R.drawable.dual_cam_tutorial_results_03, 1440, 1120),

    DUAL_CAM_TUTORIAL_RESULTS_04(R.drawable.dual_cam_tutorial_results_04, 1440, 1120),

    IMG_TUTORIAL_PORTRAIT_INTRO(R.drawable.img_tutorial_portrait_intro, 1440, 1120),

    /* Action Cam */
    IMG_TUTORIAL_ACTION_CAM_01(R.drawable.img_tutorial_action_cam_01, 1440, 1440),

    IMG_TUTORIAL_ACTION_CAM_02A(R.drawable.img_tutorial_action_cam_02a, 1440, 1440),

    IMG_TUTORIAL_ACTION_CAM_02B(R.drawable.img_tutorial_action_cam_02b, 1440, 1440),

    IMG_TUTORIAL_ACTION_CAM_02C(R.drawable.img_tutorial_action_cam_02c, 1440, 1440),

    IMG_TUTORIAL_ACTION_CAM_02D(R.drawable.img_tutorial_action_cam_02d, 1440, 1440),

    /* Cutout */
    IMG_TUTORIAL_CUTOUT_01(R.drawable.img_tutorial_cutout_01, 1440, 1120),

    IMG_TUTORIAL_CUTOUT_02(R.drawable.img_tutorial_cutout_02, 1440, 1120),

    IMG_TUTORIAL_CUTOUT_03(R.drawable.img_tutorial_cutout_03, 1440, 1120),

    IMG_TUTORIAL_PORTRAIT_SELFIE(R.drawable.img_tutorial_portrait_selfie, 1440, 1120),

    /* Cinemagraph */
    IMG_TUTORIAL_CINEMAGRAPH_BG(R.drawable.img_tutorial_cinemagraph_bg, 1440, 1120),

    IMG_TUTORIAL_CINEMAGRAPH_SCREEN_01(R.drawable.img_tutorial_cinemagraph_screen_01, 1440, 1120),

    IMG_TUTORIAL_CINEMAGRAPH_SCREEN_02(R.drawable.img_tutorial_cinemagraph_screen_02, 1440, 1120),

    IMG_TUTORIAL_CINEMAGRAPH_SCREEN_03(R.drawable.img_tutorial_cinemagraph_screen_03, 1440, 1120),

    IMG_TUTORIAL_CINEMAGRAPH_SCREEN_04(R.drawable.img_tutorial_cinemagraph_screen_04, 1440, 1120),

    IC_MODE_SLIDER_MODES(R.drawable.ic_mode_slider_modes, 128, 128),

    IMG_SAMPLE_MODES_MENU(R.drawable.img_sample_modes_menu, 419, 1056),

    PHOTO_SIZE_PREVIEW(R.drawable.photo_size_preview, 865, 1152),

    HELP_TOUCH_ANYWHERE_PORT(R.drawable.help_touch_anywhere_port, 1440, 1120);

    /**
     * These fields are public and are read directly by DrawableTexture.setResource rather than
     * through accessors.
     */
    public int mResId;
    /**
     * The width and height are treated as XXXHDPI pixel sizes, because DrawableTexture divides
     * them by the XXXHDPI scale before multiplying by the surface scale.
     */
    public int mSourceWidth;
    public int mSourceHeight;

    /**
     * Enum constructors run once per constant, when the class is initialized, so each resource id
     * is fixed from then on.
     */
    private DrawableSprites(int resId, int sourceWidth, int sourceHeight) {
        mResId = resId;
        mSourceWidth = sourceWidth;
        mSourceHeight = sourceHeight;
    }
}
