/*
 * Draws a grid overlay over the camera preview and decides, from camera state-machine events, when
 * it shows and which pattern it uses. loadTextures builds a hidden GridTexture. stateChanged hides
 * the grid when entering states such as settings, gallery or error. On entering or re-entering an
 * idle state it reads the grid settings through setGuideType and applies the resulting mEnabled as
 * visibility. mUpdateFlag carries a pending refresh from leaving MODE_HIDE_UI to the next idle
 * entry, and onDraw draws the grid with the projection and view matrices.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.GridTexture;

import java.util.Collection;

/**
 * A component that manages the drawings of composition guide.
 */
public class CompositionGuide extends iGlComponent {
    private static final boolean DEBUG = Util.DEBUG;
    private static final String TAG = CompositionGuide.class.getSimpleName();

    /**
     * Padding and line width are in density-independent units; loadTextures multiplies both by the
     * surface density, so at a density of 3 the grid gets 12 px padding and 3 px lines.
     */
    private static final int PADDING = 4;
    private static final float ALPHA = 0.6f;
    private static final int LINE_WIDTH = 1;

    private GridTexture mGrid;
    /**
     * Set on leaving MODE_HIDE_UI outside MODE_PHOTO_SEGMENTATION, so the next idle entry refreshes the guide even
     * during a camera or mode switch. It is cleared once the update is applied or the guide is
     * hidden.
     */
    private volatile boolean mUpdateFlag;
    /**
     * Whether the grid should be shown. setGuideType computes it from the assistive grid and
     * composition guide settings, and stateChanged then applies it as the grid's visibility.
     */
    private boolean mEnabled;

    CompositionGuide(iTextureManager tm, iRenderer renderer) {
        super(tm, renderer);
    }

    @Override
    protected boolean loadTextures() {
        mGrid = new GridTexture(mRenderer);
        mGrid.setPadding(PADDING * mRenderer.getSurfaceDensity());
        mGrid.setAlpha(ALPHA);
        mGrid.setColor(GlToolBox.Color.WHITE);
        mGrid.setLineWidth(LINE_WIDTH * mRenderer.getSurfaceDensity());
        // The grid starts hidden, so nothing shows until an idle state is entered with a guide
        // enabled.
        mGrid.setVisibility(false);
        mGrid.loadTexture();
        return true;
    }

    @Override
    protected void unloadTextures() {
        mGrid.unloadTexture();
        // Clears every pending post on mHandler, so a queued re-entry update does not run after
        // the grid is unloaded.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Covers every key that stateChanged tests: the hiding states, the four idle states, and
        // MODE_HIDE_UI, whose exit defers an update.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(FirstUseStates.FIRST_USE_KEY,
                        CameraModeSwitch.MODE_HIDE_UI_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        ProPhotoStates.PRO_PHOTO_IDLE_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        PhotoStates.PHOTO_IDLE_KEY,
                        ProWheelStates.PRO_WHEEL_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        VideoStates.VIDEO_IDLE_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Events are ignored until textures are initialized; nothing is recorded, so a
        // MODE_HIDE_UI exit seen before then sets no pending update.
        if (!isTexInitialized()) {
            return;
        }

        // Entering any of these states hides the grid. This test runs first, so the idle and
        // MODE_HIDE_UI branches below only see events that enter none of them.
        if (StateHelper.isEnteringAppClosing(event)
                || event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(FirstUseStates.FIRST_USE_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || event.isEntering(ProWheelStates.PRO_WHEEL_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            mGrid.setVisibility(false);
            mUpdateFlag = false;
        } else {
            if (event.isEntering(PhotoStates.PHOTO_IDLE_KEY)
                    || event.isEntering(ProPhotoStates.PRO_PHOTO_IDLE_KEY)
                    || event.isEntering(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY)
                    || event.isEntering(VideoStates.VIDEO_IDLE_KEY)) {
                // Entering idle as part of a camera or mode switch, or while in MODE_PHOTO_SEGMENTATION, keeps the
                // current grid unless a deferred update is pending.
                if ((CameraModeSwitch.isUseCaseAny(event.getContext(),
                        Constants.UseCase.CAMERA_SWITCH,
                        Constants.UseCase.CAMERA_AND_MODE_SWITCH,
                        Constants.UseCase.MODE_SWITCH,
                        Constants.UseCase.MONO_SWITCH)
                        || SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION)) && !mUpdateFlag) {
                    // Example: an idle entry whose use case is CAMERA_SWITCH returns here when no
                    // flag is pending, and the grid keeps its previous type and visibility. If a
                    // MODE_HIDE_UI exit set the flag first, the grid is refreshed instead.
                    return;
                }

                // setGuideType must run first, because it computes the mEnabled value applied on
                // the next line.
                setGuideType();
                mGrid.setVisibility(mEnabled);
                // Clearing the flag consumes the deferred update, so later switch-related idle
                // entries again keep the grid as it is.
                mUpdateFlag = false;
            } else if (event.isReentering(PhotoStates.PHOTO_IDLE_KEY)
                    || event.isReentering(ProPhotoStates.PRO_PHOTO_IDLE_KEY)
                    || event.isReentering(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY)
                    || event.isReentering(VideoStates.VIDEO_IDLE_KEY)) {
                // Updates on re-entry are posted to the handler, and the MODE_PHOTO_SEGMENTATION check is made
                // when the post runs, not when the event arrives.
                mHandler.post(() -> {
                    // Runs when the handler processes the post, outside the lock held by
                    // stateChanged; this path neither reads nor clears mUpdateFlag.
                    if (!SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION)) {
                        setGuideType();
                        mGrid.setVisibility(mEnabled);
                    }
                });
            } else if (event.isExiting(CameraModeSwitch.MODE_HIDE_UI_KEY)) {
                // Handle the case when settings change while this component is not rendering.
                // We need to defer update the composition guide configurations,
                // until it starts to render again.
                if (!SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION)) {
                    // In MODE_PHOTO_SEGMENTATION nothing is deferred, which matches the idle
                    // branch that keeps the grid in that mode unless the flag is set.
                    mUpdateFlag = true;
                }
            }
        }
    }

    @Override
    public void onDraw(float[] projection, float[] view, float[] model) {
        // Only the projection and view matrices reach the grid; the model matrix is not applied.
        mGrid.draw(projection, view);
    }

    @Override
    public boolean onPreDraw(float[] projection, float[] view, float[] model) {
        // Reports the grid's visibility, so a hidden grid signals there is nothing to draw.
        return mGrid.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize old, PreviewSize size) {
    }

    /**
     * Set the guide line type.
     */
    private void setGuideType() {
        // When textures are not initialized it returns before touching mGrid, and mEnabled keeps
        // its previous value.
        if (!isTexInitialized()) {
            return;
        }
        // The assistive grid setting is read as a Boolean. When it is true it forces grid type 2
        // and the composition guide setting is not read.
        mEnabled = (Boolean) SettingsManager.get(SettingsManager.ASSISTIVE_GRID).getValue();
        // The grid bounds are recomputed from the current preview rectangle each time this method
        // runs.
        mGrid.setRect(getPreviewDisplayRect().mRectF);
        int type;
        if (mEnabled) {
            // The assistive grid overrides the composition guide setting.
            type = 2;
        } else {
            type = (Integer) SettingsManager.get(SettingsManager.COMPOSITION_GUIDE).getValue();
            // A composition guide value of 0 disables the grid and any other value enables it. A
            // value outside 1 to 5 falls to the switch default, so the grid keeps its previous
            // type.
            mEnabled = type != 0;
        }

        if(DEBUG){
            Log.d(TAG, "setGuideType: mEnabled = " + mEnabled + ", type = " + type);
        }

        // Setting values 3 and 4 map to swapped grid texture types.
        switch (type) {
            // Example: a composition guide value of 3 with the assistive grid off gives mEnabled
            // true and grid type 4; values 1, 2 and 5 pass through unchanged.
            case 1:
                mGrid.setGridType(1);
                break;
            case 2:
                mGrid.setGridType(2);
                break;
            case 3:
                mGrid.setGridType(4);
                break;
            case 4:
                mGrid.setGridType(3);
                break;
            case 5:
                mGrid.setGridType(5);
                break;
            default:
                break;
        }
    }

    /**
     * Get the preview display rectangle.
     *
     * @return RectWrapper - A rectangle wrapper that contains the rectangle of the preview display area.
     */
    private RectWrapper getPreviewDisplayRect() {
        float l, r, b, t;

        // The preview rectangle is copied into a new RectF, so the offsets below do not alter the
        // app's rectangle.
        RectF previewRect = new RectF(CameraApp.getInstance().getPreviewRect());
        PointF viewSize = new PointF(mViewSize.width, mViewSize.height);

        // Get the location of the layout relative to the view center, with y pointing up
        l = previewRect.left - viewSize.x / 2.0f;
        // Example: in a 1080 by 2400 view with a preview from (0, 300) to (1080, 1740), l is -540
        // and r is 540. b is 2400 - 300 - 1200 = 900 and t is 2400 - 1740 - 1200 = -540, so b
        // holds the upper edge and t the lower one in y-up space.
        b = viewSize.y - previewRect.top - viewSize.y / 2.0f;
        r = previewRect.right - viewSize.x / 2.0f;
        t = viewSize.y - previewRect.bottom - viewSize.y / 2.0f;

        // The values are passed in l, b, r, t order, and setGuideType hands the result's mRectF to
        // the grid.
        return new RectWrapper(l, b, r, t);
    }

}
