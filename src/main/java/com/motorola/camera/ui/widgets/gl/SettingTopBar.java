/*
 * Draws and drives the top settings bar on the GL renderer: a row of setting buttons, a drop-down
 * list of values for the chosen button, a transparent background, a notch strip and, on CLI
 * displays, an exit button. stateChanged turns camera state-machine transitions into fades,
 * dimming, rebuilds of the button row (updateSettingsForMode) and opening or closing of the
 * drop-down. Touches pass through onUiEvent to the two list textures, whose click listeners
 * dispatch TOP_BAR_OPEN, TOP_BAR_UPDATE and TOP_BAR_CLOSE triggers; the resulting TOP_BAR_IDLE
 * transitions come back through stateChanged to highlight the button and show the list. Exposure,
 * MCF scene, face-detect and thermal listeners update flags such as mFlashRequired and swap icons
 * to match. The static mSupportedSettings list, the button map and mSelectedSettingIdx share one
 * ordering, so a list position, a key and a button always refer to the same setting.
 */
package com.motorola.camera.ui.widgets.gl;

import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_CHANGE_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_CLOSE_CAMERA_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_HIDE_UI_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_OPEN_CAMERA_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_SET_REPEATING_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_SHOW_UI_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_WAIT_LOADING_KEY;
import static com.motorola.camera.fsm.camera.states.ErrorState.ERROR_KEY;
import static com.motorola.camera.fsm.camera.states.PanoShotStates.PS_CAPTURE_KEY;
import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_DRAG_KEY;
import static com.motorola.camera.fsm.camera.states.SingleShotStates.SS_CAPTURE_KEY;
import static com.motorola.camera.fsm.camera.states.SingleShotStates.SS_CAPTURE_TIMER_KEY;
import static com.motorola.camera.fsm.camera.states.SingleShotStates.SS_MCF_CAPTURE_KEY;
import static com.motorola.camera.fsm.camera.states.TopBarStates.TOP_BAR_IDLE_KEY;
import static com.motorola.camera.fsm.camera.states.TopBarStates.TOP_BAR_UPDATE_KEY;
import static com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_REVIEW_RESULT_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_START_CAPTURE_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_STOP_CAPTURE_KEY;
import static com.motorola.camera.settings.SettingsManager.EXPOSURE_TIME;
import static com.motorola.camera.settings.SettingsManager.FACE_BEAUTY;
import static com.motorola.camera.settings.SettingsManager.FILE_FORMAT;
import static com.motorola.camera.settings.SettingsManager.FIRST_TIME_AI_SCENE_DETECTED;
import static com.motorola.camera.settings.SettingsManager.FLASH;
import static com.motorola.camera.settings.SettingsManager.HASSELBLAD_MENU;
import static com.motorola.camera.settings.SettingsManager.HDR;
import static com.motorola.camera.settings.SettingsManager.LANGUAGE_SELECT;
import static com.motorola.camera.settings.SettingsManager.MOTION_PHOTOS;
import static com.motorola.camera.settings.SettingsManager.ON_LAUNCH_ACTION;
import static com.motorola.camera.settings.SettingsManager.PHOTOS_APP_STABILIZATION;
import static com.motorola.camera.settings.SettingsManager.SETTINGS_LIST;
import static com.motorola.camera.settings.SettingsManager.TIMER;
import static com.motorola.camera.settings.SettingsManager.TOP_BAR_PRO;
import static com.motorola.camera.settings.SettingsManager.TORCH;
import static com.motorola.camera.settings.SettingsManager.VIDEO_3D_HDR;
import static com.motorola.camera.settings.SettingsManager.VIDEO_STABILIZATION;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants.UseCase;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SceneDetectionStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.launch.OnLaunchAction;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.settings.SettingsManager.Key;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.SettingTopBarButtonIconTexture;
import com.motorola.camera.ui.widgets.gl.textures.SettingTopBarButtonTextTexture;
import com.motorola.camera.ui.widgets.gl.textures.SettingTopBarButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.TopBarControlsIconTexture;
import com.motorola.camera.ui.widgets.gl.textures.TopBarControlsTextTexture;
import com.motorola.camera.ui.widgets.gl.textures.TopBarControlsTexture;
import com.motorola.camera.ui.widgets.gl.textures.TopBarGridLayoutTexture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Besides the GL component role, this class is the size-change listener for the drop-down list
 * (onListSizeChange), an exposure listener (onExposureStateChange), a feature-limiter listener
 * (onChange) and a face-detect listener (onFaceDetected). The exposure and face-detect
 * registrations are made on camera init and removed on app closing; the feature limiter is
 * registered on app-init exit.
 */
public class SettingTopBar extends iGlComponent implements ListTexture.ListSizeChanged, ExposureStateMachine.ExposureListener,
        FeatureLimiter.FeatureLimiterListener, FaceDetectStateMachine.FaceDetectionListener {

    // Overall Bar
    public static final int BG_HEIGHT               = 48;
    /**
     * Read once, when the class is initialised, from the application's resources, so CameraApp
     * must already exist by then. It is used only as the drop-down list background; the bar
     * background itself is set to transparent.
     */
    private static final int BACKGROUND_COLOR       = CameraApp.getInstance().getColor(R.color.topbar_list_background);
    public static final float TOP_BAR_MIN_MARGIN    = 24;  // in dp

    // General Button
    public static final float TOUCH_SLOP = 7;
    /**
     * Padding in dp kept between the CLI exit button and the corner of the view; it is multiplied
     * by density together with half the button's layout size.
     */
    private static final float EXIT_BUTTON_PADDING = 4;

    // Animation
    public static final long FADE_DURATION          = 200;
    public static final long TRANSLATE_DURATION     = 260;
    public static final int MARGIN_TOP_18V9_NONAV   = 32;
    public static final long MENU_ANIM_DURATION     = 150;
    private static final float MAX_ALPHA            = 1;
    /**
     * Vertical drift in dp after a consumed touch beyond which onUiEvent treats the gesture as a
     * drag and cancels the button touch; at density 3 this is 15 px.
     */
    private static final float TOUCH_THRESHOLD      = 5;
    /**
     * Slot id in mAnimationTracker for the whole-bar show/hide fade, kept apart from the drop-down
     * fade slot below so the two can run independently.
     */
    private static final int ANIM_FADE              = 1;
    /**
     * Slot id for the drop-down fade; ShowHideMenuRunnable cancels whatever runs in this slot
     * before starting a new fade, so a fade-in and fade-out never overlap.
     */
    private static final int MENU_ANIM_FADE         = 2;

    // Drop-down list item
    private static final float LIST_ITEM_HEIGHT = 48;
    /**
     * Base width in dp of each drop-down row; adjustWidths may widen every row by the same amount.
     * At density 2.625 the base is 378 px.
     */
    private static final float LIST_ITEM_WIDTH = 144;

    /**
     * Horizontal edge distance in dp, kept alongside the vertical one for layout.
     */
    private static final float DIST_EDGE_HORIZONTAL         = 32;   // from edge; in dp
    /**
     * Used as the background's half-height in its post scale, so the drawn background is 2 × 24 =
     * 48 dp tall, matching BG_HEIGHT; getBottomYPosition also subtracts it to find the bar's lower
     * edge.
     */
    private static final float DIST_EDGE_VERTICAL           = 24;   // from edge; in dp

    /**
     * Full height in dp of the notch strip drawn above the bar; loadTextures scales by half of it
     * (34 dp) because post scale takes half-extents.
     */
    private static final int BG_NOTCH_TEX               = 68;
    /**
     * Fixed button width in dp on CLI displays when more than two settings are shown.
     */
    private static final int CLI_SETTING_WIDTH          = 72; // button width on CLI
    /**
     * Wider CLI button width in dp, used when only one or two settings are shown, so few buttons
     * still fill the narrow bar.
     */
    private static final int CLI_SETTING_WIDTH_LARGER   = 108; // button width on CLI with few items

    /**
     * Marks that no button's drop-down is open or being opened; valid selections are 0 or greater.
     */
    private static final int SELECTED_NONE = -1;

    // Setting item definitions.
    private static final String TAG = "SettingTopBar";
    /**
     * Ordered candidate keys; the order here sets the left-to-right order of the buttons because
     * updateSettingsForMode walks it in sequence.
     */
    private static final List<Key> SETTINGS_MAP = new ArrayList<Key>();
    /**
     * Static, so its contents are shared by every instance and read by hasTopBar. Rebuilt on each
     * updateSettingsForMode; positions in it equal button positions in the row and in the adapter,
     * which the tap handler relies on to map a touched position back to a key.
     */
    private static List<Key> mSupportedSettings = new ArrayList<Key>();

    /**
     * Index into mSupportedSettings of the button whose menu is open or opening. Readers
     * bound-check it because the list can be rebuilt while it still holds an old index.
     */
    private int mSelectedSettingIdx = SELECTED_NONE;
    /**
     * Upper limit for the bar's alpha; the collision policy lowers it and it is reset to 1 when
     * the camera finishes loading. The show fade targets it and capture dimming never exceeds it.
     */
    private float mMaxAlpha = MAX_ALPHA;
    /**
     * When true, the next show fade targets mCacheAlpha instead of mMaxAlpha and then clears this
     * flag, so the override applies only once.
     */
    private boolean mUseCacheAlpha;
    /**
     * Bar alpha captured when a timer capture starts, so the bar can return to the same alpha when
     * the timer ends without being cancelled.
     */
    private float mCacheAlpha;

    /**
     * Whether the last down or up event was consumed by either list; ACTION_MOVE events are only
     * claimed while this holds.
     */
    private boolean mHandled;
    /**
     * Set by onRotate while textures are not loaded; onSurfaceChanged replays the rotation once
     * they are.
     */
    private boolean mDeferredRotate;    // surface was not restored; defer the rotate event
    /**
     * Set as soon as a bar fade is queued and cleared when it ends or is cancelled; while set the
     * collision policy only records the new maximum alpha instead of applying it, so it cannot
     * fight the running fade.
     */
    private boolean mAnimationRunning;

    private FrameTexture mBackgroundTex;
    private ResourceTexture mExitCameraCliTexture;
    private FrameTexture mBackgroundNotchTex;
    private TopBarGridLayoutTexture mTopBarTexture;
    private Map<Key, SettingTopBarButtonTexture> mTopBarSettingsList;
    private ListAdapter mTopBarSettingsAdapter;
    private ListTexture mDropDownListTexture;
    private List<TopBarControlsTexture> mDropDownList;
    private ListAdapter mDropDownListAdapter;
    private float mDensity;
    private ShowHideMenuRunnable mFadeInRunnable;
    private ShowHideMenuRunnable mFadeOutRunnable;

    /**
     * Set when motion photo value 1 forces HDR off; it stops updateHdrIcon from replacing the
     * forced icon. Cleared on mode setup or when motion photo leaves that value.
     */
    private volatile boolean mHdrDisable;
    /**
     * Flash counterpart of mHdrDisable; it blocks updateFlashIcon and updateFlashOffIcon, and
     * updateTorchIcon skips the flash button while it is set.
     */
    private volatile boolean mFlashDisable;
    /**
     * Last live detection results used to choose between the two icons shown when the setting's
     * value is 2; they are cleared on app closing and whenever the setting's value is no longer 2.
     */
    private boolean mFlashRequired;
    private boolean mHdrRequired;
    private boolean mFaceBeautyRequired;
    /**
     * False between entering MODE_CLOSE_CAMERA and entering MODE_OPEN_CAMERA, so detection
     * callbacks that arrive while the camera reopens do not change icons.
     */
    private boolean mUpdateIcons = true;
    /**
     * Atlas DPI seen at the last check; onPreDraw compares it every frame and marks the row dirty
     * when it changes so icons are redrawn at the new density.
     */
    private ResourceTexture.DPI mCachedDpi;
    /**
     * Screen position of the last down or up event; vertical drag distance for ACTION_MOVE is
     * measured from it.
     */
    private PointF mDownPosition;
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * True while video is recording; the stabilization button is drawn LIGHT and tapping it closes
     * the bar instead of opening its list.
     */
    private volatile boolean mStabilizationDisabled;

    /**
     * Same role as mStabilizationDisabled for the 3D HDR button, set and cleared around video
     * capture.
     */
    private volatile boolean m3DHdrDisabled;

    /**
     * Same role for the settings-list button; while set, taps on it and showDropDownList for it do
     * nothing.
     */
    private volatile boolean mSettingDisabled;
    /**
     * Set in video service mode when waiting for the start tone, so shouldShowSettingsList drops
     * the settings-list button on the next rebuild; cleared on camera init or when a video review
     * is rejected.
     */
    private boolean mHideSettingsList;
    /**
     * Scratch flag inside updateTorchIcon so the row is marked changed at most once; it is always
     * false again when that method returns.
     */
    private boolean mUpdateTorchIcon = false;
    /**
     * Mirrors the scene-detection flash-off lock: the flash button shows its value-0 icon, stays
     * LIGHT in setTopBarIconAlpha, and taps on it close the bar.
     */
    private volatile boolean mFlashOffLocked;

    static {
        // Fills the candidate order once at class load.
        SETTINGS_MAP.addAll(Arrays.asList(
                HDR,
                VIDEO_3D_HDR,
                FLASH,
                TORCH,
                FACE_BEAUTY,
                TIMER,
                VIDEO_STABILIZATION,
                MOTION_PHOTOS,
                HASSELBLAD_MENU,
                TOP_BAR_PRO,
                FILE_FORMAT,
                LANGUAGE_SELECT,
                PHOTOS_APP_STABILIZATION,
                SETTINGS_LIST));
    }

    /**
     * Textures are not created here; loadTextures builds them when the component is initialised,
     * and most methods return early until then.
     */
    public SettingTopBar(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    /*******************************
    /*          Public API         *
    /******************************/

    @Override
    public void onFaceDetected(Face[] faces) {
        // Acts only for the front camera when face beauty has more than one allowed value and its
        // value is 2; in every other case the flag is cleared so a stale true cannot pick the 64
        // icon later.
        if (!isTexInitialized()) return;

        Setting setting = SettingsManager.get(SettingsManager.FACE_BEAUTY);
        if (SettingsManager.isCurrentFrontCamera()
                && (setting.getAllowedSupportedValues(SettingsManager.getFrontCamera()).size() > 1)
                && (2 == (Integer) setting.getValue())) {

            // A null array and an empty array both count as no face; returning when the flag is
            // unchanged avoids marking the row changed on every detection frame.
            boolean faceDetected = (faces != null) && (faces.length > 0);
            if (mFaceBeautyRequired == faceDetected) {
                return;
            }
            mFaceBeautyRequired = faceDetected;
            if(mUpdateIcons) {
                updateFaceBeautyIcon();
            }

        } else {
            mFaceBeautyRequired = false;
        }
    }

    /*******************************
    /*           iTexture          *
    /******************************/

    @Override
    protected boolean loadTextures() {
        // Runs on the GL thread. It creates every fixed texture, sizes and positions them from the
        // view size and surface density, wires the two list textures to their adapters and
        // listeners, and registers the file-format listener that unloadTextures removes, so the
        // two must stay paired.
        mCachedDpi = mRenderer.getTextureAtlas().getAtlasDpi();
        if (mRenderer.isCliDisplay()) {
            mBackgroundTex = new FrameTexture(mRenderer, 0, false);
            // Only CLI displays get an exit button; its tap posts MOVE_CAMERA_TO_BACK through the
            // Notifier. On other displays the field stays null, which every later use checks.
            mExitCameraCliTexture = new ResourceTexture(mRenderer, 14) {
                @Override
                protected void onSingleTap(PointF screen, long delta, long deltaPress) {
                    Notifier.getInstance().postNotify(Notifier.TYPE.MOVE_CAMERA_TO_BACK, null);
                }
            };
        } else {
            mBackgroundTex = new FrameTexture(mRenderer, 0, false);
        }

        mBackgroundNotchTex = new FrameTexture(mRenderer, 0, false);
        mTopBarTexture = new TopBarGridLayoutTexture(mTextureManager, mRenderer, this);
        mTopBarSettingsList = new LinkedHashMap<>();
        mTopBarSettingsAdapter = new ListAdapter();

        mDropDownListTexture = new ListTexture(mTextureManager, mRenderer, this);

        mFadeInRunnable = new ShowHideMenuRunnable(true);
        mFadeOutRunnable = new ShowHideMenuRunnable(false);

        mDropDownList = new ArrayList<>();
        mDropDownListAdapter = new ListAdapter();

        setCollisionPolicy(mFadeCollisionPolicy);
        mDensity = mRenderer.getSurfaceDensity();

        mBackgroundTex.loadTexture();
        // Post scale takes half-extents: half the view width across and 24 dp up and down, giving
        // a full-width, 48 dp tall background centred at getPosition.
        mBackgroundTex.setPostScale(mViewSize.width / 2.0f, DIST_EDGE_VERTICAL * mDensity, 1);
        mBackgroundTex.setPostTranslation(getPosition());
        setBackgroundColor();
        mBackgroundTex.setVisibility(true);
        if (mRenderer.isCliDisplay()) {
            mExitCameraCliTexture.loadTexture();
            //increase the touch area of the exitPin button
            mExitCameraCliTexture.setTouchSlop(TOUCH_SLOP * mDensity);
            mExitCameraCliTexture.setClickable(true);
            mExitCameraCliTexture.setVisibility(true);
            float cancelTransX, cancelTransY;
            // Places the button's centre in the top-right corner: half the view minus half the
            // button's layout size plus 4 dp padding, all scaled by density. For a view 800 px
            // wide, a 24 dp button and density 2, x = 400 − (12 + 4) × 2 = 368.
            cancelTransX = mViewSize.width / 2.0f - (mExitCameraCliTexture.getLayoutSize().x / 2
                    + EXIT_BUTTON_PADDING) * mDensity;
            cancelTransY = mViewSize.height / 2.0f - (mExitCameraCliTexture.getLayoutSize().y / 2
                    + EXIT_BUTTON_PADDING) * mDensity;

            // In right-to-left layouts the x offset is mirrored, which moves the exit button to
            // the top-left corner.
            if (CameraApp.getInstance().isRtlLayout()) {
                cancelTransX = -cancelTransX;
            }
            Vector3F cancelTransVector = new Vector3F(cancelTransX,cancelTransY, 0.0f);

            mExitCameraCliTexture.setPostTranslation(cancelTransVector);
        }
        mBackgroundNotchTex.loadTexture();
        // Half-extent scale gives a full-width strip 68 dp tall; onSurfaceChanged positions it and
        // shows it only on notch screens.
        mBackgroundNotchTex.setPostScale(mViewSize.width / 2.0f, (BG_NOTCH_TEX / 2) * mDensity, 1);

        // The button grid takes the background's translation so both stay centred on the same
        // point; onSurfaceChanged repeats this pairing when the view changes.
        mTopBarTexture.setPostTranslation(mBackgroundTex.getPostTranslation());
        mTopBarTexture.setAdapter(mTopBarSettingsAdapter);
        mTopBarTexture.setOnItemClickListener(mTopBarListener);
        mTopBarTexture.loadTexture();

        mDropDownListTexture.setBackgroundColor(BACKGROUND_COLOR);
        mDropDownListTexture.setAdapter(mDropDownListAdapter);
        mDropDownListTexture.setOnItemClickListener(mDropDownListener);
        // Makes this component the drop-down's size listener, so onListSizeChange repositions the
        // list whenever its content changes size.
        mDropDownListTexture.setListSizeChangeListener(SettingTopBar.this);
        mDropDownListTexture.loadTexture();
        mTopBarTexture.setDisplayOrientation(mOrientation);

        SettingsManager.registerChangeListener(FILE_FORMAT, mFileFormatChangeListener);
        return true;
    }

    /**
     * Returns early when textures were never loaded, since every texture field would still be
     * null. Otherwise it removes the file-format listener registered in loadTextures, empties both
     * adapters, unloads every fixed and per-button texture, and clears the button map and
     * drop-down list.
     */
    @Override
    protected void unloadTextures() {

        if(!isTexInitialized()) {
            return;
        }

        SettingsManager.unregisterChangeListener(FILE_FORMAT, mFileFormatChangeListener);

        if(null != mExitCameraCliTexture){
            mExitCameraCliTexture.unloadTexture();
        }

        mTopBarSettingsAdapter.clear();
        mDropDownListAdapter.clear();
        mBackgroundTex.unloadTexture();
        mBackgroundNotchTex.unloadTexture();
        mTopBarTexture.unloadTexture();
        mDropDownListTexture.unloadTexture();
        for (Texture texture : mTopBarSettingsList.values()) {
            texture.unloadTexture();
        }
        for (Texture texture : mDropDownList) {
            texture.unloadTexture();
        }
        mTopBarSettingsList.clear();
        mDropDownList.clear();
    }

    /**
     * Every state key tested in stateChanged must appear here; a transition that is not listed
     * never reaches that branch.
     */
    @Override
    public @NonNull Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder().add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                     CameraModeSwitch.MODE_CLOSE_CAMERA_KEY,
                     CameraModeSwitch.MODE_HIDE_UI_KEY,
                     CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                     CameraModeSwitch.MODE_SET_REPEATING_KEY,
                     CameraModeSwitch.MODE_SETUP_KEY,
                     CameraModeSwitch.MODE_SHOW_UI_KEY,
                     CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                     CameraModeSwitch.MODE_CHANGE_KEY,
                     CINEMAGRAPH_CAPTURING_KEY,
                     ERROR_KEY,
                     GalleryStates.GALLERY_OPENING_KEY,
                     GalleryStates.GALLERY_OPEN_KEY,
                     MultiShotStates.MULTI_SHOT_KEY,
                     PS_CAPTURE_KEY,
                     PHOTO_ROLL_DRAG_KEY,
                     PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                     ProWheelStates.PRO_WHEEL_IDLE_KEY,
                     SceneDetectionStates.SCENE_KEY,
                     SettingsStates.SETTINGS_OPEN_KEY,
                     SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY,
                     SettingsStates.SETTINGS_CLOSED_KEY,
                     SingleShotStates.SINGLE_SHOT_KEY,
                     SS_CAPTURE_KEY,
                     SS_CAPTURE_TIMER_KEY,
                     SS_MCF_CAPTURE_KEY,
                     SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                     SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                     TOP_BAR_IDLE_KEY,
                     TOP_BAR_UPDATE_KEY,
                     VIDEO_REVIEW_RESULT_KEY,
                     VideoStates.VIDEO_UPDATE_KEY,
                     VideoStates.VIDEO_WAIT_FOR_TONE_KEY,
                     VideoStates.VIDEO_START_CAPTURE_KEY,
                     VideoStates.VIDEO_STOP_CAPTURE_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> stateChange) {
        super.stateChanged(stateChange);

        // Idle, the settings tutorial and the pro-wheel idle state all show the bar, but only when
        // the last rebuild produced at least one button.
        if(StateHelper.isEnteringIdle(stateChange)
                || stateChange.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)
                || stateChange.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY)) {
            if(!mSupportedSettings.isEmpty()) {
                animateShow();
            }
            // The open-settings launch action is consumed once: it is reset to NONE before acting.
            // The selection and open event are posted to mHandler so they run after this
            // synchronized handler returns.
            OnLaunchAction launchAction = (OnLaunchAction) SettingsManager.get(ON_LAUNCH_ACTION).getValue();
            if(StateHelper.isEnteringIdle(stateChange)
                    && (launchAction == OnLaunchAction.OPEN_SETTINGS)) {
                SettingsManager.set(ON_LAUNCH_ACTION, OnLaunchAction.NONE);
                if (mSupportedSettings.contains(SETTINGS_LIST)) {
                    mHandler.post(() -> {
                        mSelectedSettingIdx = mSupportedSettings.indexOf(SETTINGS_LIST);
                        dispatchTopBarOpenEvent(SETTINGS_LIST.mName);
                    });
                }
            }
        } else if(stateChange.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            // During a single shot, clicks are disabled and the bar is dimmed to at most 0.4;
            // clicks come back when a later show fade ends or the mode UI closes.
            setClickable(false);
            applyAlpha(true);
        } else if(stateChange.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            applyAlpha(false);
        } else if(stateChange.isEntering(SS_CAPTURE_KEY)
                || stateChange.isEntering(SS_MCF_CAPTURE_KEY)) {
            // Normal captures keep the bar on screen; it is hidden only when settings ask to hide
            // all UI.
            if(SettingsHelper.shouldHideAllUi()) {
                animateHide();
            }
        } else if(stateChange.isEntering(SS_CAPTURE_TIMER_KEY)) {
            // Remember the current alpha before fading out, so the show when the timer ends can
            // return to exactly this value.
            mCacheAlpha = mTopBarTexture.getAlpha();
            animateHide();
        } else if(stateChange.isExiting(SS_CAPTURE_TIMER_KEY)) {
            // TIMER_CANCEL absent or false makes mUseCacheAlpha true, so the show restores the
            // cached alpha; a cancelled timer shows at mMaxAlpha instead.
            mUseCacheAlpha = !stateChange.getContext().getBundle(FsmContext.BundleType.SESSION)
                    .getBoolean("TIMER_CANCEL", false);
            animateShow();
        } else if (stateChange.isEntering(MODE_CHANGE_KEY)
                && CameraModeSwitch.isUseCaseAny(stateChange.getContext(),
                    UseCase.MODE_SWITCH, UseCase.MONO_SWITCH, UseCase.CAMERA_SWITCH)) {
            // Mode, mono and camera switches fade the bar out; the rebuild and fade-in follow when
            // the new camera finishes loading.
            animateHide();
        } else if (stateChange.isExiting(MODE_WAIT_LOADING_KEY)) {
            // Only the camera-init path rebuilds and shows the row here; on every exit from
            // loading, the motion-photo icon is refreshed and the alpha limit goes back to 1.
            if(CameraModeSwitch.isUseCase(stateChange.getContext(), UseCase.CAMERA_INIT)) {
                mHideSettingsList = false;
                updateSettingsForMode();
                applyAlpha(false);
                animateShow();
            }
            updateMotionPhotoState();
            resetMaxAlpha(MAX_ALPHA);
        } else if(stateChange.isExiting(SettingsStates.SETTINGS_CLOSED_KEY)) {
            // A null key matches no button, so every button is deselected and returned to ENABLED,
            // apart from the forced LIGHT states setTopBarIconAlpha reapplies.
            setTopBarIconAlpha(null, SettingTopBarButtonTexture.ButtonState.ENABLED);
        } else if(!stateChange.isEntering(ERROR_KEY)
                && !stateChange.isEntering(StateHelper.getFirstUseKeys())
                && !stateChange.isEntering(CINEMAGRAPH_CAPTURING_KEY)
                && !stateChange.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                && !stateChange.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                && !stateChange.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                && !stateChange.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                && !stateChange.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                && !stateChange.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                && !stateChange.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                && !stateChange.isEntering(PS_CAPTURE_KEY)) {
            if(stateChange.isExiting(GalleryStates.GALLERY_OPEN_KEY)) {
                animateShow();
            } else if (stateChange.isExiting(ProWheelStates.PRO_WHEEL_IDLE_KEY)) {
                if (SettingsHelper.isLongExposureSupported()) {
                    updateFlashOffIcon();
                }
            } else if(stateChange.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
                if(stateChange.getContext().getBundle(FsmContext.BundleType.SETTINGS)
                        .getBoolean("BACK_KEY")) {
                    animateHide();
                }
            } else if (stateChange.isEntering(TOP_BAR_IDLE_KEY) || stateChange.isReentering(TOP_BAR_IDLE_KEY)) {
                Bundle bundle = stateChange.getContext().getBundle(FsmContext.BundleType.TOP_BAR);
                if (bundle.getBoolean("TOP_BAR_ANIMATION_FINISHED")) {
                    showDropDownList();
                    bundle.putBoolean("TOP_BAR_ANIMATION_FINISHED", false);
                } else {
                    startMenuAnimation();
                }
            } else if (stateChange.isExiting(TOP_BAR_IDLE_KEY)) {
                hideDropDownList();
                setTopBarIconAlpha(null, SettingTopBarButtonTexture.ButtonState.ENABLED);
            } else if(stateChange.isExiting(MODE_SET_REPEATING_KEY)
                    && !CameraModeSwitch.isUseCase(stateChange.getContext(), UseCase.CAMERA_INIT)) {
                if(CameraModeSwitch.isUseCaseAny(stateChange.getContext(),
                            UseCase.SETTINGS_CHANGE, UseCase.SETTINGS_CHANGE_REOPEN)) {
                    updateSettingsForMode();
                } else {
                    animateHide();
                    updateSettingsForMode();
                    animateShow();
                }
            } else if(stateChange.isEntering(MODE_WAIT_LOADING_KEY)
                    && CameraModeSwitch.isUseCase(stateChange.getContext(), UseCase.CAMERA_INIT)) {
                // Sub-state-machine listeners are added on camera init and removed on app closing,
                // each add paired with the removal below.
                stateChange.getContext().getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE)
                        .addStateListener(this);

                stateChange.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MCF)
                        .addStateListener(mMcfStateAdapter);

                stateChange.getContext().getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO)
                        .addStateListener(mEnvInfoListenerListener);

                stateChange.getContext().getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT)
                        .addStateListener(this);

            } else if(StateHelper.isEnteringAppClosing(stateChange)) {
                stateChange.getContext().getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE)
                        .removeStateListener(this);

                stateChange.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MCF)
                        .removeStateListener(mMcfStateAdapter);

                stateChange.getContext().getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO)
                        .removeStateListener(mEnvInfoListenerListener);

                stateChange.getContext().getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT)
                        .removeStateListener(this);

                // Clears detection results and the cached-alpha override so the next session
                // starts with the non-required icons and a normal show.
                mFaceBeautyRequired = false;
                mFlashRequired = false;
                mHdrRequired = false;
                mUseCacheAlpha = false;
                FeatureLimiter.unregisterListener(this);
            } else if(stateChange.isEntering(MODE_SHOW_UI_KEY)
                        || stateChange.isEntering(MODE_CAMERA_SELECT_UI_KEY)) {
                // Mode and camera selection UI covers the bar: it fades out without clicks; on
                // exit, clickability follows the collision policy again.
                setClickable(false);
                animateHide();
            } else if(stateChange.isExiting(MODE_SHOW_UI_KEY)
                        || stateChange.isExiting(MODE_CAMERA_SELECT_UI_KEY)) {
                setClickable(mCollisionPolicy.isClickEnabled());
            } else if(stateChange.isEntering(VideoStates.VIDEO_WAIT_FOR_TONE_KEY)) {
                // In video service mode the settings-list button is removed for recording by
                // rebuilding the row with mHideSettingsList set.
                if(SettingsHelper.isVideoServiceMode()) {
                    mHideSettingsList = true;
                    updateSettingsForMode();
                }
            } else if(stateChange.isEntering(VIDEO_REVIEW_RESULT_KEY)) {
                Bundle videoBundle = stateChange.getContext().getBundle(FsmContext.BundleType.VIDEO);
                // REVIEW_ACCEPT defaults to true, so the list is restored only when the review
                // explicitly rejects the clip.
                if(!videoBundle.getBoolean("REVIEW_ACCEPT", true)) {
                    mHideSettingsList = false;
                    updateSettingsForMode();
                }
            } else if(stateChange.isEntering(CameraModeSwitch.MODE_SETUP_KEY)) {
                // A new mode setup starts with every button enabled and no auto face-beauty
                // result; video capture and motion photos set the flags again if needed.
                mHdrDisable = false;
                mFlashDisable = false;
                mStabilizationDisabled = false;
                m3DHdrDisabled = false;
                mSettingDisabled = false;
                mFaceBeautyRequired = false;
            } else if(SettingsHelper.isCurrentVideoMode()
                    && (stateChange.isExiting(VideoStates.VIDEO_UPDATE_KEY)
                    || stateChange.isExiting(TopBarStates.TOP_BAR_UPDATE_KEY))) {
                // Every button refreshes its icon from its setting's current value, and the row is
                // marked dirty so it redraws.
                for(Entry<Key, SettingTopBarButtonTexture> entry : mTopBarSettingsList.entrySet()) {
                    SettingTopBarButtonTexture button = entry.getValue();
                    button.updateIcon();
                    mTopBarTexture.setDirty();

                }
            } else if (stateChange.isExiting(MODE_HIDE_UI_KEY)) {
                // Leaving the hidden-UI state refreshes torch and flash icons in case their values
                // changed meanwhile.
                updateTorchIcon();
            } else if (stateChange.isEntering(MODE_CLOSE_CAMERA_KEY)) {
                // Icon updates are suspended while the camera closes and resumed when it opens
                // again; see mUpdateIcons.
                mUpdateIcons = false;
            } else if (stateChange.isEntering(MODE_OPEN_CAMERA_KEY)) {
                mUpdateIcons = true;
            } else if (stateChange.isEntering(VIDEO_START_CAPTURE_KEY)) {
                // Recording start turns stabilization, 3D HDR (when supported) and the settings
                // button LIGHT and blocks them; recording stop reverses all three.
                updatePhotosStabilizationIcon(false);
                if (SettingsHelper.is3DHdrSupported()) {
                    update3DHdrIcon(false);
                }
                updateSettingIcon(false);
            } else if (stateChange.isEntering(VIDEO_STOP_CAPTURE_KEY)) {
                updatePhotosStabilizationIcon(true);
                if (SettingsHelper.is3DHdrSupported()) {
                    update3DHdrIcon(true);
                }
                updateSettingIcon(true);
            } else if(stateChange.isExiting(SceneDetectionStates.SCENE_KEY)) {
                // When scene detection ends, the flash-off lock follows the scene's current lock
                // state.
                setFlashOffLocked(SettingsHelper.isCurrentSceneFlashOffLocked());
            } else if(StateHelper.isExitingAppInit(stateChange)) {
                // The feature-limiter listener is registered after app init and removed on app
                // closing.
                FeatureLimiter.registerListener(this);
            }
        } else {
            // Entering any excluded state hides the bar.
            animateHide();
        }
    }

    @Override
    public void onChange() {
        if(!isTexInitialized()) {
            return;
        }
        setBackgroundColor();
    }

    // Dims the top bar while a capture is in progress.
    private void applyAlpha(boolean shouldReduce) {
        if(!isTexInitialized()) return;

        // Dimming never raises alpha above the current limit: with mMaxAlpha 1 the bar goes to
        // 0.4, with mMaxAlpha 0.3 it stays at 0.3; undimming returns to mMaxAlpha.
        float alpha = shouldReduce ? Math.min(0.4f, mMaxAlpha) : mMaxAlpha;
        mTopBarTexture.setAlpha(alpha);
        if(mExitCameraCliTexture != null) {
            mExitCameraCliTexture.setAlpha(alpha);
        }
    }

    /**
    * Sets the top bar's max alpha.
    */
    private void resetMaxAlpha(float alpha) {
        mMaxAlpha = alpha;
    }

    private void setBackgroundColor() {
        mBackgroundTex.setColor(Color.TRANSPARENT);
    }

    /**
     * The settings-list button is left out while mHideSettingsList is set, on CLI displays, and
     * when accessibility is enabled.
     */
    private boolean shouldShowSettingsList() {
        return !mHideSettingsList && !SettingsHelper.isCurrentDisplayCli()
                && !CameraApp.getInstance().isAccessibilityEnabled();
    }

    /**
     * Rebuilds the button row for the current camera and mode. Old button textures are unloaded on
     * the GL thread from a snapshot, while the adapter, map and supported list are cleared here. A
     * key is kept when its setting has more than one allowed value for this camera; the
     * settings-list key follows shouldShowSettingsList instead. New textures are loaded on the GL
     * thread and only then added to the adapter.
     */
    private synchronized void updateSettingsForMode() {
        if(mViewSize == null || !isTexInitialized()) {
            return;
        }

        if(Util.DEBUG) Log.d(TAG, "updateSettingsForMode");

        Set<Texture> tex = new HashSet<>(mTopBarSettingsList.values());
        mRenderer.runOnGlThread(() -> unloadTextures(tex, null));
        mTopBarSettingsAdapter.clear();
        mTopBarSettingsList.clear();
        mSupportedSettings.clear();

        String cameraId = SettingsManager.getCurrentCameraId();
        int mode = SettingsHelper.getCurrentMode();
        for(Key k : SETTINGS_MAP) {
            if (k == SETTINGS_LIST) {
                if (shouldShowSettingsList()) {
                    mSupportedSettings.add(k);
                }
                continue;
            }
            if (k != SETTINGS_LIST && SettingsManager.get(k).getAllowedSupportedValues(cameraId).size() > 1) {
                // The pro button appears only in middle-page or macro modes and never on CLI
                // displays; when shown in a pro-family mode its setting is forced to 1.
                if (k == TOP_BAR_PRO) {
                    if (!(SettingsHelper.isMiddlePageMode(mode) || SettingsHelper.isMacroMode(mode))
                            || SettingsHelper.isDualCameraMode(3)
                            || mRenderer.isCliDisplay()) {
                        continue;
                    } else if(SettingsHelper.isProFamilyMode()) {
                        SettingsManager.set(TOP_BAR_PRO, 1);
                    }
                }
                mSupportedSettings.add(k);
            }
        }

        // With nothing supported the row stays empty: hasTopBar returns false and onPreDraw skips
        // drawing unless the exit button is visible.
        if(mSupportedSettings.size() == 0) return;

        // HDR is dropped for front cameras even when the setting offers several values.
        if(SettingsHelper.isFrontCamera(cameraId)
                && mSupportedSettings.contains(HDR)) {
            mSupportedSettings.remove(HDR);
        }

        final PreviewSize viewPort;
        if (mRenderer.isCliDisplay()) {
            // CLI uses fixed widths: two buttons get 108 dp each, three or more get 72 dp.
            // Otherwise the view width is split evenly with integer division, for example 1080 px
            // over 7 buttons gives 154 px each and leaves 2 px unused.
            int defaultSize = mSupportedSettings.size() > 2 ? CLI_SETTING_WIDTH : CLI_SETTING_WIDTH_LARGER;
            viewPort = new PreviewSize((int) (defaultSize * mDensity), (int) (BG_HEIGHT * mDensity));
        } else {
            // Use all available viewport width
            viewPort = new PreviewSize(mViewSize.width / mSupportedSettings.size(), (int) (BG_HEIGHT * mDensity));
        }

        boolean motionPhotoOn = (Integer) SettingsManager.get(MOTION_PHOTOS).getValue() == 1;
        int i = 0;
        for (final Key key : mSupportedSettings) {
            SettingTopBarButtonTexture textureItem;
            if (key.equals(SettingsManager.LANGUAGE_SELECT)) {
                // The language setting is shown as text; every other key gets an icon button.
                textureItem = new SettingTopBarButtonTextTexture(mRenderer, key, mTopBarTexture);
            } else {
                textureItem = new SettingTopBarButtonIconTexture(mRenderer, key, mTopBarTexture);
            }

            textureItem.setViewSize(viewPort);
            textureItem.updateIcon();
            textureItem.setDisplayOrientation(mOrientation);
            // Buttons are centred at i × width + width / 2; with 180 px buttons the centres are
            // 90, 270, 450 and so on. onListSizeChange reads these centres to place the drop-down.
            textureItem.setCenterPoint((i * viewPort.width) + (viewPort.width / 2.0f), 0);
            i++;

            // For value 2, the icon comes from the live detection flags rather than from
            // updateIcon; flash and HDR only do this when motion photo is not 1, face beauty
            // always does.
            if (key.equals(FLASH)
                    && (2 == (Integer) SettingsManager.get(FLASH).getValue())
                    && !motionPhotoOn) {
                textureItem.setIcon(mFlashRequired ? 99 : 98);
            }
            if (key.equals(HDR)
                    && (2 == (Integer) SettingsManager.get(HDR).getValue())
                    && !motionPhotoOn) {
                textureItem.setIcon(mHdrRequired ? 114 : 113);

            }
            if (key.equals(FACE_BEAUTY)
                    && (2 == (Integer) SettingsManager.get(FACE_BEAUTY).getValue())) {
                textureItem.setIcon(mFaceBeautyRequired ? 64 : 63);
            }

            mTopBarSettingsList.put(key, textureItem);
        }

        // With motion photo at 1, this takes the value-1 branch of updateHdrFlashIcon, which
        // forces the HDR and flash icons and sets both disable flags.
        if(motionPhotoOn) {
            updateHdrFlashIcon(1, false);
        }

        mTopBarTexture.setColumns(mTopBarSettingsList.size());
        mTopBarTexture.setElementFixedSize(viewPort.width,viewPort.height);

        // A LinkedHashSet keeps row order, so adapter positions stay equal to mSupportedSettings
        // indices; the adapter is only filled inside the GL-thread callback after every texture is
        // loaded.
        final Set<Texture> newTextures = new LinkedHashSet<>(mTopBarSettingsList.values());
        mRenderer.runOnGlThreadMonitor(
                () ->
                        loadTextures(newTextures, () -> mTopBarSettingsAdapter.addAll(newTextures)),
                TAG);
        // Publishes the button layout for accessibility; it returns at once when accessibility is
        // off.
        updateTopbarLayout();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDraw(float[] projectionMatrix, float[] displayRotationMatrix, float[] matrixScratch) {
        // Draw order: exit button, background, notch, button row, then the drop-down last.
        if(null != mExitCameraCliTexture) {
            mExitCameraCliTexture.draw(projectionMatrix,matrixScratch);
        }
        mBackgroundTex.draw(projectionMatrix, matrixScratch);
        mBackgroundNotchTex.draw(projectionMatrix,matrixScratch);
        mTopBarTexture.draw(projectionMatrix, matrixScratch);
        mDropDownListTexture.draw(projectionMatrix, matrixScratch);
    }

    @Override
    public void onDrawFbo(float[] projectionMatrix, float[] displayRotationMatrix, float[] matrixScratch) {
        mTopBarTexture.drawFbo(projectionMatrix, matrixScratch);
        mDropDownListTexture.drawFbo(projectionMatrix, matrixScratch);
    }

    @Override
    public boolean onPreDraw(float[] projectionMatrix, float[] displayRotationMatrix, float[] matrixScratch) {
        // The atlas can change density at runtime; the row is marked dirty so its icons are
        // redrawn from the new atlas.
        if(mCachedDpi != mRenderer.getTextureAtlas().getAtlasDpi()) {
            mCachedDpi = mRenderer.getTextureAtlas().getAtlasDpi();
            mTopBarTexture.setDirty();
        }

        if(null != mExitCameraCliTexture) {
            mExitCameraCliTexture.onPreDraw(projectionMatrix, displayRotationMatrix);
        }
        mTopBarTexture.onPreDraw(projectionMatrix, displayRotationMatrix);
        mAnimationTracker.animationUpdate(projectionMatrix);
        // Returning false skips the draw when there are no buttons and no visible exit button.
        return  !mTopBarSettingsAdapter.isEmpty() || (mExitCameraCliTexture != null && mExitCameraCliTexture.isVisible()); // don't bother drawing if we have no items
    }

    @Override
    public void onSurfaceChanged(PreviewSize viewSize, PreviewSize newPreviewSize) {
        if (!isTexInitialized()) {
            return;
        }

        // Replays the rotation that onRotate deferred because textures were not loaded yet.
        if (mDeferredRotate) {
            mDeferredRotate = false;
            onRotate(mOrientation); // call second onRotate call, delayed from the first one.
        }
        mBackgroundTex.setPostTranslation(getPosition());
        mTopBarTexture.setPostTranslation(mBackgroundTex.getPostTranslation());

        Vector3F notchPosition = getPosition();
        // The notch sits above the bar: its centre is the bar's centre plus 24 dp (the bar's
        // half-height) plus 34 dp (its own half-height); it is shown only on notch screens.
        notchPosition.y += (DIST_EDGE_VERTICAL + BG_NOTCH_TEX / 2) * mDensity;
        mBackgroundNotchTex.setPostTranslation(notchPosition);
        mBackgroundNotchTex.setVisibility(mRenderer.isNotchScreen());
    }

    @Override
    public PointF getLayoutSize() {
        // Zero before initialisation; afterwards the full view width by 48 dp scaled to pixels.
        float width = 0;
        float height = 0;
        if(isTexInitialized()) {
            width = mViewSize.width;
            height = BG_HEIGHT * mDensity;
        }
        return new PointF(width, height);
    }

    /**
     * Rebuilds the drop-down for one key from its allowed values for the current camera. The
     * previous rows are unloaded on the GL thread from a snapshot, new rows are created here, and
     * the GL-thread callback fills the adapter, equalises widths, publishes accessibility layout
     * and fades the list in from alpha 0.
     */
    private void createDropDownList(final Key k) {
        Setting setting = SettingsManager.get(k);
        mDropDownListAdapter.clear();
        Set<Texture> drawList = new HashSet<Texture>(mDropDownList);
        mRenderer.runOnGlThread(() -> unloadTextures(drawList, null));
        mDropDownList.clear();

        final int length;
        final List allowedSettingsValues = setting.getAllowedSupportedValues(SettingsManager.getCurrentCameraId());
        length = allowedSettingsValues.size();

        final PreviewSize viewPort = new PreviewSize((int) (LIST_ITEM_WIDTH * mDensity), (int) (LIST_ITEM_HEIGHT * mDensity));
        Set<Texture> textures = new HashSet<Texture>();
        for (int i = 0; i < length; i++) {
            TopBarControlsTexture textureItem;
            // Compares the setting's key string with the language key's name: language values
            // become text rows, all others icon rows.
            if (setting.getKey().equals(SettingsManager.LANGUAGE_SELECT.mName)) {
                textureItem = new TopBarControlsTextTexture(mRenderer);
            } else {
                textureItem = new TopBarControlsIconTexture(mRenderer);
            }
            textureItem.setData(k, allowedSettingsValues.get(i));
            textureItem.setViewSize(viewPort);
            textures.add(textureItem);
            mDropDownList.add(textureItem);
        }

        mRenderer.runOnGlThread(
                () ->
                        loadTextures(
                                textures,
                                () -> {
                                    for (int i = 0; i < length; i++) {
                                        mDropDownListAdapter.add(mDropDownList.get(i));
                                    }
                                    adjustWidths();
                                    updateTopbarDetailLayout();
                                    // Alpha is zeroed first so the fade-in always starts from
                                    // invisible.
                                    mDropDownListTexture.setAlpha(0f);
                                    mFadeInRunnable.run();
                                }));
    }

    /**
     * Finds the largest excess width among the rows and widens every row by it, so all rows share
     * one width. With base rows of 288 px and a largest excess of 40, every row becomes 328 px;
     * with no excess nothing changes. The list is told its content changed so it re-lays out.
     */
    private void adjustWidths() {
        float excessWidth = 0f;
        for (Texture item : mDropDownListAdapter) {
            excessWidth = Math.max(excessWidth, ((TopBarControlsTexture)item).getExcessWidth());
        }
        if (excessWidth > 0) {
            float width = mDropDownListAdapter.get(0).getLayoutSize().x;
            for (Texture item : mDropDownListAdapter) {
                ((TopBarControlsTexture)item).setViewSize(new PreviewSize((int)(width + excessWidth), (int) (LIST_ITEM_HEIGHT * mDensity)));
            }
            mDropDownListTexture.onChanged();
        }
    }

    private void updateTopbarLayout() {
        if (!CameraApp.getInstance().isAccessibilityEnabled()) {
            return;
        }
        // Collects each button's left edge and description in row order; width and height come
        // from the last button, since every button shares one view port size. Sent as
        // TOPBAR_LAYOUT.
        int [] LayoutX = new int[mTopBarSettingsList.size()];
        int LayoutWidth = 0;
        int LayoutHeight = 0;
        String[] LayoutText = new String[mTopBarSettingsList.size()];
        int i = 0;
        for (SettingTopBarButtonTexture textureButton : mTopBarSettingsList.values()) {
            Rect rect = textureButton.getAbsoluteRect();
            LayoutX[i++] = rect.left;
            LayoutWidth = rect.width();
            LayoutHeight = rect.height();
            LayoutText[i-1] = textureButton.getContentDescription();
        }

        Bundle bundle = new Bundle();
        bundle.putIntArray("LAYOUT_X", LayoutX);
        bundle.putInt("LAYOUT_WIDTH", LayoutWidth);
        bundle.putInt("LAYOUT_HEIGHT", LayoutHeight);
        bundle.putStringArray("LAYOUT_TEXT", LayoutText);

        Notifier.getInstance().notify(Notifier.TYPE.TOPBAR_LAYOUT, bundle);
    }

    private void updateTopbarDetailLayout() {
        if (!CameraApp.getInstance().isAccessibilityEnabled()) {
            return;
        }
        int LayoutX = 0;
        int LayoutWidth = 0;
        int LayoutHeight = 0;
        String[] LayoutText = new String[mDropDownListAdapter.size()];

        for(int i = 0; i < mDropDownListAdapter.size(); i++) {
            TopBarControlsTexture textureItem = (TopBarControlsTexture)mDropDownListAdapter.get(i);
            // Left edge of the drop-down in screen pixels: screen centre plus list translation
            // minus half its on-screen width, for example 540 − 200 − 150 = 190. Every row shares
            // it, so the loop keeps the same value.
            float leftX = mViewSize.width/2.0f + mDropDownListTexture.getPostTranslation().x
                    - mDropDownListTexture.getOnScreenSize().x/2;
            LayoutX = (int) leftX;
            LayoutWidth = (int)textureItem.getLayoutSize().x;
            LayoutHeight = (int)textureItem.getRect().height();
            LayoutText[i] = textureItem.getText();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("LAYOUT_X", LayoutX);
        bundle.putInt("LAYOUT_WIDTH", LayoutWidth);
        bundle.putInt("LAYOUT_HEIGHT", LayoutHeight);
        bundle.putInt("DIRECTION", mOrientation);
        bundle.putStringArray("LAYOUT_TEXT", LayoutText);

        Notifier.getInstance().notify(Notifier.TYPE.TOPBAR_DROPDOWN_LAYOUT, bundle);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        boolean handled = false;
        // Touches are only processed while the button row is visible. Down and up events go to the
        // exit button first, then the drop-down, and the row only when the drop-down did not
        // consume them.
        if(mTopBarTexture.isVisible()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_UP) {

                //should handle events with exittPin button first
                if(mExitCameraCliTexture != null && mExitCameraCliTexture.onUiEvent(event)) {
                    return true;
                }

                mDownPosition = new PointF(event.getX(), event.getY());
                mHandled = mDropDownListTexture.onUiEvent(event) || mTopBarTexture.onUiEvent(event);
                if (!mHandled) {
                    // A touch outside both lists closes the bar, and is consumed, when a drop-down
                    // is visible or the effects menu key is selected.
                    if (mDropDownListTexture.isVisible() ||
                            (mSelectedSettingIdx != SELECTED_NONE && mSelectedSettingIdx < mSupportedSettings.size() &&
                                    mSupportedSettings.get(mSelectedSettingIdx) == HASSELBLAD_MENU)) {
                        mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_CLOSE));
                        handled = true;
                    }
                } else {
                    handled = true;
                }
            } else if (mHandled && event.getAction() == MotionEvent.ACTION_MOVE) {
                handled = true;
                // Once a consumed touch drifts vertically past the threshold, every button and the
                // grid cancel their touch and the event is released; at density 3 the limit is 15
                // px.
                float diffY = Math.abs(event.getY() - mDownPosition.y);
                if (diffY > TOUCH_THRESHOLD * mRenderer.getSurfaceDensity()) {
                    mHandled = false;
                    for (SettingTopBarButtonTexture entry : mTopBarSettingsList.values()) {
                        entry.cancelTouch();
                    }
                    mTopBarTexture.cancelTouch();
                    handled = false;
                }
            }
        }
        return handled;
    }

    @Override
    public Vector3F getPosition() {
        // Returns the origin until both the background and a view size exist.
        if ((mBackgroundTex != null) && (mViewSize != null)) {  // protect in the case we don't have a view size yet
            return getPosition(mViewSize, mDensity);
        }
        return new Vector3F();
    }

    public static Vector3F getPosition(PreviewSize viewSize, float density) {
        // The bar centre is half the view height minus the layout's top-bar offset in dp scaled by
        // density; for height 2340, offset 40 and density 3, y = 1170 − 120 = 1050.
        return new Vector3F(0, ((viewSize.height / 2.0f) - (LayoutManager.getTopBarY() * density)), 0);
    }

    /*******************************
     *       GLRenderable          *
     ******************************/

    @Override
    public void onRotate(int orientation) {
        // Without loaded textures the rotation is only recorded; otherwise the row takes the new
        // orientation and the drop-down is repositioned through onListSizeChange.
        super.onRotate(orientation);
        if(!isTexInitialized()) {
            mDeferredRotate = true;
            return;
        }
        mTopBarTexture.setDisplayOrientation(mOrientation);
        if(isTexInitialized()) {
            onListSizeChange();
        }
    }

    /*******************************
     *           Util              *
     ******************************/

    private synchronized void animateShow() {
        // The fade itself runs later on the GL thread, but mAnimationRunning is set now so
        // collision-policy alpha changes stop applying right away.
        mRenderer.runOnGlThread(mShowRunnable);
        mAnimationRunning = true;
    }

    private synchronized void animateHide() {
        // Hide counterpart of animateShow, with the same early setting of mAnimationRunning.
        mRenderer.runOnGlThread(mHideRunnable);
        mAnimationRunning = true;
    }

    /**
     * Fades background, notch, exit button and row from their current alpha to the target over 200
     * ms. Starting from the current alpha lets a show that interrupts a hide continue from the
     * partial value. Rendering is continuous during the fade and dirty-only afterwards, and clicks
     * are enabled at the end only if the collision policy allows them.
     */
    private Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isTexInitialized()) return;
            float targetAlpha = mUseCacheAlpha ? mCacheAlpha : mMaxAlpha;
            if(mUseCacheAlpha) {
                mUseCacheAlpha = false;
            }
            GeneralAnimation ga = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void onAnimationStart(Animation iAnimation) {
                    setVisibility(true);
                    mTopBarTexture.setDisplayOrientation(mOrientation);
                    mTopBarTexture.requestRenderContinuously(mTopBarTexture);
                    mRenderer.requestRenderContinuously(SettingTopBar.this);
                }

                @Override
                public void onAnimationEnd(Animation iAnimation) {
                    synchronized (SettingTopBar.this) {
                        mTopBarTexture.requestRenderWhenDirty(mTopBarTexture);
                        mRenderer.requestRenderWhenDirty(SettingTopBar.this);
                        setClickable(mCollisionPolicy.isClickEnabled());
                        mAnimationRunning = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animation iAnimation) {
                    synchronized (SettingTopBar.this) {
                        mAnimationRunning = false;
                    }
                }

                @Override
                public void applyValue(Animation iAnimation, float value){
                    synchronized (SettingTopBar.this) {
                        mBackgroundTex.setAlpha(value);

                        if(mExitCameraCliTexture != null) {
                            mExitCameraCliTexture.setAlpha(value);
                        }
                        mBackgroundNotchTex.setAlpha(value);
                        mTopBarTexture.setAlpha(value);
                    }
                }
            }, FADE_DURATION, mTopBarTexture.getAlpha(), targetAlpha, Animation.RepeatMode.RESTART, 0);
            synchronized (SettingTopBar.this) {
                // The animation is started and registered in the bar's fade slot of
                // mAnimationTracker, which onPreDraw advances each frame.
                ga.startAnimation(mTopBarTexture, mOrientation);
                mAnimationTracker.addAnimation(ga, ANIM_FADE);
            }
        }
    };

    /**
     * Fades the same textures to 0 over 200 ms; clicks are disabled at the start and visibility is
     * turned off at the end, which also hides the drop-down.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isTexInitialized()) {
                return;
            }
            GeneralAnimation ga = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void onAnimationStart(Animation iAnimation) {
                    setClickable(false);
                    mTopBarTexture.requestRenderContinuously(mTopBarTexture);
                    mRenderer.requestRenderContinuously(SettingTopBar.this);
                }

                @Override
                public void onAnimationEnd(Animation iAnimation) {
                    synchronized (SettingTopBar.this) {
                        setVisibility(false);
                        mTopBarTexture.requestRenderWhenDirty(mTopBarTexture);
                        mRenderer.requestRenderWhenDirty(SettingTopBar.this);
                        mAnimationRunning = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animation iAnimation) {
                    synchronized (SettingTopBar.this) {
                        mAnimationRunning = false;
                    }
                }

                @Override
                public void applyValue(Animation iAnimation, float value){
                    synchronized (SettingTopBar.this) {
                        mBackgroundTex.setAlpha(value);

                        if(mExitCameraCliTexture != null) {
                            mExitCameraCliTexture.setAlpha(value);
                        }
                        mBackgroundNotchTex.setAlpha(value);
                        mTopBarTexture.setAlpha(value);
                    }
                }
            }, FADE_DURATION, mTopBarTexture.getAlpha(), 0, Animation.RepeatMode.RESTART, 0);
            synchronized (SettingTopBar.this) {
                ga.startAnimation(mTopBarTexture, mOrientation);
                mAnimationTracker.addAnimation(ga, ANIM_FADE);
            }
        }
    };

    /**
     * Called on the GL thread; when textures are no longer initialised it returns without loading
     * and without running the callback, so an adapter is never filled after unload.
     */
    private void loadTextures(Collection<Texture> textures, LoadingCallback callback) {
        if(!isTexInitialized()) {
            return;
        }

        for(Texture t : textures) {
            t.loadTexture();
        }
        if(callback != null) {
            callback.onDone();
        }
    }

    /**
     * Unloads without an initialisation check, then runs the callback when one is given.
     */
    private static void unloadTextures(Collection<Texture> textures, LoadingCallback callback) {
        for(Texture t : textures) {
            t.unloadTexture();
        }
        if(callback != null) {
            callback.onDone();
        }
    }

    /**
     * Run after a batch of textures has been loaded or unloaded.
     */
    private interface LoadingCallback {
        void onDone();
    }

    /**
     * The button for key becomes ENABLED; every other button is deselected and given state. When
     * state is ENABLED, buttons blocked by recording flags are forced back to LIGHT; the flash
     * button is forced LIGHT whenever flash-off is locked, whatever state is. A null key gives
     * every button the state.
     */
    private void setTopBarIconAlpha(Key key, SettingTopBarButtonTexture.ButtonState state) {
        for (Map.Entry<Key, SettingTopBarButtonTexture> entry : mTopBarSettingsList.entrySet()) {
            SettingTopBarButtonTexture textureButton = entry.getValue();
            if(entry.getKey() == key) {
                textureButton.setButtonState(SettingTopBarButtonTexture.ButtonState.ENABLED);
            } else {
                textureButton.setSelected(false);
                textureButton.setButtonState(state);
            }
        }
        SettingTopBarButtonTexture stabilizationTex = mTopBarSettingsList.get(PHOTOS_APP_STABILIZATION);
        if ((null != stabilizationTex) && (state == SettingTopBarButtonTexture.ButtonState.ENABLED)
                && mStabilizationDisabled) {
            stabilizationTex.setButtonState(SettingTopBarButtonTexture.ButtonState.LIGHT);
        }
        SettingTopBarButtonTexture hdr3dTex = mTopBarSettingsList.get(VIDEO_3D_HDR);
        if ((null != hdr3dTex) && (state == SettingTopBarButtonTexture.ButtonState.ENABLED)
                && m3DHdrDisabled) {
            hdr3dTex.setButtonState(SettingTopBarButtonTexture.ButtonState.LIGHT);
        }
        SettingTopBarButtonTexture settingsTex = mTopBarSettingsList.get(SETTINGS_LIST);
        if ((null != settingsTex) && (state == SettingTopBarButtonTexture.ButtonState.ENABLED)
                && mSettingDisabled) {
            settingsTex.setButtonState(SettingTopBarButtonTexture.ButtonState.LIGHT);
        }
        SettingTopBarButtonTexture flashTex = mTopBarSettingsList.get(FLASH);
        if (null != flashTex && mFlashOffLocked) {
            flashTex.setButtonState(SettingTopBarButtonTexture.ButtonState.LIGHT);
        }
        mTopBarTexture.setDirty();
    }

    /**
     * Hiding also hides the drop-down, but showing leaves it hidden; the list only appears through
     * its own fade. The notch is not changed here.
     */
    private void setVisibility(boolean visible) {
        if(!isTexInitialized()) return;
        if(mExitCameraCliTexture != null) {
            mExitCameraCliTexture.setVisibility(visible);
        }
        mBackgroundTex.setVisibility(visible);
        mTopBarTexture.setVisibility(visible);
        if(!visible) {
            mDropDownListTexture.setVisibility(visible);
        }
    }

    /**
     * Judged from the background alone, and false before textures are loaded.
     */
    public boolean isVisible() {
        return isTexInitialized() && mBackgroundTex.isVisible();
    }

    /**
     * The fade collision policy uses the background texture; when it changes alpha, the new value
     * becomes the alpha limit, but it is applied to the textures only when no bar fade is running.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {
        @Override
        protected Texture getTexture() {
            return mBackgroundTex;
        }

        @Override
        protected void applyAlpha(float alpha) {
            mMaxAlpha = alpha;
            if(mAnimationRunning) {
                return;
            }

            mBackgroundTex.setAlpha(alpha);
            if(mExitCameraCliTexture != null) {
                mExitCameraCliTexture.setAlpha(alpha);
            }
            mBackgroundNotchTex.setAlpha(alpha);
            mTopBarTexture.setAlpha(alpha);
        }

        @Override
        protected void setClickEnable(boolean clickEnable) {
            setClickable(clickEnable);
        }
    };

    /**
     * Positions the drop-down under the selected button and aligns its icons with that button. It
     * returns when there is no valid selection, no button for it, or no rows yet.
     */
    @Override
    public synchronized void onListSizeChange() {
        if(mSupportedSettings.isEmpty()
                || mSelectedSettingIdx <= SELECTED_NONE
                || mSelectedSettingIdx >= mSupportedSettings.size()
                || mDropDownList.isEmpty()
                || mDropDownListAdapter.isEmpty())
            return;

        mDropDownListTexture.setPreRotation(mOrientation, 0, 0, 1);
        mDropDownListTexture.setDisplayOrientation(mOrientation);
        PointF dropDownSize = mDropDownListTexture.getLayoutSize();

        float x;
        Key key = mSupportedSettings.get(mSelectedSettingIdx);
        SettingTopBarButtonTexture textureButton = mTopBarSettingsList.get(key);
        if(textureButton == null) {
            return;
        }
        // x is the button centre relative to the bar's centre; leftX and rightX are the bar's
        // edges in the same coordinates.
        x = -mTopBarTexture.getLayoutSize().x/2 + textureButton.getCenterPoint().x;
        float leftX = -mTopBarTexture.getLayoutSize().x/2;
        float rightX = mTopBarTexture.getLayoutSize().x/2;
        float y;
        if (mOrientation == 0 || mOrientation == 180) {
            // In portrait the list sits under the background and margin, and its left edge starts
            // 24 dp left of the button centre. When the button is right of centre and the list
            // would pass the right edge, the list is mirrored so its right edge sits 24 dp right
            // of the button centre. With x = 450, a 72 px offset and a 432 px list: 450 − 72 + 216
            // = 594, edge 810 > 540, so 72 + 450 − 216 = 306.
            y = mViewSize.height / 2.0f - mBackgroundTex.getScaledHeight() - dropDownSize.y / 2 - LayoutManager.getTopBarMarginHeight() * mDensity;
            float leftOffset = TOP_BAR_MIN_MARGIN * mDensity;
            Vector3F transVector = new Vector3F(x - leftOffset + dropDownSize.x / 2, y, 0);
            if(x > 0 && (transVector.x + dropDownSize.x / 2) > rightX) {
                transVector.x = leftOffset + x - dropDownSize.x / 2;
            }
            mDropDownListTexture.setPostTranslation(transVector);
            float iconX;
            // The icon offset is measured from the list's left edge at 0° and from its right edge
            // at 180°, so the icons line up under the button.
            if (mOrientation == 0) {
                iconX = x - (transVector.x - dropDownSize.x / 2);
            } else {
                iconX = transVector.x + dropDownSize.x / 2 - x;
            }
            for (TopBarControlsTexture item : mDropDownList) {
                item.setIconPosition(iconX);
            }

        } else {
            // In landscape the list is rotated, so its on-screen width is dropDownSize.y and its
            // height dropDownSize.x. It is shifted by one row height when it would pass the left
            // edge and by a different offset when it would pass the right edge; icons are placed
            // 32 dp from one end depending on the orientation.
            y = mViewSize.height / 2.0f - mBackgroundTex.getScaledHeight() - dropDownSize.x / 2 - LayoutManager.getTopBarMarginHeight() * mDensity;
            PointF itemSize = mDropDownList.get(0).getLayoutSize();
            Vector3F transVector = new Vector3F(x + itemSize.y / 2 - dropDownSize.y / 2, y, 0);
            if ((transVector.x - dropDownSize.y / 2) < leftX) {
                transVector.x = x - itemSize.y / 2 + dropDownSize.y / 2;
            }
            if ((transVector.x + dropDownSize.y / 2) > rightX) {
                transVector = new Vector3F(x + 3 * itemSize.y / 2 - dropDownSize.y / 2, y, 0);
            }
            mDropDownListTexture.setPostTranslation(transVector);
            float iconX = mOrientation == 270 ? 32 * mDensity : itemSize.x - 32 * mDensity;
            for (TopBarControlsTexture item : mDropDownList) {
                item.setIconPosition(iconX);
            }
        }
        mDropDownListTexture.setDirty();
        updateTopbarDetailLayout();
    }

    /**
     * Locking dims the flash button to 0.4 and shows its value-0 icon; unlocking restores full
     * alpha and recomputes the HDR and flash icons for the current motion-photo value.
     */
    private void setFlashOffLocked(boolean flashOffLocked) {
        SettingTopBarButtonTexture flashTex = mTopBarSettingsList.get(FLASH);

        mFlashOffLocked = flashOffLocked;
        if (mFlashOffLocked) {
            if (null != flashTex) {
                flashTex.setAlpha(0.4f);
                flashTex.setIcon(SettingsManager.get(FLASH).getIcon(0));
                mTopBarTexture.onChanged();
            }
        } else {
            if (null != flashTex) {
                flashTex.setAlpha(1.0f);
                updateHdrFlashIcon((int) SettingsManager.get(MOTION_PHOTOS).getValue(), false);
            }
        }
    }

    /**
     * Skipped while flash is disabled by motion photo or locked off, so this cannot overwrite
     * those forced icons.
     */
    private synchronized void updateFlashIcon() {
        if(!isTexInitialized() || mFlashDisable || mFlashOffLocked) return;
        SettingTopBarButtonTexture flashTex = mTopBarSettingsList.get(FLASH);
        if(null != flashTex){
            flashTex.setIcon(isFlashRequired() ? 99 : 98);
        }
        mTopBarTexture.onChanged();
    }

    /**
     * Shows the value-0 icon only when the flash value is 0; stateChanged calls it after the pro
     * wheel when long exposure is supported.
     */
    private synchronized void updateFlashOffIcon() {
        if(!isTexInitialized() || mFlashDisable) return;
        SettingTopBarButtonTexture flashTex = mTopBarSettingsList.get(FLASH);
        Setting setting = SettingsManager.get(FLASH);
        if(null != flashTex && setting.getValue().equals(0)){
            flashTex.setIcon(setting.getIcon(0));
            mTopBarTexture.onChanged();
        }
    }

    /**
     * Detection alone is not enough: a scene flash-off lock overrides it.
     */
    private boolean isFlashRequired() {
        return mFlashRequired && !SettingsHelper.isCurrentSceneFlashOffLocked();
    }

    /**
     * HDR counterpart of updateFlashIcon, blocked only by mHdrDisable.
     */
    private synchronized void updateHdrIcon() {
        if (!isTexInitialized() || mHdrDisable) return;
        SettingTopBarButtonTexture hdrTex = mTopBarSettingsList.get(HDR);
        if (null != hdrTex) {
            hdrTex.setIcon(mHdrRequired ? 114 : 113);
        }
        mTopBarTexture.onChanged();
    }

    /**
     * Face beauty has no disable flag, so this always refreshes when textures exist.
     */
    private synchronized void updateFaceBeautyIcon() {
        if(!isTexInitialized()) return;
        SettingTopBarButtonTexture beautyTex = mTopBarSettingsList.get(FACE_BEAUTY);
        if(null != beautyTex){
            beautyTex.setIcon(mFaceBeautyRequired ? 64 : 63);
        }
        mTopBarTexture.onChanged();
    }

    @Override
    public void onExposureStateChange(Integer from, Integer to) {

        // Flash need is taken from exposure states only in non-video modes without MCF and when
        // flash is 2; in MCF modes mMcfStateAdapter supplies it instead.
        if(SettingsHelper.isCurrentVideoMode() || SettingsHelper.isMcfSupportedByCurrentMode()
                || (2 != (int) SettingsManager.get(FLASH).getValue())) {
            return;
        }

        // Any change to a state other than 1 counts, as does a return from 4 to 1; the flag
        // becomes true only for 4. From 1 to 4 gives true, from 4 to 1 gives false, from 1 to 1
        // changes nothing.
        boolean visibleToHidden = to != null && to != 1;
        boolean hiddenToVisible = 4 == from && 1 == to;

        if(visibleToHidden || hiddenToVisible) {
            mFlashRequired = to == 4;
            updateFlashIcon();
            updateMotionPhotoState();
        }
    }

    /**
     * Lock, mode, flash-state and exposure-value changes do not affect the bar.
     */
    @Override
    public void onExposureLockChange(boolean lock) {

    }

    @Override
    public void onExposureModeChange(int from, int to) {

    }

    @Override
    public void onExposureFlashStateChange(Integer from, Integer to) {

    }

    @Override
    public void onExposureChange(ExposureStateMachine.ExposureInfo exposureInfo) {

    }

    /**
     * In MCF modes the detected scene mode drives flash and HDR need independently, each only
     * while its setting is 2 and otherwise cleared. The motion-photo icon is refreshed only when
     * neither is disabled.
     */
    private McfStateMachine.McfStateAdapter mMcfStateAdapter = new McfStateMachine.McfStateAdapter() {
        @Override
        public void onSceneMode(@NonNull Mcf.SceneMode sceneMode) {
            if(!SettingsHelper.isMcfSupportedByCurrentMode()) {
                return;
            }
            if (2 == (Integer) SettingsManager.get(FLASH).getValue()) {
                mFlashRequired = sceneMode == Mcf.SceneMode.FLASH;
                if(mUpdateIcons) {
                    updateFlashIcon();
                }
            } else {
                mFlashRequired = false;
            }
            if (2 == (Integer) SettingsManager.get(HDR).getValue()) {
                mHdrRequired = sceneMode == Mcf.SceneMode.HDR;
                if(mUpdateIcons) {
                    updateHdrIcon();
                }
            } else {
                mHdrRequired = false;
            }

            if(!mHdrDisable && !mFlashDisable) {
                updateMotionPhotoState();
            }
        }
    };

    public Vector3F getSettingItemPosition(Key key) {
        // Returns null when the key has no button in the current row; otherwise the button
        // translation shifted by the background's y.
        SettingTopBarButtonTexture settingButton = mTopBarSettingsList.get(key);
        if (null == settingButton) {
            return null;
        }
        Vector3F buttonVector = settingButton.getPostTranslation();
        buttonVector.add(0.0f, mBackgroundTex.getPostTranslation().y, 0.0f);
        return buttonVector;
    }

    public synchronized void updateMotionPhotoState() {
        // Reads the current HDR and flash values and refreshes the motion-photo icon only while
        // icon updates are allowed.
        if(!SettingsHelper.isMotionPhotosSupported()) {
            return;
        }

        int hdrRequired =  (int) SettingsManager.get(HDR).getValue();
        int flashRequired = (int) SettingsManager.get(FLASH).getValue();
        if(mUpdateIcons) {
            updateMotionIcon(hdrRequired, flashRequired);
        }
    }

    /**
     * Returns when there is no motion-photo button. An HDR value of 1 or a flash value of 1 or 3
     * shows the motion-photo state as 0; then state 1 gives icon 328, 2 gives 324, and anything
     * else 326. Motion photo 2 with flash 3 therefore shows 326.
     */
    private void updateMotionIcon(int hdrRequired, int flashRequired) {
        if(mTopBarSettingsList == null) {
            return;
        }
        SettingTopBarButtonTexture motionTex = mTopBarSettingsList.get(MOTION_PHOTOS);
        if(motionTex == null) {
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, String.format("updateMotionIcon hdrValue:%s flashValue%s", hdrRequired, flashRequired));
        }
        int motionState = SettingsManager.get(SettingsManager.MOTION_PHOTOS).getValue();
        if (hdrRequired == 1 || flashRequired == 1 || flashRequired == 3) {
            motionState = 0;
        }
        motionTex.setIcon(motionState == 1 ? 328 : motionState == 2 ? 324 : 326);

        mTopBarTexture.onChanged();
    }

    private void updateHdrFlashIcon(int motionPhotoValue, boolean strikeThrough) {
        // Convenience form that treats the previous motion-photo value as 1.
        updateHdrFlashIcon(1, motionPhotoValue, strikeThrough);
    }

    /**
     * Sets HDR and flash values and icons from the motion-photo value, returning early unless both
     * settings offer more than one value. Value 1 forces HDR icon 116 and the flash value-0 icon,
     * and sets both disable flags. Values 2 and other values restore HDR and flash from persisted
     * or current values and clear the flags. strikeThrough is true when the user changed motion
     * photo itself.
     */
    private synchronized void updateHdrFlashIcon(int motionPhotoPreviousValue, int motionPhotoValue, boolean strikeThrough) {
        if(!isTexInitialized()) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, String.format("updateHdrFlashIcon motionPhotsPreviousValue%s,motionPhotosValue:%s, triggerByMotionPhoto:%s"
                    , motionPhotoPreviousValue, motionPhotoValue, strikeThrough));
        }
        String cameraId = SettingsManager.getCurrentCameraId();
        Setting hdrSetting = SettingsManager.get(HDR);
        Setting flashSetting = SettingsManager.get(FLASH);

        if (hdrSetting.getAllowedSupportedValues(cameraId).size() <= 1  //if HDR not supported, return.
                || flashSetting.getAllowedSupportedValues(cameraId).size() <= 1) { //if Flash not supported, return.
            return;
        }

        SettingTopBarButtonTexture hdrTex = mTopBarSettingsList.get(HDR);
        SettingTopBarButtonTexture flashTex = mTopBarSettingsList.get(FLASH);
        if(motionPhotoValue == 1) {
            if(hdrTex != null) {
                hdrTex.setIcon(116);
            }
            mHdrDisable = true;
            if (flashTex != null) {
                flashTex.setIcon(flashSetting.getIcon(0));
            }
            mFlashDisable = true;
        } else if (motionPhotoValue == 2) {
            int tmpHdr = (int) hdrSetting.getPersistBehavior().getPersistedValue();
            int hdrValue = (int) hdrSetting.getValue();
            // Persisted 1 becomes 2 when the user changed motion photo, the previous value was not
            // 1 and the current value is not 0; otherwise the current value is used unless it is
            // nonzero during a strike-through. For example, persisted 1, current 2, previous 0 and
            // strike-through gives 2.
            if (tmpHdr == 1 && strikeThrough && motionPhotoPreviousValue != 1 && hdrValue != 0) {
                tmpHdr = 2;
            } else if (!strikeThrough || hdrValue == 0) {
                tmpHdr = hdrValue;
            }

            SettingsManager.updateHdrValue(tmpHdr, false);
            if(hdrTex != null) {
                int icon;

                // HDR icon mapping: 2 chooses 114 or 113 from mHdrRequired, 1 gives 118, anything
                // else 116.
                if(tmpHdr == 2) {
                    icon = mHdrRequired ? 114 : 113;
                } else if (tmpHdr == 1) {
                    icon = 118;
                } else {
                    icon = 116;
                }

                hdrTex.setIcon(icon);
            }
            mHdrDisable = false;

            int tmpFlash = (int) flashSetting.getPersistBehavior().getPersistedValue();
            int flashValue = (int) flashSetting.getValue();
            // Flash follows the same promotion rule unless flash-off is locked, in which case it
            // is forced to 0 with its value-0 icon.
            if (!mFlashOffLocked) {
                if (tmpFlash == 1 && strikeThrough && motionPhotoPreviousValue != 1 && flashValue != 0) {
                    tmpFlash = 2;
                } else if (!strikeThrough || flashValue == 0) {
                    tmpFlash = flashValue;
                }
                SettingsManager.updateFlashValue(tmpFlash, false);

                if (flashTex != null) {
                    int icon;
                    // Flash icon mapping: 2 chooses 99 or 98 from isFlashRequired, 1 gives 103, 0
                    // the setting's value-0 icon, anything else 107.
                    if (tmpFlash == 2) {
                        icon = isFlashRequired() ? 99 : 98;
                    } else if(tmpFlash == 1) {
                        icon = 103;
                    } else if (tmpFlash == 0){
                        icon = flashSetting.getIcon(0);
                    } else {
                        icon = 107;
                    }
                    flashTex.setIcon(icon);
                }
                mFlashDisable = false;
            } else {
                SettingsManager.updateFlashValue(0, false);
                if (flashTex != null) {
                    flashTex.setIcon(flashSetting.getIcon(0));
                }
                mFlashDisable = false;
            }
        } else {
            int tmpHdr;
            // When a user change leaves motion photo value 1, the persisted HDR value is restored;
            // otherwise the current value is kept.
            if (motionPhotoPreviousValue == 1 && strikeThrough) {
                tmpHdr = (int)hdrSetting.getPersistBehavior().getPersistedValue();
            } else {
                tmpHdr = (int)hdrSetting.getValue();
            }

            SettingsManager.updateHdrValue(tmpHdr, false);
            if(hdrTex != null) {
                int icon;
                if(tmpHdr == 2) {
                    icon = mHdrRequired ? 114 : 113;
                } else if (tmpHdr == 1) {
                    icon = 118;
                } else {
                    icon = 116;
                }
                hdrTex.setIcon(icon);
            }
            mHdrDisable = false;
            if(!mFlashOffLocked) {
                int tmpFlash;
                // Same rule for flash, again overridden by the flash-off lock.
                if (motionPhotoPreviousValue == 1 && strikeThrough) {
                    tmpFlash = (int)flashSetting.getPersistBehavior().getPersistedValue();
                } else {
                    tmpFlash = (int)flashSetting.getValue();
                }
                SettingsManager.updateFlashValue(tmpFlash, false);
                if (flashTex != null) {
                    int icon;
                    if (tmpFlash == 2) {
                        icon = isFlashRequired() ? 99 : 98;
                    } else if(tmpFlash == 1) {
                        icon = 103;
                    } else if (tmpFlash == 0){
                        icon = flashSetting.getIcon(0);
                    } else {
                        icon = 107;
                    }
                    flashTex.setIcon(icon);
                }
                mFlashDisable = false;
            } else {
                SettingsManager.updateFlashValue(0, false);
                if (flashTex != null) {
                    flashTex.setIcon(flashSetting.getIcon(0));
                }
                mFlashDisable = false;
            }
        }
        mTopBarTexture.onChanged();
    }

    /**
     * Disabling makes the button LIGHT and sets the flag that setTopBarIconAlpha and the tap
     * handler consult; it does nothing when there is no stabilization button.
     */
    private synchronized void updatePhotosStabilizationIcon(boolean isEnable) {
        SettingTopBarButtonTexture stabilizationTex = mTopBarSettingsList.get(PHOTOS_APP_STABILIZATION);
        if (null == stabilizationTex) {
            return;
        }
        if (isEnable) {
            stabilizationTex.setButtonState(SettingTopBarButtonTexture.ButtonState.ENABLED);
        } else {
            stabilizationTex.setButtonState(SettingTopBarButtonTexture.ButtonState.LIGHT);
        }
        mStabilizationDisabled = !isEnable;
        mTopBarTexture.onChanged();
    }

    /**
     * Same pattern for the 3D HDR button and m3DHdrDisabled.
     */
    private synchronized void update3DHdrIcon(boolean isEnable) {
        SettingTopBarButtonTexture hdr3DTex = mTopBarSettingsList.get(VIDEO_3D_HDR);
        if (null == hdr3DTex) {
            return;
        }
        if (isEnable) {
            hdr3DTex.setButtonState(SettingTopBarButtonTexture.ButtonState.ENABLED);
        } else {
            hdr3DTex.setButtonState(SettingTopBarButtonTexture.ButtonState.LIGHT);
        }
        m3DHdrDisabled = !isEnable;
        mTopBarTexture.onChanged();
    }

    /**
     * Same pattern for the settings-list button; tc true enables it.
     */
    private synchronized void updateSettingIcon(boolean tc) {
        SettingTopBarButtonTexture settingTex = mTopBarSettingsList.get(SETTINGS_LIST);
        if (null == settingTex) {
            return;
        }
        if (tc) {
            settingTex.setButtonState(SettingTopBarButtonTexture.ButtonState.ENABLED);
        } else {
            settingTex.setButtonState(SettingTopBarButtonTexture.ButtonState.LIGHT);
        }
        mSettingDisabled = !tc;
        mTopBarTexture.onChanged();
    }

    /**
     * Click, long click and drag are switched together on the row, plus the exit button when
     * present.
     */
    private void setClickable(boolean b) {
        mTopBarTexture.setClickable(b);
        mTopBarTexture.setLongClickable(b);
        mTopBarTexture.setDraggable(b);
        if(mExitCameraCliTexture != null) {
            mExitCameraCliTexture.setClickable(b);
        }
    }

    /*******************************
     *           Listener          *
     ******************************/

    private ListTexture.OnItemClickListener mTopBarListener = new ListTexture.OnItemClickListener() {
        // A touch on the row's empty space closes the bar.
        @Override
        public void onEmptySpaceTouched(ListTexture listTexture) {
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_CLOSE));
        }

        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture item, int position) {

        }

        @Override
        public void onItemClick(ListTexture listTexture, Texture item, int position) {

        }

        // The touched position maps directly to mSupportedSettings because the adapter was filled
        // in the same order.
        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture item, int position) {
            EffectsComponent effectsComponent = getEffectsComponent();
            boolean isEffectsVisible = effectsComponent != null && effectsComponent.isEffectsVisible();
            Key key = mSupportedSettings.get(position);
            // The settings list opens immediately without a drop-down; a shown dot is cleared and
            // recorded through FIRST_TIME_AI_SCENE_DETECTED, and SETTINGS_LIST_OPENED is
            // dispatched.
            if (key == SETTINGS_LIST) {
                if (mSettingDisabled) {
                    return;
                }
                mSelectedSettingIdx = position;
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_OPEN, null));

                // clear show dot if setting's item is selected.
                SettingTopBarButtonTexture button = mTopBarSettingsList.get(SETTINGS_LIST);
                if (button != null && button.isShowDot()) {
                    SettingsManager.set(FIRST_TIME_AI_SCENE_DETECTED, true);
                }
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_LIST_OPENED));
                setDotVisibility(false);
            } else {
                // Tapping the button whose list or effects menu is already open, or a button
                // blocked by recording or the flash-off lock, closes the bar. Any other tap hides
                // the current list and posts the new selection with its open event.
                boolean sameSelectedItem
                        = mSelectedSettingIdx == position && (mDropDownListTexture.isVisible() || isEffectsVisible);
                boolean disableClickStabilization = mStabilizationDisabled && key == PHOTOS_APP_STABILIZATION;
                boolean disable3DHdr = m3DHdrDisabled && key == VIDEO_3D_HDR;
                boolean disableFlash = mFlashOffLocked && key == FLASH;
                if (sameSelectedItem || disableClickStabilization || disable3DHdr || disableFlash) {
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_CLOSE));
                } else {
                    hideDropDownList();
                    mHandler.post(() -> {
                        mSelectedSettingIdx = position;
                        dispatchTopBarOpenEvent(key.mName);
                    });
                }
            }
        }
    };

    /**
     * Handles taps in the drop-down: a touch down marks only the touched row selected; a touch up
     * applies its value and updates the bar.
     */
    private ListTexture.OnItemClickListener mDropDownListener = new ListTexture.OnItemClickListener() {
        @Override
        public void onEmptySpaceTouched(ListTexture listTexture) {
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_CLOSE));
        }

        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture item, int position) {
            for(TopBarControlsTexture control : mDropDownList) {
                control.setSelected(false);
            }
            ((TopBarControlsTexture) item).setSelected(true);
            mDropDownListTexture.setDirty();
        }

        @Override
        public void onItemClick(ListTexture listTexture, Texture item, int position) {

        }

        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture item, int position) {
            // Read before applyValue changes anything, so the motion-photo transition can be
            // compared afterwards.
            int motionPreviousState = SettingsManager.get(SettingsManager.MOTION_PHOTOS).getValue();

            Trigger trigger;
            if(((TopBarControlsTexture)item).applyValue()) {
                // A value applied with no selected button dispatches no trigger.
                if (SettingTopBar.this.mSelectedSettingIdx == SELECTED_NONE) {
                    return;
                }
                Bundle bundle = new Bundle();
                String settingName = mSupportedSettings.get(SettingTopBar.this.mSelectedSettingIdx).mName;
                bundle.putString("SETTING", settingName);

                int motionState = SettingsManager.get(SettingsManager.MOTION_PHOTOS).getValue();
                boolean triggerByMotionPhoto = (motionState == 1);
                // After a value change every button refreshes its icon, then flash (outside MCF
                // modes) and face beauty at value 2 take the detection-based icon instead.
                Iterator it = mTopBarSettingsList.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<Key, SettingTopBarButtonTexture> entry = (Entry<Key, SettingTopBarButtonTexture>) it.next();
                    SettingTopBarButtonTexture button = entry.getValue();
                    button.updateIcon();
                    if(!SettingsHelper.isMcfSupportedByCurrentMode()
                            && (entry.getKey().equals(SettingsManager.FLASH))
                            &&  (2 == SettingsManager.get(SettingsManager.FLASH).getValue())) {
                        int icon = isFlashRequired() ? 99 : 98;
                        button.setIcon(icon);
                    }
                    if((entry.getKey().equals(SettingsManager.FACE_BEAUTY)
                            &&  (2 == SettingsManager.get(SettingsManager.FACE_BEAUTY).getValue()))) {
                        int icon =  mFaceBeautyRequired ? 64 : 63;
                        button.setIcon(icon);
                    }
                }

                // When the motion-photo setting changed to 1, HDR and flash are forced to 0 first;
                // then icons are recomputed with strikeThrough true. Other settings refresh the
                // motion icon and recompute with strikeThrough false.
                if(settingName.equals(MOTION_PHOTOS.mName)) {
                    if (triggerByMotionPhoto) {
                        SettingsManager.updateHdrValue(0, true);
                        SettingsManager.updateFlashValue(0, true);
                    }
                    updateHdrFlashIcon(motionPreviousState, motionState, true);
                } else {
                    updateMotionPhotoState();
                    updateHdrFlashIcon(motionPreviousState, motionState, false);
                    // In pro-family modes with long exposure, setting flash to 1 or 2 resets the
                    // exposure time to 0.
                    if(settingName.equals(FLASH.mName) && SettingsHelper.isProFamilyMode()
                            && SettingsHelper.isLongExposureSupported()) {
                        int flashValue = (int) SettingsManager.get(FLASH).getValue();
                        if(flashValue == 1 || flashValue == 2) {
                            SettingsManager.set(EXPOSURE_TIME, 0L);
                        }
                    }
                }
                mTopBarTexture.setDirty();
                // A successful apply sends TOP_BAR_UPDATE carrying the setting name; a failed
                // apply closes the bar.
                trigger = new Trigger(Trigger.Event.TOP_BAR_UPDATE, bundle);
            } else {
                trigger = new Trigger(Trigger.Event.TOP_BAR_CLOSE);
            }
            mRenderer.dispatchEvent(trigger);
        }
    };

    /**
     * Fades the drop-down in or out over 150 ms, cancelling any running drop-down fade first. A
     * hidden list fades from 0 and a visible one from its current alpha; the list stays visible
     * during the fade and ends visible only when showing.
     */
    private class ShowHideMenuRunnable implements  Runnable {
        private final boolean mIsShow;

        public ShowHideMenuRunnable(boolean isShow) {
            mIsShow = isShow;
        }

        @Override
        public void run() {
            if(!isTexInitialized()) return;
            mAnimationTracker.cancelAnimation(MENU_ANIM_FADE);
            float fromAlpha = mDropDownListTexture.isVisible() ? mDropDownListTexture.getAlpha() : 0;
            float toAlpha = mIsShow ? 1 : 0;
            FadeAnimation ga = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation iAnimation) {
                    mDropDownListTexture.setVisibility(true);
                    mRenderer.requestRenderContinuously(SettingTopBar.this);
                }

                @Override
                public void onAnimationEnd(Animation iAnimation) {
                    mDropDownListTexture.setVisibility(mIsShow);
                    mRenderer.requestRenderWhenDirty(SettingTopBar.this);
                }
            }, MENU_ANIM_DURATION, fromAlpha, toAlpha, Animation.RepeatMode.RESTART, 0);
            ga.startAnimation(mDropDownListTexture, mOrientation);
            mAnimationTracker.addAnimation(ga, MENU_ANIM_FADE);
        }
    }

    /**
     * At thermal level 2 or higher in photo mode, motion photo at 1 or 2 is switched to 0; the
     * icon refresh is posted to mHandler and skipped when textures are gone by then.
     */
    private EnvInfoStateMachine.EnvInfoListener mEnvInfoListenerListener = envInfo -> {
            if(envInfo.containsKey(CustomKeyHelper.THERMAL_LEVEL_KEY.getName())) {
                int level = envInfo.getInt(CustomKeyHelper.THERMAL_LEVEL_KEY.getName());
                int motionState = SettingsManager.get(SettingsManager.MOTION_PHOTOS).getValue();
                if(Util.DEBUG) Log.d(TAG, "thermal level " + level + ", motion photos " + motionState);
                if(SettingsHelper.isPhotoMode() && level >= 2
                        && (motionState == 1 || motionState == 2)) {
                    SettingsManager.updateSettingValue(MOTION_PHOTOS, 0, true);
                    mHandler.post(() -> {
                        if(isTexInitialized()) updateMotionPhotoState();
                    });
                }
            }
        };

    /**
     * Highlights the selected button and turns every other button LIGHT; keys are compared by
     * identity.
     */
    private void startMenuAnimation(){
        if (mSelectedSettingIdx >= 0 && mSelectedSettingIdx < mSupportedSettings.size())
        {
            Key key = mSupportedSettings.get(mSelectedSettingIdx);
            Iterator it = mTopBarSettingsList.entrySet().iterator();
            while (it.hasNext()) {
                Entry<Key, SettingTopBarButtonTexture> entry = (Entry<Key, SettingTopBarButtonTexture>) it.next();
                SettingTopBarButtonTexture button = entry.getValue();
                if(entry.getKey() == key) {
                    button.setSelected(true);
                    setTopBarIconAlpha(entry.getKey(), SettingTopBarButtonTexture.ButtonState.LIGHT);
                    break;
                }
            }
        }
    }

    /**
     * Shows the menu for the selected key: the settings list follows the same path as a tap, the
     * effects menu key opens the effects component, and any other key builds its drop-down. Other
     * buttons are then turned LIGHT.
     */
    private void showDropDownList(){
        if (mSelectedSettingIdx >= 0 && mSelectedSettingIdx < mSupportedSettings.size()) {
            Key key = mSupportedSettings.get(mSelectedSettingIdx);
            // clear show dot if setting's item is selected.
            if (key == SETTINGS_LIST) {
                if (mSettingDisabled) {
                    return;
                }
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_OPEN, null));
                SettingTopBarButtonTexture button = mTopBarSettingsList.get(SETTINGS_LIST);
                if (button != null && button.isShowDot()) {
                    SettingsManager.set(FIRST_TIME_AI_SCENE_DETECTED, true);
                }
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_LIST_OPENED));
                setDotVisibility(false);
            } else {
                if (key != HASSELBLAD_MENU) {
                    createDropDownList(key);
                } else {
                    EffectsComponent effectsComponent = getEffectsComponent();
                    // Without an effects component nothing opens and the buttons are left as they
                    // were.
                    if (effectsComponent == null) {
                        return;
                    }
                    effectsComponent.initEffects();
                    effectsComponent.show(true, true);
                }
                setTopBarIconAlpha(key, SettingTopBarButtonTexture.ButtonState.LIGHT);
            }
        }
    }

    /**
     * May return null; callers check before use.
     */
    private EffectsComponent getEffectsComponent() {
        return (EffectsComponent) mTextureManager.getComponent(DrawOrder.EFFECTS);
    }

    /**
     * For the effects menu key the component is hidden, or the bar closed when the component is
     * missing. Otherwise the list fades out only when visible. In both cases the selection is
     * cleared, but it stays when a regular list was not visible.
     */
    private void hideDropDownList(){
        if(mSelectedSettingIdx >= 0 && mSelectedSettingIdx < mSupportedSettings.size()) {
            if (mSupportedSettings.get(mSelectedSettingIdx) == HASSELBLAD_MENU) {
                EffectsComponent effectsComponent = getEffectsComponent();
                if (effectsComponent != null) {
                    effectsComponent.hide(true, true);
                } else {
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_CLOSE));
                }
                mSelectedSettingIdx = SELECTED_NONE;
            } else if(mDropDownListTexture.isVisible()) {
                mSelectedSettingIdx = SELECTED_NONE;
                mRenderer.runOnGlThread(mFadeOutRunnable);
            }
        }
    }

    /**
     * Changing to a raw file format while not at the maximum standard size shows a toast about the
     * photo size change.
     */
    private SettingChangeListener<Integer> mFileFormatChangeListener = setting -> {
            if(SettingsHelper.isFileFormatRaw() && !SettingsHelper.isMaxStd()) {
                Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                        R.string.toast_photosize_change_for_raw);
            }
        };

    /*******************************
    /*           Accessors         *
    /******************************/

    public static float getBottomYPosition(iRenderer renderer, PreviewSize previewSize) {
        // Lower edge of the 48 dp background: the bar centre minus 24 dp. With the example centre
        // 1050 and density 3 this is 1050 − 72 = 978.
        float density = renderer.getSurfaceDensity();
        return getPosition(previewSize, density).y - density * DIST_EDGE_VERTICAL;
    }

    /**
     * Only the settings-list button carries the dot; nothing happens when it is not in the row.
     */
    public void setDotVisibility(boolean isVisible) {
        if(!isTexInitialized()) return;
        SettingTopBarButtonTexture button = mTopBarSettingsList.get(SETTINGS_LIST);
        if (button != null) {
            button.setShowDot(isVisible);
            mTopBarTexture.onChanged();
        }
    }

    /**
     * The bundle names the setting to open and sets DISABLE_TEXT_MODE_ANIM.
     */
    private void dispatchTopBarOpenEvent(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("SETTING", name);
        bundle.putBoolean("DISABLE_TEXT_MODE_ANIM", true);
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_OPEN, bundle));
    }

    /**
     * Refreshes the torch icon when torch is 1 and the flash icon when flash is 3 and not
     * disabled, then marks the row changed at most once.
     */
    private void updateTorchIcon() {
        if(!isTexInitialized()) {
            return;
        }

        SettingTopBarButtonTexture torchButton = mTopBarSettingsList.get(SettingsManager.TORCH);
        SettingTopBarButtonTexture flashButton = mTopBarSettingsList.get(FLASH);
        if (torchButton != null) {
            if (1 == (int) SettingsManager.get(TORCH).getValue()) {
                torchButton.updateIcon();
                mUpdateTorchIcon = true;
            }
        }

        if (flashButton != null) {
            if (3 == (int) SettingsManager.get(FLASH).getValue()) {
                if (!mFlashDisable) {
                    flashButton.updateIcon();
                    mUpdateTorchIcon = true;
                }
            }
        }

        if (mUpdateTorchIcon) {
            mTopBarTexture.onChanged();
            mUpdateTorchIcon = false;
        }
    }

    /**
     * Static, so it reflects the most recent rebuild by any instance.
     */
    public static boolean hasTopBar() {
        return !mSupportedSettings.isEmpty();
    }
}
