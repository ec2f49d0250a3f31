/*
 * A GL button that draws a rounded-rectangle background with an icon on top and tints the
 * background while it is pressed. loadTexture must run before any layout, because it reads the
 * surface density, loads both child textures and sets the default density-scaled size.
 * setLayoutSize then rescales the background and keeps the icon aligned with it. Touch down, touch
 * up and single tap switch the pressed colors, and each pressed-state or alpha change notifies the
 * observer, if one is set, so the owning list redraws. A tap also passes the current action to
 * onActionClick, which subclasses override.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class AlwaysAwareActionButtonTexture extends Texture {

    private static final float BUTTON_HEIGHT = 30f;
    private static final float BUTTON_WIDTH = 40f;
    private static final int PRESSED_COLOR = CameraApp.getInstance().getColor(R.color.wheel_background);
    private static final float RADIUS = 5f;
    private static final String TAG = "AlwaysAwareActionButtonTexture";
    private ListAdapter.DataSetObserver mObserver;
    private float mDensity;
    private RoundedRectangleTexture mBackground;
    private ResourceTexture mIcon;
    private PointF mLayoutSize;
    private TidbitAction mAction;

    public AlwaysAwareActionButtonTexture(final iRenderer renderer, final int iconResourceId) {
        super(renderer);

        // The background starts with all-zero corner colors, the same array setPressed restores on
        // release, so the unpressed look matches the initial one.
        mBackground = new RoundedRectangleTexture(mRenderer,
                new int[] {
                        0, 0, 0, 0
                    }, false, 0.2f);
        mIcon = new ResourceTexture(mRenderer, iconResourceId);
    }

    @Override
    public void loadTexture() {
        mDensity = mRenderer.getSurfaceDensity();

        mBackground.loadTexture();
        mBackground.setVisibility(true);

        mIcon.loadTexture();
        mIcon.setVisibility(true);

        // Default size in pixels: at density 2 this gives 80 x 60. The card replaces it through
        // setLayoutSize.
        mLayoutSize = new PointF(BUTTON_WIDTH * mDensity, BUTTON_HEIGHT * mDensity);

        setClickable(true);
    }

    @Override
    public void unloadTexture() {
        mBackground.unloadTexture();
        mIcon.unloadTexture();
    }

    @Override
    protected void onDraw(final float[] viewProjectionMatrix, final float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewProjectionMatrix);

        // Both children are drawn with the same MVP matrix, so they share this button's transform,
        // with the background drawn first and the icon after it.
        mBackground.draw(mMvpMatrix, projectionMatrix);
        mIcon.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public PointF getLayoutSize() {
        return mLayoutSize;
    }

    public void setLayoutSize(final PointF layoutSize) {
        mLayoutSize = layoutSize;
        updateTranslations();
    }

    @Override
    public synchronized RectWrapper getRect() {
        // The rect is centered on the origin. A size of 80 x 60 gives left -40, top 30, right 40
        // and bottom -30.
        final float halfWidth = getLayoutSize().x / 2.0f;
        final float halfHeight = getLayoutSize().y / 2.0f;
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    public void setObserver(final ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    protected void onTouchDown(final PointF absScreenPoint, final long time) {
        setPressed(true, false);
    }

    @Override
    protected void onTouchUp(final PointF absScreenPoint, final long downTime, final long upTime) {
        setPressed(false, false);
    }

    /**
     * cancelTouch is passed as true by the card's resetTouchFeedback, so the gesture in progress
     * is abandoned as well as the highlight being cleared.
     */
    public void setPressed(final boolean pressed, final boolean cancelTouch) {
        if (pressed) {
            mBackground.setColors(
                    new int[] {
                            PRESSED_COLOR, PRESSED_COLOR, PRESSED_COLOR, PRESSED_COLOR
                    });
        } else {
            mBackground.setColors(new int[] {
                    0, 0, 0, 0
            });
        }

        if (cancelTouch) {
            mTouchBehavior.cancel();
        }

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    @Override
    protected void onSingleTap(final PointF absScreenPoint, final long downTime,
            final long upTime) {
        // The button stays in the pressed color after a tap. Only a later touch-up or the card's
        // resetTouchFeedback clears it.
        setPressed(true, false);
        onActionClick(mAction);
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        // Maps the event into this texture's orientation-adjusted coordinates before the base
        // class hit-tests it.
        ev = undoMotionEventTransforms(ev);
        return super.onUiEvent(ev);
    }

    public void setResource(final int resource) {
        mIcon.setResource(resource);
    }

    @Override
    public synchronized void setAlpha(final float alpha) {
        super.setAlpha(alpha);
        mBackground.setAlpha(alpha);
        mIcon.setAlpha(alpha);
        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    /**
     * The action must be non-null, because its icon is read at once to replace the button's
     * resource.
     */
    public void setAction(final TidbitAction action) {
        mAction = action;
        setResource(mAction.mResource.getIcon());
    }

    /**
     * Depends on mDensity and mLayoutSize, so loadTexture must run first. The background is scaled
     * by half the layout size on each axis, matching the half-extents used by getRect, and the
     * icon copies the background's translation so it stays centered over it.
     */
    public void updateTranslations() {
        // Setup background
        mBackground.setPostScale(mLayoutSize.x / 2, mLayoutSize.y / 2, 1);
        mBackground.setVisibility(true);
        mBackground.setAbsoluteRadius(mDensity * RADIUS);

        // Setup icon
        mIcon.setPostTranslation(mBackground.getPostTranslation());
    }

    public void onActionClick(final TidbitAction action) {
        // Overridden by subclasses to handle the click
    }
}
