package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * A texture responsible for rendering the toolbar texture of settings screen
 */
public class ToolbarTexture extends Texture {

    /**
     * The height of the frame and text contents
     */
    public static final float HEADER_HEIGHT = 64.0f;

    /**
     * The height of the text
     */
    private static final float HEADER_FONT_SIZE = 20.0f;

    /**
     * The margin between the side and the icon, in density-independent pixels.
     */
    private static final float ICON_MARGIN = 24.0f;

    /**
     * The margin between the side and the title, in density-independent pixels.
     */
    private static final float TITLE_MARGIN = 100.0f;

    /**
     * This value is in density-independent pixels and is scaled by the surface density before use.
     */
    public static final float TOUCH_SLOP = 8.0f;

    /**
     * The texture that renders the background of the toolbar
     */
    private FrameTexture mBackgroundTexture;

    /**
     * The texture that renders the back arrow of the toolbar
     */
    private ResourceTexture mBackArrowTexture;

    /**
     * The texture responsible for the toolbar title
     */
    private TextTexture mTitleTexture;

    private PreviewSize mViewSize;

    private float mDensity;

    public ToolbarTexture(iRenderer renderer, String title, int fontColor, int backgroundColor){
        super(renderer);

        mBackgroundTexture = new FrameTexture(mRenderer, backgroundColor, true);
        mBackArrowTexture = new ResourceTexture(mRenderer, 54) {
            @Override
            protected void onSingleTap(PointF pressLoc, long pressTime, long currTime) {
                // The back arrow goes back as the back key does.
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY));
            }
        };
        mTitleTexture = new TextTexture(mRenderer, title, HEADER_FONT_SIZE, fontColor, 0);

        // This starts the model matrix as identity, so the toolbar draws untransformed until
        // something moves it.
        Matrix.setIdentityM(mMMatrix, 0);
        mDensity = mRenderer.getSurfaceDensity();
        mBackArrowTexture.setTouchSlop(mDensity * TOUCH_SLOP);
        mBackArrowTexture.setClickable(true);
    }

    public void setViewSize(PreviewSize viewSize) {
        // layout() dereferences mViewSize, so this must be called before loadTexture().
        mViewSize = viewSize;
        layout();
    }

    @Override
    public synchronized PointF getLayoutSize() {
        return new PointF(mBackgroundTexture.getScaledWidth(), mBackgroundTexture.getScaledHeight());
    }

    /**
     * Scales and translates the child textures to match the toolbar's layout requirements
     */
    private void layout(){

        //Scales the the background texture to be the right width and with the correct height
        mBackgroundTexture.setPostScale((mViewSize.width / 2.0f),
                ((mDensity * HEADER_HEIGHT) / 2.0f), 1.0f);

        //Translates the back arrow towards the left edge of the texture
        mBackArrowTexture.setPostTranslation((-mViewSize.width / 2.0f) +
                (mDensity * ICON_MARGIN), 0,0);

        //Translates the title to the right of the back arrow
        mTitleTexture.setPostTranslation((-mViewSize.width / 2.0f) +
                (mDensity * TITLE_MARGIN), 0, 0);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // Alpha is propagated so the children fade together with the toolbar.
        super.setAlpha(alpha);
        mBackgroundTexture.setAlpha(alpha);
        mBackArrowTexture.setAlpha(alpha);
        mTitleTexture.setAlpha(alpha);
    }

    @Override
    public synchronized void loadTexture() {
        mBackgroundTexture.loadTexture();
        mBackArrowTexture.loadTexture();
        mTitleTexture.loadTexture();

        layout();
    }

    @Override
    protected void onDraw(float[] texDrawMatrix, float[] ortho) {
        //Combine the model matrix with the draw matrix and draw the background
        Matrix.setIdentityM(mMvpMatrix, 0);
        // All children are drawn with the toolbar's combined matrix, so their post translations
        // are relative to the toolbar.
        multiplyMatrix(mMvpMatrix, mMMatrix, texDrawMatrix);

        // The background must be drawn first so the arrow and title appear over it.
        mBackgroundTexture.draw(mMvpMatrix, ortho);

        //Draw the back arrow
        mBackArrowTexture.draw(mMvpMatrix, ortho);

        //Draw the toolbar title
        mTitleTexture.draw(mMvpMatrix, ortho);
    }

    @Override
    public synchronized void unloadTexture() {
        mBackgroundTexture.unloadTexture();
        mBackArrowTexture.unloadTexture();
        mTitleTexture.unloadTexture();
    }

    /** Clears the back arrow's pressed state, as when the list scrolls under the finger. */
    public void onUp() {
        mBackArrowTexture.cancelTouch();
    }

    @Override
    public boolean onUiEvent(MotionEvent event){
        // Undo this texture's transforms so the arrow receives the event in its own coordinates.
        boolean eventHandled = mBackArrowTexture.onUiEvent(undoMotionEventTransforms(event));

        return eventHandled;
    }
}
