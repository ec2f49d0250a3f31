/*
 * Shows a "loading image" text with an indeterminate spinner while the gallery-opening state
 * lasts, but only once it has lasted DELAY ms. Entering the state posts a delayed task. Leaving it
 * clears mShouldAnimate and hides both textures at once. A per-entry counter keeps a delayed task
 * from an earlier entry from showing the loader during a later one. onRotate places the text
 * beside or below the spinner for the current orientation.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.Layout;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.ui.widgets.gl.textures.IndeterminateSpinnerTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.Collection;

class CircularIndeterminateSpinner extends iGlComponent {

    private static final String TAG = CircularIndeterminateSpinner.class.getSimpleName();

    /** Length of time to wait before showing the loading indicator. */
    private static final long DELAY = 400; // 0.4 seconds

    /** Size of the area around the spinner that the loading text is offset from. */
    private static final float CIRCLE_SIZE = 75;

    /** Size of the {@link IndeterminateSpinnerTexture progress spinner}. */
    private static final float LOADING_PROGRESS_SIZE = 70;

    /** Thickness of the {@link IndeterminateSpinnerTexture progress spinner}. */
    private static final float LOADING_PROGRESS_THICKNESS = 4;

    /**
     * Inner and outer ring radii as fractions of the spinner size: 0.5 - 4 / 70 ≈ 0.443 up to 0.5,
     * i.e. a ring 4 units thick on a 70-unit square.
     */
    private static final float[] LOADING_PROGRESS_RADII = {
            0.5f - (LOADING_PROGRESS_THICKNESS / LOADING_PROGRESS_SIZE), 0.5f
    };

    /**
     * Sweep from 0 to 360 degrees, a full circle.
     */
    private static final float[] LOADING_PROGRESS_ANGLES = { 0, 360 };

    /** Padding between the loading text and the spinner. */
    private static final float TEXT_TO_ICON_PADDING = 30;

    private static final float TEXT_SIZE = 16;

    /** Loading indicator animates while true, including during the delay period. */
    private volatile boolean mShouldAnimate = false;

    /** Counts entries into the opening state so that only the latest delayed task shows the loader. */
    private volatile int mOpeningCount = 0;

    private IndeterminateSpinnerTexture mSpinner;

    private TextTexture mTextTexture;

    /**
     * Read from the renderer in loadTextures; it multiplies every size and offset here.
     */
    private float mDensity;

    /**
     * @param textureManager Object used to load and unload the textures associated from
     *         this component.
     * @param renderer the parent renderer
     */
    CircularIndeterminateSpinner(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(GalleryStates.GALLERY_OPENING_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> stateChange) {
        if (stateChange.isEntering(GalleryStates.GALLERY_OPENING_KEY)) {
            mShouldAnimate = true;
            // For example, entering (count 1), leaving and entering again (count 2) within 400 ms
            // makes the first task see 1 != 2 and return, so only the second one shows the loader.
            final int openingCount = ++mOpeningCount;
                mHandler.postDelayed(() -> {
                    /*
                     * mShouldAnimate is set to false if the gallery opening
                     * state is exited before the delay.
                     */
                    if (!mShouldAnimate || openingCount != mOpeningCount) {
                        return;
                    }

                    mTextTexture.setVisibility(true);
                    // Re-lays out the text for the orientation current when it appears, which may
                    // differ from the one at entry.
                    onRotate(mOrientation);
                    mSpinner.setVisible(true);
                }, DELAY);

        } else if (stateChange.isExiting(GalleryStates.GALLERY_OPENING_KEY)) {
            mShouldAnimate = false;
            mTextTexture.setVisibility(false);
            mSpinner.setVisible(false);
        }
    }

    @Override
    public synchronized boolean loadTextures() {
        mDensity = mRenderer.getSurfaceDensity();

        //text
        CameraApp app = CameraApp.getInstance();
        mTextTexture = new TextTexture(
                mRenderer, app.getString(R.string.dialog_loading_image),
                TEXT_SIZE, Color.WHITE, 0);
        mTextTexture.setShadowLayer(1, 1, 1, Color.BLACK);
        mTextTexture.loadTexture();
        mTextTexture.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        mTextTexture.setVisibility(false);

        //loading spinner
        mSpinner = new IndeterminateSpinnerTexture(
                mRenderer,
                this,
                LOADING_PROGRESS_ANGLES,
                LOADING_PROGRESS_RADII);
        // The spinner is sized in density-scaled units, e.g. 70 * 2 = 140 at density 2, placed at
        // the origin and rotated -90 degrees about z.
        mSpinner.setLayoutSize(new PointF(
                LOADING_PROGRESS_SIZE * mDensity,
                LOADING_PROGRESS_SIZE * mDensity));
        mSpinner.loadTexture();
        mSpinner.setPostRotation(-90, 0, 0, 1);
        mSpinner.setPostTranslation(0, 0, 0);
        mSpinner.setVisible(false);

        // Lays out the text for the current orientation; onRotate returns early unless the
        // textures count as initialized.
        onRotate(mOrientation);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        mTextTexture.unloadTexture();
        mSpinner.unloadTexture();
    }

    @Override
    public boolean onPreDraw(
            float[] viewProjMatrix,
            float[] modelMatrixToSurfaceVC,
            float[] modelMatrixToClipVC) {
        // Steps the spinner's animation each frame; the return value depends only on the spinner's
        // visibility, not the text's.
        mSpinner.onPreDraw(viewProjMatrix, modelMatrixToClipVC);
        return mSpinner.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        onRotate(mOrientation);
    }

    @Override
    public synchronized void onDraw(
            float[] viewProjMatrix,
            float[] modelMatrixToSurfaceVC,
            float[] modelMatrixToClipVC) {
        // Both textures are drawn with the origin view matrix from CameraPreview rather than the
        // viewProjMatrix passed in.
        mTextTexture.draw(CameraPreview.getViewMatrixOrigin(), modelMatrixToClipVC);
        mSpinner.draw(CameraPreview.getViewMatrixOrigin(), modelMatrixToClipVC);
    }

    @Override
    public void onRotate(int rotate) {
        super.onRotate(rotate);

        if (!isTexInitialized()) {
            return;
        }

        // At 0 or 180 the text sits on the vertical axis, otherwise on the horizontal one, and 180
        // or 270 flips the sign. With density 2 the offset is 75 * 2 / 2 + 30 * 2 = 135: y = -135
        // at 0, +135 at 180, x = +135 at 90 and -135 at 270.
        final boolean stackedVertically = (mOrientation == 0) || (mOrientation == 180);
        final float textOrientation = (mOrientation == 180) || (mOrientation == 270) ? -1 : 1;

        mTextTexture.setDisplayOrientation(mOrientation);
        if (stackedVertically) {
            mTextTexture.setPostTranslation(0, textOrientation *
                    (((-CIRCLE_SIZE * mDensity) / 2) - (TEXT_TO_ICON_PADDING * mDensity)), 0);
        } else {
            mTextTexture.setPostTranslation(textOrientation *
                    (((CIRCLE_SIZE * mDensity) / 2) + (TEXT_TO_ICON_PADDING * mDensity)), 0, 0);
        }
        mTextTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
    }
}
