/*
 * Builds a drag slider from four child textures: a CurvedProgressTexture arc, a background image
 * for the arc, and a draggable button with its own background image. setProgress drives the
 * layout: it stores the value on the arc, then turns and places both button images from the arc's
 * angle span and width. Touches are mapped back into this texture's frame and offered to the
 * button, then to its background. A drag event marked done turns the button's layout position into
 * a new progress and reports it to the listener. Loading, unloading and alpha are forwarded to all
 * four children, and drawing draws them in arc, arc background, button background, button order.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.lang.ref.WeakReference;

public class CurvedSliderTexture extends Texture {

    public interface SliderCallback {

        public void onSlide(float progressRatio, boolean isFinal);
    }

    private static final int BLACK = 0xFF000000;
    private static final int BUTTON_TEXTURE_MAX_SIZE = 48;
    private static final String TAG = "CurvedSliderTexture";
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Held weakly, so the slider does not keep the listener reachable; once the listener is
     * collected, onSlide calls are skipped.
     */
    private WeakReference<SliderCallback> mCallback = new WeakReference<SliderCallback>(null);
    private ButtonSlider mButtonBgTex;
    private Vector3F mButtonBgOffset = new Vector3F();
    private Vector3F mButtonOffset = new Vector3F();
    private ButtonSlider mButtonTex;
    private CurvedProgressTexture mProgressTex;

    private ResourceTexture mProgressBgTex;

    /**
     * Minimum touch-rect size in pixels: 48 times the surface density, e.g. 144 at density 3.
     */
    private final int mSliderMaxOffsetSize;

    /**
     * @param renderer the renderer
     * @param resButton button resource
     * @param resButtonBg button background resource
     * @param resProgressBg progress background resource
     * @param progressTexRotation rotation of the progress background
     * @param callback slide listener
     */
    public CurvedSliderTexture(iRenderer renderer, int resButton, int resButtonBg,
                               int resProgressBg, float progressTexRotation, SliderCallback callback) {
        super(renderer);
        mProgressTex = new CurvedProgressTexture(mRenderer, WHITE, BLACK);

        mButtonTex = new ButtonSlider(mRenderer, resButton);
        mButtonBgTex = new ButtonSlider(mRenderer, resButtonBg);
        mProgressBgTex = new ResourceTexture(mRenderer, resProgressBg);
        mProgressBgTex.setPostRotation(progressTexRotation, 0, 0, 1);

        mCallback = new WeakReference<SliderCallback>(callback);
        mSliderMaxOffsetSize = (int) (renderer.getSurfaceDensity() * BUTTON_TEXTURE_MAX_SIZE);
    }


    /**
     * @param renderer the renderer
     * @param resButton button resource
     * @param callback slide listener
     */
    public CurvedSliderTexture(iRenderer renderer, int resButton,
                               SliderCallback callback) {
        // Passing -1 for both background resources means there is no image. onUiEvent and
        // getProgressFromPos check for -1 to leave out the textures that have none.
        this(renderer, resButton, -1, -1, 0, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadTexture() {
        mProgressTex.loadTexture();
        mProgressTex.setDisplayOrientation(mDisplayOrientation);
        // Only the arc gets a starting value here; the button images keep their transforms until
        // setProgress is called.
        mProgressTex.setProgress(0.5f);
        mProgressBgTex.loadTexture();
        mProgressBgTex.setDisplayOrientation(mDisplayOrientation);
        mButtonTex.loadTexture();
        mButtonTex.setDisplayOrientation(mDisplayOrientation);
        mButtonBgTex.loadTexture();
        mButtonBgTex.setDisplayOrientation(mDisplayOrientation);
        // Marking both button textures draggable lets drag events reach ButtonSlider.onDrag.
        mButtonTex.setDraggable(true);
        mButtonBgTex.setDraggable(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unloadTexture() {
        mProgressTex.unloadTexture();
        mProgressBgTex.unloadTexture();
        mButtonTex.unloadTexture();
        mButtonBgTex.unloadTexture();
    }

    @Override
    protected void onDraw(float[] view, float[] projection) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Folds this texture's model transform into the view, so each child's own transforms apply
        // relative to the slider.
        multiplyMatrix(mMvpMatrix, mMMatrix, view);

        // Later draws land on top, so the button ends up above its background and above the arc.
        mProgressTex.draw(mMvpMatrix, projection);
        mProgressBgTex.draw(mMvpMatrix, projection);
        mButtonBgTex.draw(mMvpMatrix, projection);
        mButtonTex.draw(mMvpMatrix, projection);
    }

    /**
     * Return the layout size
     * @return the layout size of the progress texture
     */
    @Override
    public PointF getLayoutSize() {
        return mProgressTex.getLayoutSize();
    }

    public RectWrapper getButtonRect() {
        // The slider's hit area is the button background's enlarged rect from
        // ButtonSlider.getRect.
        ButtonSlider tex = mButtonBgTex;
        return tex.getRect();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);

        mProgressTex.setAlpha(alpha);
        mProgressBgTex.setAlpha(alpha);
        mButtonBgTex.setAlpha(alpha);
        mButtonTex.setAlpha(alpha);
    }

    public synchronized void setButtonAttr(Vector3F offset, Vector3F bgOffset) {
        float d = mRenderer.getSurfaceDensity();

        mButtonOffset.set(offset);
        mButtonBgOffset.set(bgOffset);

        // Both offsets are multiplied by the surface density here; setProgress then adds them to
        // the button positions.
        mButtonOffset.multiply(d);
        mButtonBgOffset.multiply(d);
    }

    public synchronized void setProgressAttr(int colorFg, int colorBg, float width, float height, float[] angles, float[] radii) {
        float d = mRenderer.getSurfaceDensity();

        // Width and height are scaled by density to form the arc's pre-scale, which getScaledWidth
        // later folds into the arc's width.
        mProgressTex.setPreScale(width*d, height*d, 1);
        mProgressTex.setColors(colorFg, colorBg);
        mProgressTex.setProgressAttr(angles, radii);
    }

    /**
     * set progress texture resources
     *
     * @param buttonRes button resource
     * @param buttonBgRes button background resource
     * @param progressBgRes progress background resource
     */
    public synchronized void setResources(int buttonRes, int buttonBgRes, int progressBgRes) {
        mButtonTex.setResource(buttonRes);
        mButtonBgTex.setResource(buttonBgRes);
        mProgressBgTex.setResource(progressBgRes);
    }

    public void setProgress(float progress) {
        mProgressTex.setProgress(progress);
        float[] angles = mProgressTex.getAngles();
        // Maps progress onto the angle span, shifted by -90. With the default span of 0 to 180,
        // progress 0 gives -90, 0.5 gives 0 and 1 gives 90.
        float rotation = angles[0] + -90 + (angles[1] - angles[0]) * progress;

        // Both images turn around the z axis by the arc angle. The button's pre-rotation of 90 -
        // rotation cancels that turn, so its image keeps a net 90-degree turn. The background
        // keeps only its 90-degree pre-rotation and so turns with the arc.
        mButtonTex.setPostRotation(rotation, 0, 0, 1);
        mButtonBgTex.setPostRotation(rotation, 0, 0, 1);
        mButtonTex.setPreRotation(-rotation + 90, 0, 0, 1);
        mButtonBgTex.setPreRotation(90, 0, 0, 1);

        // Each image sits half the arc's scaled width out along y, the outer edge of the unit
        // quad, plus its own density-scaled offset. New vectors are built so the stored offsets
        // stay unchanged.
        Vector3F pos = new Vector3F(mButtonOffset);
        pos.add(0, mProgressTex.getScaledWidth() / 2, 0);
        mButtonTex.setTranslation(pos);
        pos = new Vector3F(mButtonBgOffset);
        pos.add(0, mProgressTex.getScaledWidth() / 2, 0);
        mButtonBgTex.setTranslation(pos);
        if (Util.DEBUG) {
            Log.d(TAG, "setProgress " + progress);
        }
    }

    public float getProgress() {
        return mProgressTex.getProgress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean onUiEvent(MotionEvent event) {
        if (!mVisible) {
            return false;
        }

        MotionEvent uievent = undoMotionEventTransforms(event);
        // The button gets the event first, and its background is tried only if the button did not
        // handle it. A texture whose resource is -1 is skipped.
        boolean wasHandled = (mButtonTex.getResource() != -1 && mButtonTex.onUiEvent(uievent))
                || (mButtonBgTex.getResource() != -1 && mButtonBgTex.onUiEvent(uievent));
        // The transformed copy is recycled once both checks are done.
        uievent.recycle();
        return wasHandled;
    }

    public synchronized void setButtonTouchSlop(float slop) {
        // Slop is given unscaled and multiplied by the surface density here.
        setTouchSlop(slop * mRenderer.getSurfaceDensity());
    }

    private float getProgressFromPos(Vector3F pos) {
        // The drag range covers the progress width plus one button width
        float buttonSize = (mButtonBgTex.getResource() == -1) ? mButtonTex.getScaledWidth() : mButtonBgTex.getScaledWidth();
        float range = buttonSize + mProgressTex.getScaledWidth();

        float halfRange = range / 2;
        // Negates x and clamps it to plus or minus half the range, then shifts it into 0..range,
        // so dragging toward negative x raises the progress.
        float progress = halfRange + Math.min(halfRange, Math.max(-halfRange, -pos.x));

        if (Util.VERBOSE) {
            Log.v(TAG, "getProgressFromPos " + pos + " progress=" + (progress / range));
        }
        return progress / range;
    }

    private class ButtonSlider extends ResourceTexture {
        /**
         * determine if <code>this</code> is currently handling dragging events
         */
        private boolean mActiveDrag;

        public ButtonSlider(iRenderer renderer, int resourceId) {
            super(renderer, resourceId);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onDrag(boolean done, PointF touch, PointF origin,
                              Vector3F layoutPosition, long startTime, long downTime,
                              boolean sameTouchId) {
            // Only a call with done set moves the slider, and that call also arms mActiveDrag.
            if (done) {
                if (Util.VERBOSE) {
                    Log.v(CurvedSliderTexture.TAG, "onDrag origin: " + touch + " loc:" + layoutPosition);
                }
                CurvedSliderTexture.this.setProgress(CurvedSliderTexture.this.getProgressFromPos(layoutPosition));
                mActiveDrag = true;
            }

            // After a done call, the listener hears the progress with isFinal true. The next call
            // without done reports once more with isFinal false and disarms mActiveDrag; further
            // calls without done report nothing.
            if (done || mActiveDrag) {
                SliderCallback analyticsCtl = CurvedSliderTexture.this.mCallback.get();
                if (analyticsCtl != null) {
                    analyticsCtl.onSlide(CurvedSliderTexture.this.getProgress(), done);
                }

                mActiveDrag = done;
            }
        }

        @Override
        public synchronized RectWrapper getRect() {

            RectWrapper rect = super.getRect();
            // Grows the rect to at least mSliderMaxOffsetSize in each direction by moving left
            // lower and top higher. For example, a width of 30 with a limit of 144 moves left by
            // 114, while a width above the limit leaves it as is.
            rect.mRectF.left -= (rect.width() > mSliderMaxOffsetSize) ? 0 : (mSliderMaxOffsetSize - rect.width());
            rect.mRectF.top += (rect.height() > mSliderMaxOffsetSize) ? 0 : (mSliderMaxOffsetSize - rect.height());
            return rect;
        }
    }
}
