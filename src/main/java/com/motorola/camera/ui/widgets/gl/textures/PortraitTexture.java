/*
 * Draws a horizontal strip of portrait item textures over a bordered rounded-rectangle background,
 * with a caption text above the strip, and animates showing, hiding, fading and rotating them.
 * Layout, selection, dragging and per-item positions are left to subclasses through empty hook
 * methods. Items come in through setData and are loaded, pre-drawn, drawn and shown or hidden
 * together with the caption and background. Every running animation is held in one
 * AnimationTracker under an integer key, so a single animation can be cancelled or queried. The
 * caption hides itself by posting a delayed Handler message once it is fully shown.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortraitTexture extends Texture {
    private static final String TAG = PortraitTexture.class.getSimpleName();

    private static final float TEXT_SIZE = 24.0f;
    private static final int TEXT_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    private static final int BORDER_COLOR =
            CameraApp.getInstance().getColor(R.color.relighting_background_border);
    private static final int SHADOW_COLOR =
            CameraApp.getInstance().getColor(R.color.primary_shadow);
    private static final int BACKGROUND_COLOR =
            CameraApp.getInstance().getColor(R.color.filters_pill_background);
    private static final float LINE_THICKNESS_HEIGHT = 5f;
    private static final float LINE_THICKNESS = 0.1f;
    private static final float TEXT_PADDING = 45f;
    private static final float TEXT_MOVE_UP = 4;
    private static final float MIN_ALPHA = 0.0f;
    private static final float MAX_ALPHA = 1.0f;
    private static final long FADE_ANIM_DURATION = 0L;
    protected static final long TRANSLATE_DELAY = 300L;
    private static final long ROTATE_ANIM_DURATION = 300L;
    /**
     * Two thirds of the rotation time: 300 * 2 / 3 = 200 ms, used for both caption show
     * animations.
     */
    private static final long TEXT_ANIM_DURATION = ROTATE_ANIM_DURATION * 2 / 3;

    /**
     * Fixed tracker keys for the fade, caption-show, caption-hide and rotation animations;
     * translate animations use keys computed from item position and count instead.
     */
    private static final int FADE_ANIM_INDEX = 1;
    private static final int TEXT_SHOW_ANIM_INDEX = 2;
    private static final int TEXT_HIDE_ANIM_INDEX = 3;
    private static final int ROTATE_ANIM_INDEX = 4;


    private static final int MSG_TEXT_HIDE = 1;
    /**
     * Milliseconds the caption stays fully shown before the hide message fires.
     */
    private static final int TEXT_HIDE_DELAY = 2000;

    /**
     * Null until setLayoutBounds runs; onDraw and the scaled-size getters check for null, but
     * getTextTranslation does not.
     */
    protected LayoutBounds mLayoutBounds;
    protected TextTexture mTextTexture;

    protected RoundedRectangleTexture mBackgroundTexture;

    protected OnSelectedCallback mSelectedCallback;

    /**
     * CopyOnWriteArrayList iterators work on a snapshot, so the GL thread can draw while another
     * thread replaces or clears the items.
     */
    protected CopyOnWriteArrayList<PortraitItemTexture> mItemTextures;

    /**
     * Cleared together with the items by unloadTexture and clear; nothing in this class adds to
     * it.
     */
    protected CopyOnWriteArrayList<Vector3F> mItemPositions;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    protected boolean mLoaded;
    /**
     * Set by setData to the first item that reports itself selected; left unchanged if no item is
     * selected.
     */
    protected int mCurrentIndex;
    protected float mSelectOffset;
    private boolean mClickEnable;
    /**
     * Last dragged x, which is the touch x plus the drag unit x; passed to onDrag(float) when the
     * drag ends.
     */
    private float mPosition;
    protected float mItemSpacing;
    protected int mMinDragIndex;
    protected int mMaxDragIndex;
    private iGlComponent mGlComponent;
    /**
     * Stored by doTranslateShowAnimation and doFadeAnimation, and used to spread
     * translate-animation keys in the tracker.
     */
    protected int mBokehType;
    /**
     * Handler(Callback) binds to the constructing thread's Looper, so the widget must be built on
     * a thread that has one. Every message is reported handled; only MSG_TEXT_HIDE does any work,
     * unpacking its AnimationParam to start the hide animation.
     */
    protected final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_TEXT_HIDE) {
                AnimationParam param = (AnimationParam)msg.obj;
                animateHideText(param.mBegin, param.mEnd, param.mDistance);
            }
            return true;
        }
    });

    /**
     * Carries the hide animation's start point, end point and signed distance through Message.obj.
     */
    private class AnimationParam {
        private Vector3F mBegin;
        private Vector3F mEnd;
        private float mDistance;

        public AnimationParam(Vector3F begin, Vector3F end, float distance) {
            mBegin = begin;
            mEnd = end;
            mDistance = distance;
        }
    }

    protected float mItemStride;

    public PortraitTexture(iRenderer renderer, iGlComponent glComponent,
            OnSelectedCallback selectedCallback) {
        // The caption starts with placeholder text and stays hidden until a show animation runs.
        // There are no items until setData is called.
        super(renderer);
        mGlComponent = glComponent;
        mTextTexture = new TextTexture(mRenderer, "Makeup", TEXT_SIZE, TEXT_COLOR, 0,
                TextTexture.SANS_SERIF_LIGHT, 2f, 2f, 2f, SHADOW_COLOR);
        mTextTexture.setVisibility(false);
        mBackgroundTexture = new RoundedRectangleTexture(renderer, BACKGROUND_COLOR, false, 1f);
        mBackgroundTexture.setLine(BORDER_COLOR, LINE_THICKNESS);

        mSelectedCallback = selectedCallback;
        mItemTextures = new CopyOnWriteArrayList<PortraitItemTexture>();
        mItemPositions = new CopyOnWriteArrayList<Vector3F>();
    }

    @Override
    public void loadTexture() {
        mTextTexture.loadTexture();
        mBackgroundTexture.loadTexture();
        for (PortraitItemTexture itemTexture : mItemTextures) {
            itemTexture.loadTexture();
        }

        setVisibility(false);
        setDraggable(true);
        mClickEnable = true;
        mLoaded = true;
    }

    @Override
    public void unloadTexture() {
        // Does nothing unless loaded. The items are dropped after unloading, so setData must
        // supply them again before the next load.
        if (!mLoaded) {
            return;
        }
        mTextTexture.unloadTexture();
        mBackgroundTexture.unloadTexture();
        for (PortraitItemTexture itemTexture : mItemTextures) {
            itemTexture.unloadTexture();
        }
        mItemTextures.clear();
        mItemPositions.clear();
        mLoaded = false;
    }

    @Override
    public void onPreDraw(float[] projectionMatrix, float[] viewMatrix) {
        // The tracker is advanced first so that children pre-draw with this frame's animated
        // values.
        mAnimationTracker.animationUpdate(projectionMatrix);

        mTextTexture.onPreDraw(projectionMatrix, viewMatrix);
        mBackgroundTexture.onPreDraw(projectionMatrix, viewMatrix);
        for (PortraitItemTexture itemTexture : mItemTextures) {
            itemTexture.onPreDraw(projectionMatrix, viewMatrix);
        }
    }

    @Override
    protected void onDraw(float[] projectionMatrix, float[] viewMatrix) {
        // Nothing is drawn until layout bounds exist.
        if (mLayoutBounds == null) {
            return;
        }

        Matrix.setIdentityM(mMvpMatrix, 0);
        // This widget's model matrix is combined with the projection and passed to the children as
        // their projection, so they draw relative to this widget. Items are drawn after the
        // background, which puts them on top of it.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, projectionMatrix);

        mTextTexture.draw(mMvpMatrix, viewMatrix);
        mBackgroundTexture.draw(mMvpMatrix, viewMatrix);
        for (PortraitItemTexture itemTexture : mItemTextures) {
            itemTexture.draw(mMvpMatrix, viewMatrix);
        }
    }

    @Override
    public float getScaledWidth() {
        return mLayoutBounds != null ? mLayoutBounds.getWidth() : 0;
    }

    @Override
    public float getScaledHeight() {
        return mLayoutBounds != null ? mLayoutBounds.getHeight() : 0;
    }

    @Override
    protected void onSingleTap(PointF motion, long downTime, long upTime) {
        // Passes the touch x relative to the widget's center. For example, a tap at x=540 on a
        // rect centered at 500 gives dx=40. onTouchDown sends the same offset.
        onSelect(motion.x - getRect().centerX());
    }

    @Override
    protected void onTouchDown(PointF motion, long downTime) {
        onSelect(motion.x - getRect().centerX());
    }

    @Override
    protected void onDrag(boolean dragged, PointF touchPos, PointF follow, Vector3F dragUnit,
            long totalElapsedTime, long intervalTime, boolean end) {
        // mPosition changes only on frames where a drag actually moved. The end frame passes the
        // last stored value even when that frame did not move.
        if (dragged) {
            mPosition = touchPos.x + dragUnit.x;
        }

        if (end) {
            onDrag(mPosition);
        }
    }

    @Override
    public synchronized void setVisibility(boolean visible) {
        super.setVisibility(visible);
        // Cancels every tracked animation on each call. This is why the show and fade paths call
        // it before they start new animations.
        mAnimationTracker.cancelAnimations();
        mTextTexture.setVisibility(visible);
        mBackgroundTexture.setVisibility(visible);
        for (PortraitItemTexture itemTexture : mItemTextures) {
            itemTexture.setVisibility(visible);
        }
        if (!visible) {
            // A pending caption-hide message would otherwise fire after the widget is hidden.
            mHandler.removeMessages(MSG_TEXT_HIDE);
        }
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mTextTexture.setAlpha(alpha);
        mBackgroundTexture.setAlpha(alpha);
        for (PortraitItemTexture itemTexture : mItemTextures) {
            itemTexture.setAlpha(alpha);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        mTextTexture.setClickable(clickable);
        mBackgroundTexture.setClickable(clickable);
        for (PortraitItemTexture itemTexture : mItemTextures) {
            itemTexture.setClickable(clickable);
        }
        // This flag gates onUiEvent, so a non-clickable widget ignores all touch input.
        mClickEnable = clickable;
    }

    @Override
    public void setDisplayOrientation(final int orientation) {
        super.setDisplayOrientation(orientation);
        // Orientation changes are only applied to items once they are loaded.
        if (!mLoaded) {
            return;
        }

        // When visible, the items rotate with an animation on the GL thread; when hidden, they
        // snap straight to the new angle around the z axis.
        if (mVisible) {
            mRenderer.runOnGlThread(mRotateRunnable);
        } else {
            for (PortraitItemTexture itemTexture : mItemTextures) {
                itemTexture.setPreRotation(orientation, 0, 0, 1);
            }
        }
    }

    /**
     * Takes the first item's current pre-rotation as the start angle for every item, and reads it
     * under the same lock used by clear.
     */
    private Runnable mRotateRunnable = new Runnable() {
        @Override
        public void run() {
            final int orientation;
            final float srcRotate;
            synchronized (PortraitTexture.this) {
                if (mItemTextures.isEmpty()) {
                    return;
                }
                orientation = mDisplayOrientation;
                srcRotate = mItemTextures.get(0).getPreRotation().mRot;
            }
            float dstRotate = srcRotate;
            // Rotate along the shortest way to the new orientation
            float degrees = orientation - srcRotate;
            // Normalises the difference into the range (-180, 180]. For example, src 270 and
            // orientation 0 give -270, then 90, so dst is 360. Src 0 and orientation 270 give 270,
            // then -90, so dst is -90. Equal angles return without animating.
            if (degrees < 0) {
                degrees = degrees + 360;
            }
            if (degrees > 180) {
                degrees = degrees - 360;
            }
            dstRotate += degrees;
            if (srcRotate == dstRotate) {
                return;
            }
            RotateAnimation rotateAnimation =
                    new RotateAnimation(new AnimationCallbackAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mRenderer.requestRenderContinuously(mGlComponent);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // At the end every item is set to the plain orientation value, so an
                            // end angle such as 360 is replaced by 0.
                            for (PortraitItemTexture itemTexture : mItemTextures) {
                                itemTexture.setPreRotation(orientation, 0, 0, 1);
                            }
                        }
                    }, ROTATE_ANIM_DURATION, srcRotate, dstRotate, Animation.RepeatMode.RESTART,
                            0);

            rotateAnimation.startAnimation(mItemTextures
                    .toArray(new PortraitItemTexture[mItemTextures.size()]), orientation);
            mAnimationTracker.addAnimation(rotateAnimation, ROTATE_ANIM_INDEX);
        }
    };


    @Override
    public boolean onUiEvent(MotionEvent event) {
        // The check short-circuits, so the base touch handling is skipped entirely while clicks
        // are disabled.
        return mClickEnable && super.onUiEvent(event);
    }

    public void setData(List<PortraitItemTexture> datas) {
        // Null or empty input keeps the current items. Otherwise the list is replaced without
        // loading the new textures or unloading the old ones.
        if (datas == null || datas.isEmpty()) {
            return;
        }
        mItemTextures.clear();
        mItemTextures.addAll(datas);
        for (int i = 0; i < mItemTextures.size(); i++) {
            if (mItemTextures.get(i).isSelected()) {
                mCurrentIndex = i;
                break;
            }
        }
    }

    public void setLayoutBounds(LayoutBounds bounds) {
        mLayoutBounds = bounds;
        updateLayout();
    }

    /**
     * Layout hook for subclasses, called each time new bounds are set; it is empty here.
     */
    protected void updateLayout() {
    }

    protected float getLineHeight() {
        // Equals 5 * 2 * 0.1 = 1 times the surface density, so a density of 3 gives 3 pixels.
        return LINE_THICKNESS_HEIGHT * 2 * LINE_THICKNESS * mRenderer.getSurfaceDensity();
    }

    public float getHeight() {
        return getItemHeight();
    }

    /**
     * Selection and drag hooks receive an x offset from the widget center or a final drag
     * position; they are empty here.
     */
    protected void onSelect(float dx) {
    }

    protected void onDrag(float dragX) {
    }

    /**
     * Item size hooks return 0 here, so getHeight is 0 unless a subclass overrides them.
     */
    protected float getItemHeight() {
        return 0f;
    }

    protected float getItemWidth() {
        return 0f;
    }

    protected void updateText(String name) {
        mTextTexture.setText(name);
    }

    /**
     * Hook that receives each interpolated translate value when updateBg is set, so the background
     * can follow an item.
     */
    protected void updateBackgroundPosition(Vector3F position) {
    }

    protected void updateSwitchButtonRes() {
    }

    /**
     * Clears the pending hide message and running animations. It then makes everything visible but
     * hides the caption and background again, so only the items show. The background reappears
     * when the first translate animation starts. The prepare hook is expected to create the
     * per-item animations through startTranslateShowAnimation.
     */
    protected void doTranslateShowAnimation(long delay, int bokehType, int visibleCount) {
        mHandler.removeMessages(MSG_TEXT_HIDE);
        mAnimationTracker.cancelAnimations();
        mBokehType = bokehType;
        setVisibility(true);
        mTextTexture.setVisibility(false);
        mBackgroundTexture.setVisibility(false);
        updateSwitchButtonRes();
        mRenderer.requestRenderContinuously(mGlComponent);
        prepareTranslateShowAnimation(visibleCount, delay);
    }

    protected void prepareTranslateShowAnimation(int visibleCount, long delay) {
    }

    protected void startTranslateShowAnimation(final PortraitItemTexture itemTexture,
            final int pos, final Vector3F start, final Vector3F end, final long duration,
            final boolean updateBg, final boolean visibility,
            final AnimationEndCallback callback) {
        // At start the item takes the given visibility; at the end it is always made visible and
        // left at its end position. The callback then receives pos.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mBackgroundTexture.setVisibility(true);
                        itemTexture.setVisibility(visibility);
                    }

                    @Override
                    public void onAnimationUpdate(Animation animation, Vector3F value) {
                        if (updateBg) {
                            updateBackgroundPosition(value);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        itemTexture.setPostTranslation(end);
                        itemTexture.setVisibility(true);
                        if (updateBg) {
                            updateBackgroundPosition(end);
                        }
                        if (callback != null) {
                            callback.onAnimationEnd(pos);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animation animation) {
                        mRenderer.requestRenderWhenDirty(mGlComponent);
                    }
                }, duration, start, end, Animation.RepeatMode.RESTART, 0);
        translateAnimation.startAnimation(itemTexture, mDisplayOrientation);
        translateAnimation.setInterpolator(new LinearInterpolator());
        // Each item gets its own key so that several items can move at once. For example, with 5
        // items, bokeh type 1 and pos 2, the key is 2 + 5 * 3 = 17. The hide path uses bokeh type
        // + 4 instead, giving 27.
        mAnimationTracker.addAnimation(translateAnimation, pos + mItemTextures.size()
                * (mBokehType + 2));
    }

    /**
     * Unlike the show path, this does not call setVisibility, so the background and items keep
     * their current visibility until their animations end.
     */
    protected void doTranslateHideAnimation(long delay, int visibleCount) {
        mHandler.removeMessages(MSG_TEXT_HIDE);
        mTextTexture.setVisibility(false);
        mAnimationTracker.cancelAnimations();
        mRenderer.requestRenderContinuously(mGlComponent);
        prepareTranslateHideAnimation(visibleCount, delay);
    }

    protected void prepareTranslateHideAnimation(int visibleCount, long delay) {
    }

    protected void startTranslateHideAnimation(final PortraitItemTexture itemTexture, final int pos,
            final Vector3F start, final Vector3F end, final long duration, final boolean updateBg,
            final boolean visibility, final AnimationEndCallback callback) {
        // At start the item is snapped to the start point; at the end it is placed at the end
        // point and hidden.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        itemTexture.setPostTranslation(start);
                        itemTexture.setVisibility(visibility);
                    }

                    @Override
                    public void onAnimationUpdate(Animation animation, Vector3F value) {
                        if (updateBg) {
                            updateBackgroundPosition(value);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        itemTexture.setPostTranslation(end);
                        if (updateBg) {
                            updateBackgroundPosition(end);
                        }
                        itemTexture.setVisibility(false);
                        if (callback != null) {
                            callback.onAnimationEnd(pos);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animation animation) {
                        mRenderer.requestRenderWhenDirty(mGlComponent);
                    }
                }, duration, start, end, Animation.RepeatMode.RESTART, 0);
        translateAnimation.startAnimation(itemTexture, mDisplayOrientation);
        translateAnimation.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(translateAnimation, pos + mItemTextures.size()
                * (mBokehType + 4));
    }

    public void doFadeAnimation(boolean fadeIn, int bokehType) {
        mAnimationTracker.cancelAnimations();
        mBokehType = bokehType;
        updateSwitchButtonRes();
        // Resets any post-scale on the items to 1 before the fade.
        for (PortraitItemTexture itemTexture : mItemTextures) {
            itemTexture.setPostScale(1f, 1f, 1f);
        }
        final float startAlpha = fadeIn ? MIN_ALPHA : MAX_ALPHA;
        final float endAlpha = fadeIn ? MAX_ALPHA : MIN_ALPHA;
        startFadeAnimation(startAlpha, endAlpha);
    }

    protected void startFadeAnimation(final float startAlpha, final float endAlpha) {
        setAlpha(startAlpha);
        setVisibility(true);
        mTextTexture.setVisibility(false);
        // The widget alpha is set before setVisibility(true) so the first visible frame already
        // uses the start alpha; setVisibility also cancels earlier animations. The fade targets
        // the whole widget and has zero duration. Either direction ends by calling
        // animateShowText.
        FadeAnimation translateAnimation = new FadeAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuously(mGlComponent);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setAlpha(endAlpha);
                        animateShowText();
                    }
                }, FADE_ANIM_DURATION, startAlpha, endAlpha, Animation.RepeatMode.RESTART, 0);
        translateAnimation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(translateAnimation, FADE_ANIM_INDEX);
    }

    protected synchronized void animateShowText() {
        mHandler.removeMessages(MSG_TEXT_HIDE);
        // If a show animation is tracked or the caption is already fully opaque, only the 2-second
        // hide timer is restarted.
        if (mAnimationTracker.hasAnimation(TEXT_SHOW_ANIM_INDEX) || mHandler.hasMessages(
                MSG_TEXT_HIDE) || (mTextTexture.mVisible && mTextTexture.getAlpha() == 1f)) {
            sendHideTextMessageDelay();
            return;
        }
        mAnimationTracker.cancelAnimation(TEXT_SHOW_ANIM_INDEX);
        mAnimationTracker.cancelAnimation(TEXT_HIDE_ANIM_INDEX);
        mTextTexture.setVisibility(false);
        // The caption starts half of TEXT_MOVE_UP times density below its resting place. With
        // density 3 that is 3 * 4 / 2 = 6 px. getTextTranslation returns a new vector each time,
        // so shifting begin leaves end at the resting place.
        final Vector3F begin = getTextTranslation();
        final float distance = mRenderer.getSurfaceDensity() * TEXT_MOVE_UP / 2;
        begin.subtract(0, distance, 0);
        mTextTexture.setPostTranslation(begin);
        final Vector3F end = getTextTranslation();

        GeneralAnimation textAnimation =
                new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuously(mGlComponent);
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        if (animation.isCanceled()) {
                            mTextTexture.setVisibility(false);
                            mTextTexture.setPostTranslation(begin);
                        } else {
                            // Rises and fades in together. At value 0.5 the caption is 3 px above
                            // begin with alpha 0.5, and at value 1 it reaches end fully opaque.
                            Vector3F textMatrix = new Vector3F(begin);
                            textMatrix.add(0, value * distance, 0);
                            mTextTexture.setPostTranslation(textMatrix);
                            mTextTexture.setAlpha(value);
                            mTextTexture.setVisibility(true);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A cancelled show animation leaves the caption hidden at its start point.
                        // A finished one leaves it opaque at rest and schedules the hide.
                        if (animation.isCanceled()) {
                            mRenderer.requestRenderWhenDirty(mGlComponent);
                            mTextTexture.setPostTranslation(begin);
                            mTextTexture.setVisibility(false);
                        } else {
                            mTextTexture.setAlpha(1.0f);
                            mTextTexture.setPostTranslation(end);
                            sendHideTextMessageDelay();
                        }
                    }
                }, TEXT_ANIM_DURATION, 0f, 1f, Animation.RepeatMode.RESTART, 0);
        textAnimation.setInterpolator(new LinearInterpolator());
        textAnimation.startAnimation(mTextTexture, mDisplayOrientation);
        mAnimationTracker.addAnimation(textAnimation, TEXT_SHOW_ANIM_INDEX);
    }

    public synchronized void animateFadeText() {
        // Shows the caption in place, fading alpha from 0 to 1 over 200 ms with no movement. It is
        // stored under the show key, so animateShowText treats it as a show in progress.
        mAnimationTracker.cancelAnimation(TEXT_SHOW_ANIM_INDEX);
        mAnimationTracker.cancelAnimation(TEXT_HIDE_ANIM_INDEX);
        mHandler.removeMessages(MSG_TEXT_HIDE);
        mTextTexture.setVisibility(true);
        mTextTexture.setAlpha(0f);
        Vector3F end = getTextTranslation();
        mTextTexture.setPostTranslation(end);
        FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(mGlComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animation.isCanceled()) {
                    mRenderer.requestRenderWhenDirty(mGlComponent);
                } else {
                    sendHideTextMessageDelay();
                }
            }
        },
                TEXT_ANIM_DURATION, 0f, 1f, Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(mTextTexture, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, TEXT_SHOW_ANIM_INDEX);
    }

    /**
     * Runs from the hide message. distance is negative, so the caption sinks. For example, rest y
     * 265 with distance -6 moves y from 265 to 259 while alpha falls from 1 to 0 over 260 ms.
     * Cancelled or finished, the caption ends hidden at end, but alpha is set to 0 only on normal
     * completion.
     */
    private synchronized void animateHideText(final Vector3F begin, final Vector3F end,
            final float distance) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateHideText begin:" + begin + " end:" + end + " distance:" + distance);
        }
        mAnimationTracker.cancelAnimation(TEXT_SHOW_ANIM_INDEX);
        mAnimationTracker.cancelAnimation(TEXT_HIDE_ANIM_INDEX);
        GeneralAnimation textAnimation =
                new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuously(mGlComponent);
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        if (animation.isCanceled()) {
                            mTextTexture.setVisibility(false);
                            mTextTexture.setPostTranslation(end);
                        } else {
                            Vector3F textMatrix = new Vector3F(begin);
                            textMatrix.add(0, value * distance, 0);
                            mTextTexture.setPostTranslation(textMatrix);
                            mTextTexture.setAlpha(1.0f - value);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(mGlComponent);
                        if (animation.isCanceled()) {
                            mTextTexture.setVisibility(false);
                            mTextTexture.setPostTranslation(end);
                        } else {
                            mTextTexture.setVisibility(false);
                            mTextTexture.setAlpha(0.0f);
                            mTextTexture.setPostTranslation(end);
                        }
                    }
                }, 260L, 0f, 1f,
                        Animation.RepeatMode.RESTART, 0);
        textAnimation.setInterpolator(new LinearInterpolator());
        textAnimation.startAnimation(mTextTexture, mDisplayOrientation);
        mAnimationTracker.addAnimation(textAnimation, TEXT_HIDE_ANIM_INDEX);
    }

    private void sendHideTextMessageDelay() {
        // Removing the earlier message keeps at most one hide pending. The positions are computed
        // now, so layout changes during the 2-second wait do not affect the hide path.
        mHandler.removeMessages(MSG_TEXT_HIDE);
        Vector3F begin = getTextTranslation();
        Vector3F end = getTextTranslation();
        final float distance = mRenderer.getSurfaceDensity() * TEXT_MOVE_UP / 2;
        end.subtract(0, distance, 0);
        Message message = mHandler.obtainMessage();
        message.what = MSG_TEXT_HIDE;
        message.obj = new AnimationParam(begin, end, -distance);
        mHandler.sendMessageDelayed(message, TEXT_HIDE_DELAY);
    }

    protected Vector3F getTextTranslation() {
        // Puts the caption center above the strip by half the layout height, plus the padding
        // scaled by density, plus half the text height. For example, height 200, density 3 and
        // text height 60 give 100 + 135 + 30 = 265.
        float y = mLayoutBounds.getHeight() / 2 + TEXT_PADDING * mRenderer.getSurfaceDensity()
                + mTextTexture.getLayoutSize().y / 2;
        return new Vector3F(0f, y, 0f);
    }

    public interface OnSelectedCallback {
        void onSelected(int index, String value);
    }

    /**
     * Receives the pos value that was given when the translate animation was started.
     */
    public interface AnimationEndCallback {
        void onAnimationEnd(int index);
    }

    /**
     * Removes items and positions without unloading their textures. It takes the same lock as the
     * rotation snapshot.
     */
    public synchronized void clear() {
        mItemTextures.clear();
        mItemPositions.clear();
    }
}
