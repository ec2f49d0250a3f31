/*
 * Draws a full-width button row: a transparent rounded background that turns the pressed color
 * while touched, text on the left, an icon at the right edge and an optional gray line along the
 * bottom. loadTexture sizes the row from mViewSize and the density, so setViewSize must come
 * first, and updateTranslations reads that size, so it must follow loadTexture. Touch down and up
 * switch the background color through setPressed. A single tap hands the action from setAction to
 * onAction, which is empty here for the owner to fill in. Text, pressed and alpha changes notify
 * the observer so the list redraws.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.text.Layout;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class AlwaysAwareMoreResultsButtonTexture extends Texture {

    @SuppressWarnings("unused")
    private static final String TAG = AlwaysAwareMoreResultsButtonTexture.class.getSimpleName();

    private final static float BACKGROUND_PADDING = 16.0f;

    // text size
    private static final float TEXT_SIZE = 14.0f;

    // the amount to round the corners
    private static final float BUTTON_ROUNDING = 8.0f;

    /**
     * Given in dp: 40 at density 3 is 120 pixels.
     */
    private static final float BUTTON_HEIGHT = 40.0f;

    private PointF mLayoutSize;

    private PreviewSize mViewSize;

    private RoundedRectangleTexture mBackground;

    private ResourceTexture mIcon;

    private TextTexture mText;

    private LineTexture mLine;

    /**
     * Keeps the line's visibility so loadTexture can reapply it, which lets setDrawLine be called
     * before loading.
     */
    private boolean mDrawLine;

    private static final float ROUNDING_RADIUS = 0.2f;

    private static final float LINE_WIDTH = 0.5f;

    private final static int PRESSED_COLOR = CameraApp.getInstance().getColor(
            R.color.wheel_background);

    private final static int ACTION_COLOR = CameraApp.getInstance().getColor(
            R.color.amazon_call_to_action);

    private TidbitAction mAction;

    private ListAdapter.DataSetObserver mObserver;

    AlwaysAwareMoreResultsButtonTexture(iRenderer renderer, int resource, String text) {
        super(renderer);

        mBackground = new RoundedRectangleTexture(mRenderer, new int[] {
                Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT
        }, false, ROUNDING_RADIUS);

        mIcon = new ResourceTexture(mRenderer, resource);
        mText = new TextTexture(mRenderer, text, TEXT_SIZE, ACTION_COLOR, 0);
        mText.setTextAlign(Layout.Alignment.ALIGN_NORMAL);

        mLine = new LineTexture(mRenderer, GlToolBox.Color.LN_GRAY);
        mDrawLine = false;
    }

    @Override
    public void loadTexture() {
        // Width is the view width minus 16 dp on each side, height is 40 dp: at 1080 and density 3
        // that is 984 by 120.
        mLayoutSize = new PointF(mViewSize.width - (mRenderer.getSurfaceDensity() * 2
                * BACKGROUND_PADDING), (BUTTON_HEIGHT * mRenderer.getSurfaceDensity()));
        mBackground.loadTexture();
        mBackground.setVisibility(true);
        mIcon.loadTexture();
        mIcon.loadResource();
        mIcon.setVisibility(true);
        mText.loadTexture();
        mText.setVisibility(true);
        mLine.loadTexture();
        mLine.setVisibility(mDrawLine);
        setClickable(true);
    }

    @Override
    public void unloadTexture() {
        mBackground.unloadTexture();
        mIcon.unloadTexture();
        mText.unloadTexture();
        mLine.unloadTexture();
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] frustumAspect) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        mBackground.draw(mMvpMatrix, frustumAspect);
        mIcon.draw(mMvpMatrix, frustumAspect);
        mText.draw(mMvpMatrix, frustumAspect);

        // The line is drawn last so it stays visible over the background.
        mLine.draw(mMvpMatrix, frustumAspect);
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
    }

    @Override
    public PointF getLayoutSize() {
        return mLayoutSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        float halfWidth = getLayoutSize().x / 2;
        float halfHeight = getLayoutSize().y / 2;
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;
    }

    public void setText(String string) {
        mText.setText(string);
        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    public void setDrawLine(boolean draw) {
        mDrawLine = draw;
        mLine.setVisibility(draw);
    }

    public void setIcon(int resource) {
        mIcon.setResource(resource);
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    protected void onTouchDown(PointF point, long eventTime) {
        // The touch is not canceled, so the gesture can still finish as a tap.
        setPressed(true, false);
    }

    @Override
    protected void onTouchUp(PointF point, long downTime, long upTime) {
        setPressed(false, false);
    }

    @Override
    protected void onSingleTap(PointF p, long downTime, long eventTime) {
        // The action is null unless setAction was called first.
        onAction(mAction);
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        return super.onUiEvent(undoMotionEventTransforms(ev));
    }

    public void onAction(TidbitAction action) {
        // To be filled out by owner
    }

    /**
     * Both states paint the same color on all four corners; cancelTouch optionally stops the
     * current gesture, and the observer is notified either way.
     */
    public void setPressed(boolean pressed, boolean cancelTouch) {
        if (pressed) {
            mBackground.setColors(
                    new int[] {
                            PRESSED_COLOR, PRESSED_COLOR, PRESSED_COLOR, PRESSED_COLOR
                    });
        } else {
            mBackground.setColors(
                    new int[] {
                            Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT,
                            Color.TRANSPARENT
                    });
        }

        if (cancelTouch) {
            mTouchBehavior.cancel();
        }

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    public void setResource(int resource) {
        mIcon.setResource(resource);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mBackground.setAlpha(alpha);
        mIcon.setAlpha(alpha);
        mText.setAlpha(alpha);
        mLine.setAlpha(alpha);

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    public void setAction(TidbitAction action) {
        mAction = action;
    }

    public void updateTranslations() {
        final float padding = BACKGROUND_PADDING * mRenderer.getSurfaceDensity();

        // update background
        mBackground.setPostScale(mLayoutSize.x / 2.0f, mLayoutSize.y / 2.0f, 1.0f);
        mBackground.setVisibility(true);
        mBackground.setAbsoluteRadius(BUTTON_ROUNDING * mRenderer.getSurfaceDensity());

        // update translations for text and icon
        mText.setPostTranslation(-mLayoutSize.x / 2 + mText.getLayoutSize().x / 2 + padding, 0.0f,
                0.0f);

        // Puts the icon's right edge one padding inside the right edge: center = 492 - w / 2 - 48.
        mIcon.setPostTranslation(mLayoutSize.x / 2 - mIcon.getLayoutSize().x / 2 - padding, 0.0f,
                0.0f);

        // update line
        mLine.setLineWidth(LINE_WIDTH * mRenderer.getSurfaceDensity());
        // The line runs along the bottom edge, from (-492, -60) to (492, -60) at density 3, with a
        // width of 0.5 dp, which is 1.5 pixels.
        mLine.setVerts(new Vector3F(-mLayoutSize.x / 2, -mLayoutSize.y / 2, 0.0f), new Vector3F(
                mLayoutSize.x / 2, -mLayoutSize.y / 2, 0.0f));
    }
}
