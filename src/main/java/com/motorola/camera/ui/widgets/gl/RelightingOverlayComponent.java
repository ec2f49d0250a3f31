/*
 * Draws a relighting guide overlay and a centred hint text in the GL scene, driven by real-time
 * depth status callbacks from the MCF sub state machine. loadTextures creates both textures
 * hidden, lays them out and subscribes to APPLY_PREVIEW_DONE so that onUpdate can lay them out
 * again; unloadTextures undoes this and resets both status fields. stateChanged attaches the MCF
 * adapter on entering idle with relighting selected, and detaches it on error, mode change, photo
 * roll drag, gallery opening, debug UI and app closing. Each callback passes through setState,
 * which debounces on mHandler, and then updateOverlay picks the text, its colour and the overlay
 * status, while mShowText decides whether the text may appear.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.McfRtDepthStatus;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.RelightingOverlayTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.Collection;

/**
 * A listener to the MCF Relighting status callback.
 * If the MCF module check status is not ok, corresponding UI will be updated.
 */
public class RelightingOverlayComponent extends iGlComponent
    implements Notifier.Listener {

    public static final long DELAY_MILLIS = 200L;
    /**
     * As a packed ARGB int, -1 is opaque white, used for warning texts.
     */
    private static final int COLOR_INVALID_SCENES = -1;
    private static final int COLOR_VALID_SCENES = CameraApp.getInstance().
            getColor(R.color.app_theme);

    /**
     * These margins are in dp and are multiplied by mDensity in updateLayout.
     */
    private static final float MARGIN_16V9 = 50;
    private static final float MARGIN_4V3 = 50;
    private static final float MARGIN_OTHERS = 60;
    private static final float MARGIN_4V3_LARGE_SCREEN = 30;

    private final String TAG = RelightingOverlayComponent.class.getSimpleName();
    /**
     * In dp; it is subtracted from the view width to get the text wrap width.
     */
    private final float TEXT_MARGIN = 32;
    private final float TEXT_SIZE = 14;

    private RelightingOverlayTexture mOverlayTexture;
    private TextTexture mTextTexture;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    private float mDensity;
    private boolean mShowText;
    /**
     * Last status accepted by setState; -1 means none yet, so the first real status always gets
     * past its duplicate check.
     */
    private int mDepthStatus = -1;
    /**
     * Last status applied by updateOverlay; -1 turns off its repeat shortcut so the next status is
     * always applied.
     */
    private int mCurrentStatus = -1;

    protected RelightingOverlayComponent(iTextureManager textureManager, iRenderer iRenderer) {
        super(textureManager, iRenderer);
        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // Read here because updateLayout picks the vertical margin from this preview's aspect
        // ratio.
        mPreviewSize = new PreviewSize();
        mPreviewSize.set(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());

        mOverlayTexture = new RelightingOverlayTexture(mRenderer);
        mTextTexture = new TextTexture(mRenderer, "", TEXT_SIZE, COLOR_INVALID_SCENES,
                Color.TRANSPARENT);
        mTextTexture.setShadowLayer(1f, 0f, 1f, Color.BLACK);

        mOverlayTexture.loadTexture();
        mOverlayTexture.setVisibility(false);
        mOverlayTexture.setViewSize(mViewSize);

        mTextTexture.loadTexture();
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        mTextTexture.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        // Example: a width of 1080 px at density 3 gives 1080 - 96 = 984 px.
        float wrapWidth = mViewSize.width - (TEXT_MARGIN * mDensity);
        mTextTexture.setWordWrapWidth((int) wrapWidth);
        mTextTexture.setVisibility(false);

        // Positions both textures now; later positions come from onUpdate after each applied
        // preview.
        updateLayout();
        Notifier.getInstance().addListener(Notifier.TYPE.APPLY_PREVIEW_DONE, this);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Skips the work when textures were never loaded, so the unload calls and listener removal
        // never reach null textures.
        if (!isTexInitialized()) return;
        mOverlayTexture.unloadTexture();
        mTextTexture.unloadTexture();
        // Resetting both statuses makes the first callback after the next load apply even if it
        // repeats the old value.
        mDepthStatus = -1;
        mCurrentStatus = -1;
        Notifier.getInstance().removeListener(Notifier.TYPE.APPLY_PREVIEW_DONE, this);
        // Drops any pending debounced updateOverlay so it cannot run against unloaded textures.
        mHandler.removeCallbacksAndMessages(null);
    }


    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY,
                        DebugUiState.DEBUG_UI_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY).build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (StateHelper.isEnteringIdle(event) && SettingsHelper.isRelightingSelected()) {
            mShowText = true;

            // The text reappears only if it still holds a message from an earlier status; the
            // overlay follows RelightingUtil's decision.
            mTextTexture.setVisibility(!TextUtils.isEmpty(mTextTexture.getText()));
            mOverlayTexture.setVisibility(RelightingUtil.shouldShowOverlay());
            registerMcfStateListeners(true, event.getContext());
        } else if (StateHelper.isExitingIdle(event)) {
            // Later updateOverlay calls will keep the text hidden until idle is entered again.
            mShowText = false;
        } else if (event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)) {
            // These events can arrive before textures are loaded, so the textures are touched only
            // when they exist.
            if (isTexInitialized()) {
                mShowText = false;
                mTextTexture.setVisibility(false);
                mOverlayTexture.setVisibility(false);
            }
        } else if (event.isExiting(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)) {
            if (CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_SWITCH)) {
                // On a camera switch the old hint is cleared, so the empty-text check on the next
                // idle entry keeps the text hidden.
                mTextTexture.setText(null);
            }
        } else if (event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(DebugUiState.DEBUG_UI_KEY)
                || StateHelper.isEnteringAppClosing(event)) {
            // Cancels any pending debounced update before detaching, so nothing applies after the
            // listener is gone.
            mHandler.removeCallbacksAndMessages(null);
            registerMcfStateListeners(false, event.getContext());
            if (isTexInitialized()) {
                // -1 falls into the default branch, which hides both textures and stores -1 as
                // mCurrentStatus.
                updateOverlay(-1);
                // Resets the debounce state so that the same status, arriving after return to
                // idle, is not filtered out by setState.
                mDepthStatus = -1;
                mShowText = false;
            }
        }
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
        mAnimationTracker.animationUpdate(viewMatrix);
        // Drawing happens only while at least one of the two textures is visible.
        return mTextTexture.isVisible() || mOverlayTexture.isVisible();
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] modelMatrix, float[]
            projectionMatrix) {
        mOverlayTexture.draw(viewMatrix, projectionMatrix);
        mTextTexture.draw(viewMatrix, projectionMatrix);
    }


    /**
     * Positions the overlay and the text between the top bar and the modes slider,
     * with a margin that depends on the preview aspect ratio.
     */
    private void updateLayout() {
        mOverlayTexture.setViewSize(mViewSize);

        RectF previewRect = new RectF(CameraApp.getInstance().getPreviewRect());
        // upper bound: preview top, limited by the top bar
        float bound1 = mViewSize.height / 2f - previewRect.top;
        float bound3 = SettingTopBar.getBottomYPosition(mRenderer, mViewSize);
        bound1 = bound1 >= bound3 ? bound3 : bound1;

        // lower bound: preview bottom, limited by the modes slider
        float bound5 = mViewSize.height / 2f - previewRect.bottom;
        float bound7 = ModesSliderTexture.getTopYPosition(mRenderer.getSurfaceDensity(),
                mViewSize.height);
        bound5 = bound5 >= bound7 ? bound5 : bound7;
        float bottomLayout = (bound1 + bound5) / 2;

        // Example: height 2400, preview top 200 and bottom 2000 give bound1 1000 and bound5 -800;
        // with the top bar at 900 and the slider at -700, bottomLayout is 100. At density 3 the
        // default margin is 180, so the overlay sits at y 280.
        float factor = MARGIN_OTHERS * mDensity;
        boolean isFourToThree = PreviewSize.isAspectRatio(mPreviewSize,
                PreviewSize.AspectRatio.STANDARD);
        if (isFourToThree) {
            if (CameraApp.getInstance().isLargeScreen219()) {
                // On a large screen a 4:3 preview uses the smaller 30 dp margin.
                factor = MARGIN_4V3_LARGE_SCREEN;
                factor = factor * mDensity;
            } else {
                factor = MARGIN_4V3 * mDensity;
            }
        } else if (PreviewSize.isAspectRatio(mPreviewSize, PreviewSize
                .AspectRatio.HD_WIDESCREEN)) {
            factor = MARGIN_16V9 * mDensity;
        }
        // overlay position
        float bottomText = bottomLayout + factor;
        mOverlayTexture.setPostTranslation(0, bottomText, 0);
        // The text is centred between the overlay's top edge (its y plus circle height) and the
        // upper bound.
        float overlay2text = (bottomText + mOverlayTexture.getCircleHeight() + bound1) / 2;
        mTextTexture.setPostTranslation(0, overlay2text, 1);
    }

    public Vector3F getOverlayPosition() {
        // Before textures are loaded a zero vector is returned.
        if (!isTexInitialized()) {
            return new Vector3F();
        }
        return mOverlayTexture.getPostTranslation();
    }

    public Vector3F getTextPosition() {
        if (!isTexInitialized()) {
            return new Vector3F();
        }
        return mTextTexture.getPostTranslation();
    }

    public synchronized void setOverlayVisible(boolean isVisible) {
        mOverlayTexture.setVisibility(isVisible);
        // The valid-scenes text is shown only if the last applied status was 0, and only when
        // mShowText allows.
        if (isVisible && mCurrentStatus == 0) {
            mTextTexture.setTextColor(COLOR_VALID_SCENES);
            mTextTexture.setText(CameraApp.getInstance().getString(R.string
                    .warning_relighting_valid_scenes));
            mTextTexture.setVisibility(mShowText);
        } else if (!isVisible && TextUtils.equals(mTextTexture.getText(),
                CameraApp.getInstance().getString(R.string.warning_relighting_valid_scenes))) {
            mTextTexture.setTextColor(COLOR_INVALID_SCENES);
            mTextTexture.setText(null);
            mTextTexture.setVisibility(false);
        }
    }

    /**
     * Debounces the depth status callbacks: pending updates are dropped and only the
     * latest status is applied after DELAY_MILLIS.
     *
     * @param depthStatus the depth status from the MCF module callback.
     */
    public void setState(final int depthStatus) {
        // A repeat of the last accepted status neither restarts nor reschedules the delay.
        if (mDepthStatus == depthStatus) return;
        if (Util.DEBUG) {
            Log.d(TAG, String.format("mDepthStatus:%s, depthStatus:%s", mDepthStatus, depthStatus));
        }
        // Only the latest status survives: if 3 and then 7 arrive within 200 ms, the pending task
        // for 3 is removed and only 7 is applied. The lambda reads mDepthStatus when it runs.
        mHandler.removeCallbacksAndMessages(null);
        mDepthStatus = depthStatus;
        mHandler.postDelayed(() -> updateOverlay(mDepthStatus), DELAY_MILLIS);
    }

    public synchronized void updateOverlay(int depthStatus) {
        if (Util.DEBUG) {
            Log.d(TAG, String.format("mCurrent:%s, depthStatus:%s", mCurrentStatus, depthStatus));
        }
        // A status equal to the one already applied is skipped, unless that one was -1.
        if (mCurrentStatus != -1 &&
                mCurrentStatus == depthStatus) {
            return;
        }
        mCurrentStatus = depthStatus;
        switch (depthStatus) {
            case 2:
                // too dark: shown as a toast instead of the text
                mTextTexture.setVisibility(false);
                mOverlayTexture.updateStatus(RelightingOverlayTexture.Status.OTHER);
                Notifier.getInstance().postNotify(Notifier.TYPE.SHOW_TOAST,
                        CameraApp.getInstance().getString(R.string.warning_too_dark));
                break;
            case 3:
                mTextTexture.setTextColor(COLOR_INVALID_SCENES);
                mTextTexture.setText(CameraApp.getInstance().getString(R.string
                        .warning_relighting_obj_too_far));
                mTextTexture.setVisibility(mShowText);
                mOverlayTexture.updateStatus(RelightingOverlayTexture.Status.OTHER);
                break;
            case 7:
                mTextTexture.setTextColor(COLOR_INVALID_SCENES);
                mTextTexture.setText(CameraApp.getInstance().getString(R.string
                        .warning_no_face_detected));
                mTextTexture.setVisibility(mShowText);
                mOverlayTexture.updateStatus(RelightingOverlayTexture.Status.OTHER);
                break;
            // The overlay always goes to PERFECT, but the valid-scenes text appears only when
            // RelightingUtil says the overlay should show.
            case 0:
                // valid scene for relighting
                if (RelightingUtil.shouldShowOverlay()) {
                    mTextTexture.setTextColor(COLOR_VALID_SCENES);
                    mTextTexture.setText(CameraApp.getInstance().getString(R.string
                            .warning_relighting_valid_scenes));
                    mTextTexture.setVisibility(mShowText);
                } else {
                    mTextTexture.setText(null);
                    mTextTexture.setVisibility(false);
                }
                mOverlayTexture.updateStatus(RelightingOverlayTexture.Status.PERFECT);
                break;
            // Any other status, including the -1 sent from stateChanged, hides both textures.
            default:
                mTextTexture.setTextColor(COLOR_INVALID_SCENES);
                mTextTexture.setVisibility(false);
                mOverlayTexture.updateStatus(RelightingOverlayTexture.Status.OTHER);
                mOverlayTexture.setVisibility(false);
                break;
        }
    }

    private void registerMcfStateListeners(boolean isAdded, FsmContext context) {
        // The cast expects the context to supply the MCF sub state machine.
        McfStateMachine mcfSubStateMachine = (McfStateMachine) context.getSubStateMachine
                (FsmContext.SubStateMachineType.MCF);
        if (isAdded) {
            mcfSubStateMachine.addStateListener(mMcfStateAdapter);
        } else {
            mcfSubStateMachine.removeStateListener(mMcfStateAdapter);
        }
    }

    McfStateMachine.McfStateAdapter mMcfStateAdapter = new McfStateMachine.McfStateAdapter() {
        @Override
        public void onRealTimeDepthStatus(@NonNull McfRtDepthStatus depthStatus) {
            // Callbacks are ignored while relighting is not the selected mode.
            if (!SettingsHelper.isRelightingSelected()) return;
            int status = depthStatus.getStatus();
            RelightingOverlayComponent.this.setState(status);
        }
    };

    @Override
    public void onUpdate(Notifier.TYPE type, Object arg) {
        // Called after each applied preview, it recomputes positions from the current preview
        // rectangle and the top bar and slider bounds.
        if (!isTexInitialized()) return;
        if (!SettingsHelper.isRelightingSupportedOnDevice()) return;
        updateLayout();
    }

    /**
     * Left empty; layout updates come from APPLY_PREVIEW_DONE instead.
     */
    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {

    }
}
