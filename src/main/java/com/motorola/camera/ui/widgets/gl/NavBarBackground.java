/*
 * Draws a solid bar in the nav_bar_bg color across the bottom of the GL view and shows or hides it
 * as the camera state machine moves between states. The constructor creates the FrameTexture.
 * loadTextures and onSurfaceChanged size it to the full view width and place it against the lower
 * edge, using a height built from layout metrics and screen density. stateChanged receives
 * transitions for the keys returned by getStatesToListenFor and switches the texture's visibility.
 * onPreDraw lets drawing happen only while the texture is visible. On mode switches, the two
 * preview-size fields compare the current preview size with the previous one, so that visibility
 * depends on whether the size changed.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.PreviewSize.AspectRatio;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.modes.PanoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;

import java.util.Collection;

public class NavBarBackground extends iGlComponent {
    private final static String TAG = NavBarBackground.class.getSimpleName();

    protected FrameTexture mTexture;

    /**
     * Resolved once, when the class is initialized, from the application's resources, so a
     * CameraApp instance must already exist by then.
     */
    public final static int BACKGROUND_COLOR = CameraApp.getInstance()
            .getColor(R.color.nav_bar_bg);

    /**
     * mLastPreviewSize is only updated on entering MODE_SHOW_UI, while mCurrentPreviewSize is
     * refilled from settings on each mode event rather than reallocated.
     */
    private PreviewSize mLastPreviewSize = new PreviewSize(), mCurrentPreviewSize = new PreviewSize();

    protected NavBarBackground(
            @NonNull iTextureManager textureManager,
            @NonNull iRenderer renderer) {
        super(textureManager, renderer);
        mTexture = new FrameTexture(mRenderer, BACKGROUND_COLOR, false);
        // Stored in a static field, so every instance and both static height helpers use the
        // density of the most recently constructed renderer; before any construction it is 0 and
        // getNavBarBackgroundHeight returns 0.
        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // Example: capture bar 100, margin 20, density 2 gives (100 + 20 + 48) * 2 / 2 = 168,
        // which is half of a 336-pixel bar.
        final float properlyHeight = getProperlyHeight();

        mTexture.loadTexture();
        mTexture.setVisibility(true);
        mTexture.setDisplayOrientation(mOrientation);
        mTexture.setPreRotation(0.0F, 0.0F, 0.0F, 1.0F);
        mTexture.setPreScale(mViewSize.width, properlyHeight, 1.0F);
        // Moves the center up from the bottom edge (-height / 2) by the half-height, so a quad
        // extending that far either side of its center rests on the edge; for a 2000-high view and
        // 168 this is y = -832, at z = -1.
        mTexture.setPreTranslation(0.0F, -mViewSize.height / 2.0F
                + properlyHeight, -1.0F);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing is released if the textures were never initialized, so calling unload before
        // load does no harm.
        if (!isTexInitialized()) {
            return;
        }
        mTexture.unloadTexture();
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // Each of these twelve keys is tested in stateChanged, and stateChanged tests no key
        // outside this set.
        return new StateKeyCollectionBuilder()
                .add(CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_SETUP_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        PanoStates.PANO_IDLE_KEY,
                        PanoShotStates.PS_CAPTURE_KEY,
                        PhotoRollStates.PHOTO_ROLL_KEY,
                        SettingsStates.SETTINGS_OPENED_KEY,
                        SingleShotStates.SS_CAPTURE_KEY,
                        SingleShotStates.SS_MCF_CAPTURE_KEY,
                        SmartCameraStates.SMART_CAMERA_KEY,
                        VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY,
                        VideoStates.VIDEO_IDLE_KEY
                        )
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // This first chain handles single-shot capture: the bar hides only when the hide-all-UI
        // setting is on, and reappears on capture exit or on entering video or pano idle, but only
        // if it was hidden.
        if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY)
                || event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            if (SettingsHelper.shouldHideAllUi()) {
                mTexture.setVisibility(false);
            }
        } else if ((event.isExiting(SingleShotStates.SS_CAPTURE_KEY)
                || event.isExiting(SingleShotStates.SS_MCF_CAPTURE_KEY)
                || event.isEntering(VideoStates.VIDEO_IDLE_KEY)
                || event.isEntering(PanoStates.PANO_IDLE_KEY))
                && !mTexture.isVisible()) {
            mTexture.setVisibility(true);

        }

        // This second chain is independent of the first and runs after it for the same event, so
        // its result wins. Entering any overlay state hides the bar, and exiting four of them
        // shows it again. Entering video capture configuration or pano capture also hides it, with
        // no matching exit case here.
        if (event.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPENED_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_KEY)
                || event.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                || event.isEntering(PanoShotStates.PS_CAPTURE_KEY)) {
            mTexture.setVisibility(false);
        } else if (event.isExiting(MultiShotStates.MULTI_SHOT_KEY)
                || event.isExiting(PhotoRollStates.PHOTO_ROLL_KEY)
                || event.isExiting(SettingsStates.SETTINGS_OPENED_KEY)
                || event.isExiting(SmartCameraStates.SMART_CAMERA_KEY)) {
            mTexture.setVisibility(true);
        } else if (event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)) {
            mCurrentPreviewSize.set(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());
            // Square previews always hide the bar. Standard previews hide it only when the size
            // differs from the last one, so returning with the same standard size shows it.
            // Example: last 16:9, now standard, hidden; next show-UI with that same standard size,
            // shown.
            if (((!mCurrentPreviewSize.equals(mLastPreviewSize)) && PreviewSize.isAspectRatio(mCurrentPreviewSize, AspectRatio.STANDARD))
                || PreviewSize.isAspectRatio(mCurrentPreviewSize, AspectRatio.SQUARE)) {
                mTexture.setVisibility(false);
            } else {
                mTexture.setVisibility(true);
            }
            // Recorded after the decision, so the comparison above uses the size from the previous
            // MODE_SHOW_UI entry.
            mLastPreviewSize.set(mCurrentPreviewSize);
        } else if (event.isExiting(CameraModeSwitch.MODE_SETUP_KEY)) {
            mCurrentPreviewSize.set(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());
            // On leaving setup, the bar is only forced visible here, never hidden, when the new
            // size has one of the wide ratios and differs from the size recorded at the last
            // show-UI entry.
            if ((PreviewSize.isAspectRatio(mCurrentPreviewSize, AspectRatio.HD_WIDESCREEN)
                || PreviewSize.isAspectRatio(mCurrentPreviewSize, AspectRatio.EQUIRECTANGULAR)
                || PreviewSize.isAspectRatio(mCurrentPreviewSize, AspectRatio.RECTANGLE)
                || PreviewSize.isAspectRatio(mCurrentPreviewSize, AspectRatio.RECTANGLE19P5V9)
                || PreviewSize.isAspectRatio(mCurrentPreviewSize, AspectRatio.RECTANGLE21V9)
                || PreviewSize.isAspectRatio(mCurrentPreviewSize, AspectRatio.RECTANGLE18V7P7))
                    && !mCurrentPreviewSize.equals(mLastPreviewSize)) {
                mTexture.setVisibility(true);
            }
        }
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] projectionMatrix, float[] transformMatrix) {
        // Returning the visibility flag is how a hidden bar skips onDraw.
        return mTexture.mVisible;
    }

    @Override
    public void onSurfaceChanged(PreviewSize surfaceSize, PreviewSize previewSize) {

        final float properlyHeight = getProperlyHeight();

        mTexture.setPreScale(mViewSize.width, properlyHeight, 1.0F);
        mTexture.setPreTranslation(0.0F, -mViewSize.height / 2.0F
                + properlyHeight, -1.0F);
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix,
            float[] transformMatrix) {
        if (!mRenderer.isCliDisplay()) {
            // The fixed origin view matrix is used in place of the viewMatrix argument, so the bar
            // stays screen-anchored whatever view matrix is passed in.
            mTexture.draw(CameraPreview.getViewMatrixOrigin(), transformMatrix);
        }
    }

    @Override
    public Vector3F getPosition() {
        return new Vector3F(mTexture.getPreTranslation());
    }

    @Override
    public PointF getLayoutSize() {
        // The height is doubled because getProperlyHeight yields only half the bar.
        return new PointF(mViewSize.width, getProperlyHeight() * 2);
    }

    private static float mDensity;

    // Half of the background height in pixels
    private static float getProperlyHeight() {
        return (LayoutManager.getCaptureBarHeight() + LayoutManager
                .getTsbMarginHeight() + 48) * mDensity / 2.0F;
    }

    /**
     * Same full height as getLayoutSize, but available statically once the density has been set by
     * a constructor.
     */
    public static float getNavBarBackgroundHeight() {
        return getProperlyHeight() * 2;
    }
}
