/*
 * Runs the GL mode slider, the on-screen control for moving between camera modes, and keeps it in
 * step with the camera state machine. loadTextures builds a ModesSliderTexture, and the component
 * then passes touch, drawing, rotation and layout queries to it. stateChanged is the hub: for each
 * transition in the set from getStatesToListenFor it shows, hides or animates the slider and turns
 * clicks on or off. A few flags and a remembered mode carry facts from one transition to a later
 * one, for example from a MODE_CHANGE entry to the MODE_WAIT_FOR_SURFACES exit, and idle entry
 * clears them. It also writes the MODE_MENU setting, which later branches read. loadTextures must
 * run before most methods, since mTexture is only assigned there.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants.SwitchCase;
import com.motorola.camera.fsm.camera.Constants.UseCase;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.DragDirection;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture.OnItemClickListener;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.modes.ButtonCell;

import java.util.Collection;

/**
 * Must provide dirty(), which ModesBaseComponent.onPreDraw calls when the texture atlas DPI
 * changes.
 */
public class ModeSliderComponent extends ModesBaseComponent {

    /**
     * Returned by getTag and used as the log tag for the debug message in the mode-switch branch.
     */
    private static final String TAG = "ModeSliderComponent";
    /**
     * Texture used to represent slider mode
     */
    private ModesSliderTexture mTexture;

    /**
     * Set when a back camera switch has shown its camera text
     */
    private boolean mBackSwitch = false;

    /**
     * If the app is in the process of camera switch or mode switch
     */
    private boolean mCameraOrModeSwitch = false;

    /**
     * Set when the mode UI was hidden, so the mode text is hidden again on idle
     */
    private boolean mBackFromMenu = false;

    /**
     * Mode that was current when a camera switch started
     */
    private int mCameraSwitchMode;

    /**
     * Whether the first use intro is showing
     */
    private boolean mInFirstCase;

    /**
     * mTexture is still null after construction, so the methods that use it without a null check
     * need loadTextures to have run first.
     */
    public ModeSliderComponent(iTextureManager textureMgr, iRenderer renderer) {
        super(textureMgr, renderer);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // All touch handling goes to the texture; the result is whatever the texture reports for
        // the event.
        return mTexture.onUiEvent(event);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onRotate(int displayOrientation) {
        // Before textures are loaded only the base class sees the rotation; loadTextures later
        // passes mOrientation to the new texture.
        super.onRotate(displayOrientation);
        if (isTexInitialized()) {
            mTexture.setDisplayOrientation(displayOrientation);
        }
    }

    /**
     * Mark this slider as dirty so it knows to redraw
     */
    @Override
    public void dirty() {
        // Called by the base class on an atlas DPI change and by the touch-down handler, so the
        // slider list redraws.
        mTexture.getSlider().setDirty();
    }

    /**
     * Returns the position on the component
     *
     * @return The position in X, Y coordinates
     */
    @Override
    public Vector3F getPosition() {
        // Position and layout size both come from the texture, so they reflect its current
        // translation and size.
        return mTexture.getPostTranslation();
    }

    /**
     * Get the Layout dimensions of the slider
     *
     * @return Layout dimensions
     */
    @Override
    public PointF getLayoutSize() {
        return mTexture.getLayoutSize();
    }

    private void setupTexture() {
        // Each call makes a fresh texture and replaces the reference, which loadTextures relies on
        // when textures are reloaded.
        mTexture = new ModesSliderTexture(mTextureManager, mRenderer, this);
    }

    @Override
    public boolean loadTextures() {
        // The base call caches the current atlas DPI, so the DPI check in onPreDraw starts from
        // the value in use at load time.
        super.loadTextures();
        setupTexture();

        // Orientation is set before loadTexture and size after it. The click listener is attached
        // to the inner slider list.
        mTexture.setDisplayOrientation(mOrientation);
        mTexture.loadTexture();
        mTexture.setSize(mViewSize);
        mTexture.getSlider().setOnItemClickListener(clickListener);
        // The touch keep-out uses the layout rect and surface size, so it must come after the
        // texture exists and has been sized.
        setButtonKeepOut();
        // Clicks stay off until an idle or pro-wheel idle state is entered, where stateChanged
        // turns them on.
        enableClick(false);
        return true;
    }

    @Override
    protected void unloadTextures() {
        super.unloadTextures();
        mTexture.unloadTexture();
    }

    private void show() {
        // These helpers do nothing if textures were never loaded, unlike the direct mTexture calls
        // in stateChanged.
        if (mTexture != null) {
            mTexture.setVisibility(true);
        }
    }

    private void hide() {
        if (mTexture != null) {
            mTexture.setVisibility(false);
        }
    }

    private void animateShow() {
        if (mTexture != null) {
            mTexture.animateShow();
            // The slider list is marked dirty so it redraws while the show animation runs.
            mTexture.getSlider().setDirty();
        }
    }

    private void animateHide() {
        if (mTexture != null) {
            mTexture.animateHide();
        }
    }

    private void enableClick(boolean enable) {
        if (mTexture != null) {
            mTexture.setClickable(enable);
        }
    }

    /**
     * Handle a click that has been claimed by the UI
     */
    private OnItemClickListener clickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(ListTexture list, Texture item, int position) {

            // Only ButtonCell items act on a click; any other texture in the list is ignored.
            if (item instanceof ButtonCell) {
                mTexture.onItemClick((ButtonCell) item);
            }
        }

        @Override
        public void onEmptySpaceTouched(ListTexture list) {
            // not needed, silence
        }

        @Override
        public void onItemTouchDown(ListTexture list, Texture item, int position) {

            // Pressed state is set at touch down, and dirty() makes the pressed look appear on the
            // next draw.
            if (item instanceof ButtonCell) {
                ((ButtonCell) item).setPressed(true);
                dirty();
            }
        }

        @Override
        public void onItemTouchUp(ListTexture list, Texture item, int position) {
            // not needed, silence
        }
    };

    /**
     * Sends the app a rectangle, running from a computed y down to the bottom of the surface at
     * full width, where touches are kept out.
     */
    public void setButtonKeepOut() {
        Rect rect = new Rect();
        RectWrapper r = getLayoutRect();
        Point size = mRenderer.getSurfaceSize();

        // Top edge is surface height / 2 minus the layout rect's top. With a 1080x2400 surface and
        // mRectF.top = 900, that is 1200 - 900 = 300, giving Rect(0, 300, 1080, 2400).
        rect.set(0, (int)(-1*r.mRectF.top + size.y / 2f), size.x, size.y);
        CameraApp.getInstance().setTouchKeepOut(rect);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // stateChanged is only called for these keys, so a transition on a key missing from this
        // list never reaches the branches below.
        return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys())
                                              .add(StateHelper.getFirstUseKeys())
                                              .add(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY,
                                                   CameraModeSwitch.MODE_CHANGE_KEY,
                                                   CameraModeSwitch.MODE_SHOW_UI_KEY,
                                                   CameraModeSwitch.MODE_HIDE_UI_KEY,
                                                   CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                                                   CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                                                   CameraModeSwitch.MODE_DRAG_KEY,
                                                   CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY,
                                                   CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                                                   CameraModeSwitch.MODE_SET_REPEATING_KEY,
                                                   CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY,
                                                   ErrorState.ERROR_KEY,
                                                   FirstUseStates.FIRST_USE_INTRO_KEY,
                                                   GalleryStates.GALLERY_OPENING_KEY,
                                                   GalleryStates.GALLERY_OPEN_KEY,
                                                   MultiShotStates.MULTI_SHOT_KEY,
                                                   PanoShotStates.PS_CAPTURE_KEY,
                                                   PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                                                   ProWheelStates.PRO_WHEEL_IDLE_KEY,
                                                   SettingsStates.SETTINGS_OPEN_KEY,
                                                   SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY,
                                                   SingleShotStates.SINGLE_SHOT_KEY,
                                                   SingleShotStates.SS_CAPTURE_KEY,
                                                   SingleShotStates.SS_CAPTURE_TIMER_KEY,
                                                   SingleShotStates.SS_MCF_CAPTURE_KEY,
                                                   SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                                                   SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                                                   TopBarStates.TOP_BAR_KEY,
                                                   VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                                              .build();
    }

    /**
     * Updates the slider's visibility, clickability and animations on state changes.
     */
    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> evt) {
        // The base class handles the event first. The two if-chains below run one after the other,
        // so one event can trigger a step in each.
        super.stateChanged(evt);
        // && binds tighter than ||, so this reads as (leaving wait-loading during camera init) or
        // (leaving gallery open). Either one shows the slider at once, with no animation.
        if (evt.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                && CameraModeSwitch.isUseCase(evt.getContext(), UseCase.CAMERA_INIT)
                || evt.isExiting(GalleryStates.GALLERY_OPEN_KEY)) {
            show();
        } else if (evt.isExiting(StateHelper.getFirstUseKeys())
                || evt.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            // Leaving first-use or the settings tutorial fades the slider back in, because
            // entering those states hid it.
            animateShow();
        }

        if (evt.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            // On single-shot entry, clicks are disabled, alpha is applied and the mode text is
            // hidden. Alpha is undone on single-shot exit or when the capture timer ends.
            enableClick(false);
            mTexture.applyAlpha(true);
            mTexture.hideModeText();
        } else if (evt.isEntering(SingleShotStates.SS_CAPTURE_KEY)
                || evt.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            // A capture only hides the slider when the hide-all-UI setting says so; otherwise it
            // stays as single-shot left it.
            if (SettingsHelper.shouldHideAllUi()) {
                hide();
            }
        } else if (evt.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            mTexture.applyAlpha(false);
        } else if (evt.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || evt.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)
                || evt.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || evt.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                || evt.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || evt.isEntering(StateHelper.getFirstUseKeys())) {
            // Settings, gallery opening, video capture setup, the camera-select UI and first-use
            // all hide the slider at once, with no animation.
            hide();
        } else if (evt.isEntering(CameraModeSwitch.MODE_DRAG_KEY)) {
            // While dragging between modes the slider takes no clicks; leaving the drag state
            // turns them back on.
            mTexture.setClickable(false);
        } else if (evt.isExiting(CameraModeSwitch.MODE_DRAG_KEY)) {
            mTexture.setClickable(true);
        } else if (evt.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // The capture countdown fades the slider out; on timer exit, alpha is cleared before
            // the slider fades back in.
            animateHide();
        } else if (evt.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            mTexture.applyAlpha(false);
            animateShow();
        } else if (evt.isEntering(ErrorState.ERROR_KEY)
                || evt.isEntering(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)
                || evt.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                || evt.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || evt.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                || evt.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)) {
            // Error, cinemagraph, panorama, multi-shot and smart-camera states fade the slider out
            // instead of hiding it at once.
            animateHide();
        } else if (SettingsHelper.isCurrentDisplayCli() && evt.isEntering(TopBarStates.TOP_BAR_KEY)) {
            // The top bar only hides the slider when the current display is the CLI display.
            animateHide();
        } else if (evt.isExiting(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY)
                || evt.isExiting(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)) {
            // Runs only while MODE_MENU holds MODE_OTHER, which is the value stored when the mode UI is
            // shown.
            if (SettingsManager.get(SettingsManager.MODE_MENU).getValue() == SettingsManager.MODE_OTHER) {
                mTexture.animateMenuAndModeBtn(0, true);
            }
        } else if (StateHelper.isEnteringIdle(evt) || evt.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY)) {
            // Reaching idle is where a switch cycle ends. The slider is shown, and if the mode UI
            // was hidden on the way, the mode text is faded out.
            animateShow();
            if (mBackFromMenu) {
                mTexture.animateHideModeText(1);
            }
            // The switch flags are cleared so the next MODE_CHANGE starts fresh, and clicks are
            // turned back on here after loadTextures disabled them.
            mBackSwitch = false;
            mCameraOrModeSwitch = false;
            mBackFromMenu = false;
            enableClick(true);
        } else if (evt.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)) {
            // The drag direction from the FSM context decides which animations run; a direction
            // other than LEFT, RIGHT or UP runs neither.
            DragDirection direction = CameraModeSwitch.getSwitchDirection(evt.getContext());
            if (direction == DragDirection.RIGHT || direction == DragDirection.LEFT) {
                // The menu and mode buttons animate only if MODE_MENU was not already MODE_OTHER.
                if (SettingsHelper.getMenuMode() != SettingsManager.MODE_OTHER) {
                    mTexture.animateMenuAndModeBtn(-1, true);
                }
                // Sideways drags always move the slider to MODE_OTHER, passing whether a camera or
                // mode switch is in progress.
                mTexture.animateMoveSlider(SettingsManager.MODE_OTHER, mCameraOrModeSwitch, true);
            } else if (direction == DragDirection.UP) {
                // An upward drag in the normal switch case animates only the menu and mode
                // buttons; any other switch case moves the slider to MODE_OTHER.
                if (CameraModeSwitch.getSwitchCase(evt.getContext()) == SwitchCase.NORMAL_CASE) {
                    mTexture.animateMenuAndModeBtn(-1, false);
                } else {
                    mTexture.animateMoveSlider(SettingsManager.MODE_OTHER, mCameraOrModeSwitch, true);
                }
            }
            // MODE_MENU becomes MODE_OTHER for every direction. The checks at the menu-button and
            // cinemagraph branches compare against this value.
            SettingsManager.set(SettingsManager.MODE_MENU, SettingsManager.MODE_OTHER);
            // The slider is shown at once, after MODE_MENU has been stored.
            show();
        } else if (evt.isEntering(CameraModeSwitch.MODE_HIDE_UI_KEY)) {
            // The current mode is read before any animation, so the slider returns to the mode
            // that is active when the UI is hidden.
            int current = SettingsHelper.getCurrentMode();
            Trigger.DragDirection direction = CameraModeSwitch.getSwitchDirection(evt.getContext());
            // Only a LEFT drag outside service mode moves the slider back to the current mode.
            if (direction == DragDirection.LEFT && !SettingsHelper.isServiceMode()) {
                mTexture.animateMoveSlider(current, mCameraOrModeSwitch, false, false);
            }
            // For left-page modes the menu and mode buttons animate back as well.
            if (SettingsHelper.isLeftPageMode(current)) {
                mTexture.animateMenuAndModeBtn(-1, false, false);
            }
            // Remembered so the next idle entry fades out the mode text shown while the UI was
            // open.
            mBackFromMenu = true;
            show();
        } else if (evt.isExiting(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)
                && (CameraModeSwitch.isUseCaseAny(evt.getContext(), UseCase.CAMERA_SWITCH, UseCase.CAMERA_AND_MODE_SWITCH))) {
            // The slider text shows MODE_OTHER for a menu switch case and the current mode otherwise.
            if (CameraModeSwitch.isMenuSwitchCase(evt.getContext())) {
                mTexture.updateSliderPosText(SettingsManager.MODE_OTHER);
            } else {
                mTexture.updateSliderPosText(SettingsHelper.getCurrentMode());
            }

            // Mode text appears only if the current mode differs from the one recorded when the
            // switch began. It also needs a switch to be in progress and the menu button to be
            // unselected. Example: the switch starts in mode 3, so 3 is recorded; if the mode is 5
            // after surfaces are ready, the text is shown.
            int mMode = SettingsHelper.getCurrentMode();
            if (mCameraSwitchMode != mMode && mCameraOrModeSwitch && !isMenuBtnSelected()) {
                if (mTexture != null) {
                    mTexture.showModeText();
                }
            }
        } else if (evt.isEntering(CameraModeSwitch.MODE_SET_REPEATING_KEY)) {
            // When the repeating request is set, the mode text fades out if a camera/mode switch
            // or a back-camera switch showed it.
            if (mCameraOrModeSwitch || mBackSwitch) {
                mTexture.animateHideModeText(0);
            }
        } else if (evt.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
            // Opening the photo roll hides the slider and blocks clicks, and the slider text is
            // set to the current mode ready for return.
            hide();
            enableClick(false);
            mTexture.updateSliderPosText(SettingsHelper.getCurrentMode());
        } else if (evt.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                && (CameraModeSwitch.isUseCase(evt.getContext(), UseCase.BACK_SWITCH))) {
            // Default label; only the zoom-button branch below changes res before using it.
            int res = R.string.label_standard_mode;
            Context context = CameraApp.getInstance();
            // The three capability checks are tried in order and the first match wins. Example:
            // with back video switching allowed and the back video camera current, the text
            // becomes the standard-video label.
            if (SettingsHelper.isBackVideoSwitchAllowed()) {
                if (SettingsManager.isCurrentBackVideoCamera()) {
                    mTexture.updateCameraText(context.getString(R.string.label_standard_video), true);
                } else if (SettingsManager.isCurrentBackCamera()) {
                    mTexture.updateCameraText(context.getString(R.string.label_action_camera), true);
                }
                // mBackSwitch makes the later repeating-request entry fade out this camera text.
                mBackSwitch = true;
                mTexture.animateShowModeText(false, SettingsHelper.getCurrentMode(), 0);
            } else if (SettingsHelper.isBackWideSwitchAllowed()) {
                // Either wide camera shows the standard label. The plain back camera shows the
                // wide-angle label; any other camera keeps the text as it was.
                if (SettingsManager.isCurrentBackWideCamera() || SettingsManager.isCurrentBackWideAuxCamera()) {
                    mTexture.updateCameraText(context.getString(R.string.label_standard_mode), true);
                } else {
                    if (SettingsManager.isCurrentBackCamera()) {
                        mTexture.updateCameraText(context.getString(R.string.label_wide_angle), true);
                    }
                }
                mBackSwitch = true;
                mTexture.animateShowModeText(false, SettingsHelper.getCurrentMode(), 0);
            } else if (SettingsHelper.isZoomButtonAllowed() && SettingsHelper.isProPhotoMode()) {
                // Wide shows the standard label, back shows telephoto and tele shows ultra-wide.
                // If no camera matches, res keeps its standard-mode default.
                if (SettingsManager.isCurrentBackWideCamera()) {
                    res = R.string.label_standard_mode;
                } else if (SettingsManager.isCurrentBackCamera()) {
                    res = R.string.label_telephoto;
                } else if (SettingsManager.isCurrentBackTeleCamera()) {
                    res = R.string.label_ultra_wide;
                }
                mTexture.updateCameraText(context.getString(res), true);
                mBackSwitch = true;
                mTexture.animateShowModeText(false, SettingsHelper.getCurrentMode(), 0);
            }
        } else if (evt.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                && (CameraModeSwitch.isUseCaseAny(evt.getContext(), UseCase.CAMERA_SWITCH, UseCase.CAMERA_AND_MODE_SWITCH))) {

            // The mode recorded here is compared on the MODE_WAIT_FOR_SURFACES exit to decide
            // whether mode text shows.
            mCameraSwitchMode = SettingsHelper.getCurrentMode();
            mCameraOrModeSwitch = true;
            mTexture.animateShowModeText(false, SettingsHelper.getCurrentMode(), 0);
        } else if (evt.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                && CameraModeSwitch.isUseCaseAny(evt.getContext(), UseCase.MODE_SWITCH, UseCase.MONO_SWITCH)) {

            // Clicks stay off until idle entry turns them back on, which stops a second switch
            // starting mid-transition.
            enableClick(false);
            mCameraOrModeSwitch = true;
            int currentMode = SettingsHelper.getCurrentMode();
            // The target mode is read from the MODE bundle under the "MODE" key.
            Bundle options = evt.getContext().getBundle(BundleType.MODE);
            int targetMode = options.getInt("MODE");
            // Switching directly between MODE_PHOTO_MACRO and MODE_PHOTO_MACRO_PRO keeps the menu button as it is
            if (SettingsHelper.isLeftPageMode(targetMode)
                    && !(currentMode == SettingsManager.MODE_PHOTO_MACRO
                            && targetMode == SettingsManager.MODE_PHOTO_MACRO_PRO)
                    && !(currentMode == SettingsManager.MODE_PHOTO_MACRO_PRO
                            && targetMode == SettingsManager.MODE_PHOTO_MACRO)) {
                // MODE_MENU and the button animation change only when the stored menu mode differs
                // from the target. This stops a second animation when it already matches.
                if (SettingsHelper.getMenuMode() != targetMode) {
                    mTexture.animateMenuAndModeBtn(targetMode, false);
                    SettingsManager.set(SettingsManager.MODE_MENU, targetMode);
                    if (Util.DEBUG) {
                        Log.i(TAG, "into mode = " + targetMode);
                    }
                }
            }
            DragDirection direction = CameraModeSwitch.getSwitchDirection(evt.getContext());
            // Only sideways drags animate the slider to the target; other directions leave its
            // position unchanged.
            if (direction == DragDirection.LEFT || direction == DragDirection.RIGHT) {
                mTexture.animateMoveSlider(targetMode, false, false);
            }
        } else if ((evt.isEntering(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)
                        && !CameraModeSwitch.isUseCase(evt.getContext(), UseCase.CAMERA_INIT))
                || evt.isEntering(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)) {
            // Checked on camera open (except camera init) and on waiting for surfaces. Without
            // granted permissions the slider still moves to the target mode from the MODE bundle.
            Bundle permissionsBundle = evt.getContext().getBundle(BundleType.PERMISSIONS);
            if (!permissionsBundle.getBoolean("PERMISSIONS_GRANTED")) {
                // Permissions not granted yet: move the slider to the target mode
                Bundle modeBundle = evt.getContext().getBundle(BundleType.MODE);
                int targetMode = modeBundle.getInt("MODE");
                mTexture.animateMoveSlider(targetMode, false, false);
            }
        } else if (evt.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                || evt.isEntering(VideoStates.VIDEO_RESUMING_KEY)) {
            // Video capture setup or resume fades the slider in and turns clicks on.
            animateShow();
            enableClick(true);
        } else if (evt.isEntering(FirstUseStates.FIRST_USE_INTRO_KEY)) {
            // The first-use intro shows the slider and turns clicks on. The flag stays true until
            // the intro state is exited.
            show();
            enableClick(true);
            mInFirstCase = true;
        } else if (evt.isExiting(FirstUseStates.FIRST_USE_INTRO_KEY)) {
            mInFirstCase = false;
        }
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
    }

    @Override
    public void onDraw(float[] projection, float[] view, float[] model) {
        // Drawing and FBO drawing pass only the projection and model matrices to the texture.
        mTexture.draw(projection, model);
    }

    @Override
    public boolean onPreDraw(float[] projection, float[] view, float[] model) {
        // The base call checks for an atlas DPI change first, then the texture prepares itself.
        // The result is the texture's visibility, not the base's false.
        super.onPreDraw(projection, view, model);
        mTexture.onPreDraw(projection, model);

        return mTexture.isVisible();
    }

    @Override
    public void onDrawFbo(float[] projection, float[] view, float[] model) {
        mTexture.drawFbo(projection, model);
    }

    /**
     * True only between entering and exiting the first-use intro state.
     */
    public boolean inFirstTutorial() {
        return mInFirstCase;
    }

    public float getTopYPosition() {
        return mTexture.getSliderTop();
    }

    public float getModeListIconOffset() {
        return mTexture.getModeListIconOffset();
    }

    public ModesSliderTexture getModesSliderTexture() {
        return mTexture;
    }

    /**
     * Also read by stateChanged to hold back mode text while the menu button is selected.
     */
    public boolean isMenuBtnSelected() {
        return mTexture.isMenuBtnSelected();
    }

}
