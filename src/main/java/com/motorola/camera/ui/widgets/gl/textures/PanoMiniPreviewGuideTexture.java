/*
 * Draws the panorama mini preview as one composite texture: a thumbnail bitmap over a translucent
 * background, an outline frame, and two text textures, one for warnings and one for an idle
 * prompt. A host calls loadTexture, then resetTexturePosition to supply the view size, then update
 * for each new capture sample. update lays out the thumbnail and frame, picks the warning text,
 * may dispatch a CAPTURE_STOP trigger, and finally positions the warning text. The display angle
 * in mOrientation (0, 90, 180 or 270) chooses text offsets and rotation, while update's own
 * orientation code (0 to 3) chooses the frame type and which value moves the thumbnail. The first
 * bitmap after each reset starts a fade-in, which the animation tracker advances during onPreDraw.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.PanoUIComponent;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

/**
 * This class represents the thumbnail and guide text for the panorama mini preview.
 */
public class PanoMiniPreviewGuideTexture extends Texture {

    private static final String TAG = "PanoMiniPreviewGuideTexture";

    protected final iTextureManager mTextureManager;

    /**
     * Outline drawn around the preview display rect; it stays hidden until the first fade-in
     * starts, and its frame type switches between NONE, LAND and PORT as the layout changes.
     */
    private PanoFrameTexture mPanoFrameTex;

    private BitmapTexture mThumbnailTexture;
    /**
     * Last display angle in degrees; only 0, 90, 180 and 270 produce text layout, and any other
     * value leaves text translations as they were.
     */
    private int mOrientation;
    /**
     * Warning text shown during capture; it is positioned again on every update by
     * setGuideTextPos.
     */
    private TextTexture mGuideText;
    /**
     * Idle prompt whose string is set once in loadTexture; its visibility is driven only by
     * setGuideIdleTextVisible, not by hide.
     */
    private TextTexture mGuideIdleText;

    /**
     * Translucent backdrop behind the thumbnail; it is drawn first in onDraw, so the other pieces
     * are painted after it.
     */
    private FrameTexture mBackgroundTexture;

    /**
     * Runs the fade-in; it is advanced once per frame from onPreDraw, so the fade only progresses
     * while this texture is being pre-drawn.
     */
    private AnimationTracker mAnimationTracker;

    private static final long FADE_DURATION = 200;

    /**
     * Key under which the fade is registered, so a new fade cancels the previous one instead of
     * running alongside it.
     */
    private static final int FADE_IN_ANIM = 1;
    /**
     * Constants marked dp are multiplied by mRenderer.getSurfaceDensity() before use; at density 3
     * the 34 dp idle gap becomes 102 px and the 264 dp wrap width becomes 792 px.
     */
    private static final int TEXT_SCREEN_PADDING = 1; // in DP
    private static final int GUIDE_WORD_WARP_WIDTH_H = 264; // in dp
    private static final int GUIDE_WORD_WARP_WIDTH_V = 152; // in dp
    private static final int TEXT_PADDING_BOTTOM = 40; // in dp
    private static final float ALPHA = 1.0f;
    private static final float TEXT_SIZE = 15.0f;
    private static final int LINE_WIDTH = 1;
    private static final int TEXT_SHADOW_COLOR = 0x7F000000;
    private static final int TEXT_IDLE_PADDING = 34;  // in dp
    /**
     * Half of the height last passed to update, used to move the warning text past the thumbnail
     * edge.
     */
    private float mThumbHeight = 0;
    /**
     * Mini preview extents used to push text clear of the preview; the width is also set by
     * resetTexturePosition, the height only by its setter, and both stay 0 until set.
     */
    private float mSmallPreviewWidth = 0;
    private float mSmallPreviewHeight = 0;
    private boolean IS_UI_OPTION1 = false;

    /**
     * Full view size from resetTexturePosition; it stays null until then, so placeTextures,
     * getPreviewDisplayRect and idle-text placement at 0 or 180 degrees need a prior reset.
     */
    private PreviewSize mViewSize;

    /**
     * Basic Constructor
     *
     * @param textureManager The texture manager
     * @param renderer       The renderer that draws this texture
     */
    public PanoMiniPreviewGuideTexture(@NonNull iTextureManager textureManager,
            @NonNull iRenderer renderer, int orientation, PanoUIComponent component) {
        super(renderer);

        mAnimationTracker = new AnimationTracker();

        mTextureManager = textureManager;
        mThumbnailTexture = new BitmapTexture(renderer);

        mGuideText = new TextTexture(renderer, "", TEXT_SIZE, Color.WHITE, 0);
        mGuideIdleText = new TextTexture(renderer, "", TEXT_SIZE, Color.WHITE, 0);
        mBackgroundTexture = new FrameTexture(mRenderer,
                GlToolBox.Color.TRANSPARENT_50_BLACK,false);

        mPanoFrameTex = new PanoFrameTexture(mRenderer);
        mPanoFrameTex.setAlpha(ALPHA);
        mPanoFrameTex.setColor(GlToolBox.Color.WHITE);
        // One dp of line width, converted to pixels by the surface density.
        mPanoFrameTex.setLineWidth(mRenderer.getSurfaceDensity() * LINE_WIDTH);
        // The frame stays hidden until the start callback in animateShow makes it visible.
        mPanoFrameTex.setVisibility(false);
        mOrientation = orientation;

        mComponent = component;
    }

    /**
     * Must run before drawing: loads each child and sets its initial state, keeping every piece
     * hidden so nothing shows until placement or the fade-in makes it visible.
     */
    @Override
    public void loadTexture() {
        // Texture load
        mGuideText.loadTexture();
        mGuideText.setVisibility(false);
        mGuideText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mGuideText.setShadowLayer(2, 0, 4, TEXT_SHADOW_COLOR);
        mGuideText.setDisplayOrientation(mOrientation);

        mGuideIdleText.loadTexture();
        mGuideIdleText.setVisibility(false);
        mGuideIdleText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mGuideIdleText.setShadowLayer(2, 0, 4, TEXT_SHADOW_COLOR);
        mGuideIdleText.setDisplayOrientation(mOrientation);
        // The idle prompt's string is fixed here, and nothing else in this class changes it.
        mGuideIdleText.setText(
                CameraApp.getInstance().getString(R.string.dialog_panorama_guide_to_capture));
        mThumbnailTexture.setVisibility(false);
        mThumbnailTexture.loadTexture();
        mThumbnailTexture.setAlpha(ALPHA);
        mThumbnailTexture.setDisplayOrientation(mOrientation);
        // Thumbnail and background get separate depth offsets of 10 and 1, so they sit on
        // different planes.
        mThumbnailTexture.setPreRotation(0, 0, 0, 1);
        mThumbnailTexture.setPreTranslation(0, 0, 10.0F);
        mThumbnailTexture.setVisibility(false);

        mBackgroundTexture.loadTexture();
        mBackgroundTexture.setAlpha(ALPHA);
        mBackgroundTexture.setDisplayOrientation(mOrientation);
        mBackgroundTexture.setVisibility(false);
        mBackgroundTexture.setPreTranslation(0, 0, 1.0F);
        mPanoFrameTex.loadTexture();
    }

    /**
     * Clears both texts' translations because their offsets depend on the angle. The warning text
     * is placed again on the next update; the idle text is placed right away only if visible, and
     * otherwise when it is next shown.
     */
    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        mOrientation = orientation;
        mThumbnailTexture.setRotation(orientation, 0, 0, 1);
        mBackgroundTexture.setDisplayOrientation(orientation);
        mGuideText.clearTranslation();
        mGuideText.setRotation(orientation, 0, 0, 1);
        mGuideIdleText.setRotation(orientation, 0, 0, 1);
        mGuideIdleText.clearTranslation();
        if (mGuideIdleText.isVisible()) {
            placeGuideIdleText();
        }

        mPanoFrameTex.setDisplayOrientation(mOrientation);
    }

    /**
     * Releases all five children; loadTexture must run again before this texture is drawn.
     */
    @Override
    public void unloadTexture() {
        mThumbnailTexture.unloadTexture();
        mGuideText.unloadTexture();
        mGuideIdleText.unloadTexture();
        mBackgroundTexture.unloadTexture();
        mPanoFrameTex.unloadTexture();
    }

    /**
     * Paint order is background, thumbnail, warning text, idle text, then frame, so the outline is
     * drawn over the others.
     */
    @Override
    protected synchronized void onDraw(float[] mvpMatrix, float[] texMatrix) {
        mBackgroundTexture.draw(mvpMatrix, texMatrix);
        mThumbnailTexture.draw(mvpMatrix, texMatrix);
        mGuideText.draw(mvpMatrix, texMatrix);
        mGuideIdleText.draw(mvpMatrix, texMatrix);
        mPanoFrameTex.draw(mvpMatrix, texMatrix);
    }

    @Override
    public void onPreDraw(float[] mvpMatrix, float[] texMatrix) {
        super.onPreDraw(mvpMatrix, texMatrix);

        // The fade animation is advanced here, once per frame, ahead of the children's pre-draw
        // calls.
        mAnimationTracker.animationUpdate(mvpMatrix);
        mBackgroundTexture.onPreDraw(mvpMatrix, texMatrix);
        mGuideText.onPreDraw(mvpMatrix, texMatrix);
        mGuideIdleText.onPreDraw(mvpMatrix, texMatrix);
        mPanoFrameTex.onPreDraw(mvpMatrix, texMatrix);
    }

    /**
     * Hides everything except the idle prompt. A later bitmap does not fade these pieces back in
     * until resetTexturePosition clears mShowFadeAnim.
     */
    public void hide() {
        mThumbnailTexture.setVisibility(false);
        mGuideText.setVisibility(false);
        mBackgroundTexture.setVisibility(false);
        mPanoFrameTex.setVisibility(false);
    }

    /**
     * Placement runs only when showing, using the current angle and sizes; hiding leaves the old
     * translation, which setDisplayOrientation clears.
     */
    public void setGuideIdleTextVisible(boolean visible) {
        mGuideIdleText.setVisibility(visible);
        if (visible) {
            placeGuideIdleText();
        }
    }

    /**
     * Places the idle prompt beyond the mini preview, on the side given by the display angle, at
     * half the text height plus the 34 dp gap from the preview edge. At 0 degrees with preview
     * height 300, bottom padding 50, text height 40 and density 3: y = 150 + 50 + 20 + 102 = 322.
     */
    private void placeGuideIdleText() {
        // The renderer's vertical offset plus PanoHelper's bottom padding; the thumbnail and
        // warning text are shifted by the same sum.
        float bottomPadding = mRenderer.getYOffsetIfNotWideScreen() + getPaddingBottom();
        float height = mGuideIdleText.getScaledHeight();
        float padding = TEXT_IDLE_PADDING * mRenderer.getSurfaceDensity();
        float screenPadding =
                TEXT_SCREEN_PADDING * mRenderer.getSurfaceDensity();

        mGuideIdleText.clearTranslation();
        mGuideText.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        // At 90 and 270 the text is rotated, so it moves along x past the preview width and wraps
        // to the preview area height; at 0 and 180 it moves along y and wraps to the view width.
        switch (mOrientation) {
            case 0:
                mGuideIdleText.setPostTranslation(0, mSmallPreviewHeight / 2 + bottomPadding
                        + height / 2 + padding, -1);
                // Leaves a margin on both sides. screenPadding is truncated to int first, so at
                // density 3 a 1080 px view gives a wrap width of 1080 - 6 = 1074.
                mGuideIdleText.setWordWrapWidth(
                        mViewSize.width - (int) screenPadding * 2);  //leave a margin on screen
                break;
            case 90:
                mGuideIdleText.setPostTranslation(-(mSmallPreviewWidth / 2 + height / 2 + padding),
                        bottomPadding, -1);
                mGuideIdleText.setWordWrapWidth(
                        (int) (PanoHelper.getPreviewAreaHeight() - (int) screenPadding * 2));
                break;
            case 180:
                mGuideIdleText.setPostTranslation(0, -(mSmallPreviewHeight / 2)
                        + bottomPadding - (height / 2 + padding), -1);
                mGuideIdleText.setWordWrapWidth(
                        mViewSize.width - (int) screenPadding * 2);
                break;
            case 270:
                mGuideIdleText.setPostTranslation((mSmallPreviewWidth / 2 + height / 2 + padding),
                        bottomPadding, -1);
                mGuideIdleText.setWordWrapWidth(
                        (int) (PanoHelper.getPreviewAreaHeight() - (int) screenPadding * 2));
                break;
            default:
                //do nothing
                break;
        }
    }

    public void setSmallPreviewHeight(float previewHeight) {
        mSmallPreviewHeight = previewHeight;
    }

    public void setSmallPreviewWidth(float previewWidth) {
        mSmallPreviewWidth = previewWidth;
    }

    /**
     * Frame extents are passed straight to the frame texture.
     */
    public void setFrameHeight(float height) {
        mPanoFrameTex.setFrameHeight(height);
    }

    public void setFrameWidth(float width) {
        mPanoFrameTex.setFrameWidth(width);
    }

    /**
     * reset the texture translation
     *
     * @param translation vertical translation of the thumbnail and background
     */
    public void resetTexturePosition(PreviewSize previewSize, float smallPreviewWidth,
            boolean hideThumbnails, float translation) {
        // Returns with nothing changed when previewSize is null. Otherwise it stores the view
        // size, resets the frame to NONE around the current preview rect, moves the thumbnail and
        // background to the given vertical offset, and re-arms the one-time fade-in so the next
        // bitmap fades in again.
        if (previewSize  == null) return;
        // When hideThumbnails is false, thumbnails that are already visible stay shown while they
        // move.
        if (hideThumbnails) {
            mThumbnailTexture.setVisibility(false);
            mBackgroundTexture.setVisibility(false);
        }
        mViewSize = previewSize;
        mSmallPreviewWidth = smallPreviewWidth;
        mPanoFrameTex.setFrameType(PanoFrameTexture.FrameType.NONE);
        mPanoFrameTex.setRect(getPreviewDisplayRect().mRectF);
        mThumbnailTexture.setPostTranslation(0, translation, -1);
        mBackgroundTexture.setPostTranslation(0, translation, -1);
        mShowFadeAnim = false;
    }

    /**
     * update the texture when there are new data.
     *
     * @param data the thumbnail bitmap, may be null
     */
    public void update(int state, int orientation, Bitmap data, float x, float y, float normalbandwidth,
                       float normalbandlength, float top_crop_fraction,
                       float crop_fraction_v, boolean clearTranslate, boolean pause,
                       float width, float height, boolean guideTextVisible) {
        // Order matters: placeTextures sets the thumbnail scale and frame first, setGuideText
        // picks the string, and setGuideTextPos runs last so it measures the text after its string
        // is set. width and height are the thumbnail extents; top_crop_fraction and
        // crop_fraction_v serve as horizontal and vertical progress.
        placeTextures(orientation, x, y, normalbandwidth, normalbandlength, crop_fraction_v, data, clearTranslate, pause, width,  height);
        setGuideText(state, guideTextVisible);
        checkCaptureComplete(orientation, width, top_crop_fraction, crop_fraction_v, height);
        setGuideTextPos(orientation, height);
    }

    private void checkCaptureComplete(final int orientation, final float size,
            final float progressHorizontal, final float progressVertical,
            final float height) {
        // Dispatches CAPTURE_STOP once half the preview extent plus the progressed part of the
        // thumbnail reaches the full thumbnail size. Codes 1 and 3 use the complement of the
        // progress, and display angles 0 and 270 flip it again. Example: code 0 at 90 degrees,
        // progress 0.75, size 400, preview width 200 gives 100 + 300 = 400, so capture stops; at 0
        // degrees progress becomes 0.25 and 100 + 100 = 200 does not.
        float progress = 0;
        boolean capturingComplete = false;
        switch (orientation) {
            case 0:
                progress = progressHorizontal;
                if (mOrientation == 0 || mOrientation == 270) {
                    progress = 1 - progress;
                }
                if (mSmallPreviewWidth / 2 + progress
                        * size >= size) {
                    capturingComplete = true;
                }
                break;
            case 1:
                progress = (1 - progressHorizontal);
                if (mOrientation == 0 || mOrientation == 270) {
                    progress = 1 - progress;
                }
                if (mSmallPreviewWidth / 2 + progress
                        * size >= size) {
                    capturingComplete = true;
                }
                break;
            // Codes 2 and 3 test along the vertical axis, with the preview height and thumbnail
            // height in place of the widths.
            case 2:
                progress = progressVertical;
                if (mOrientation == 0 || mOrientation == 270) {
                    progress = 1 - progress;
                }
                if (mSmallPreviewHeight / 2 + progress
                        * height >= height) {
                    capturingComplete = true;
                }
                break;
            case 3:
                progress = 1 - progressVertical;
                if (mOrientation == 0 || mOrientation == 270) {
                    progress = 1 - progress;
                }
                if (mSmallPreviewHeight / 2 + progress
                        * height >= height) {
                    capturingComplete = true;
                }
                break;
            default:
                break;
        }
        if (capturingComplete) {
            stopCapture();
        }
    }

    /**
     * Asks the renderer to dispatch a CAPTURE_STOP trigger; within one update this can run both
     * from setGuideText and from checkCaptureComplete.
     */
    private void stopCapture() {
        Trigger captureStopEvent = new Trigger(Trigger.Event.CAPTURE_STOP);
        mRenderer.dispatchEvent(captureStopEvent);
    }

    /**
     * Maps the update state to warning text. State 2 shows the too-fast string whatever the flag,
     * -1 and -2 stop capture, and 0 shows or hides the wrong-direction string by the flag. -200 or
     * any other value leaves the text as it was.
     */
    private void setGuideText(int state, boolean visible) {
        switch (state) {
            case -200:
                break;
            case 2:
                mGuideText.setText(CameraApp.getInstance().getString(R.string.dialog_panorama_too_fast));
                mGuideText.setVisibility(true);
                break;
            case -2:
                stopCapture();
                break;
            case -1:
                stopCapture();
                break;
            case 0:
                // The string is replaced only when shown, so hiding keeps the previous text.
                if (visible){
                    mGuideText.setText(CameraApp.getInstance().getString(R.string.dialog_panorama_wrong_direction));
                }
                mGuideText.setVisibility(visible);
                break;
            default:
                break;
        }
    }

    /**
     * True once the fade-in has started since the last resetTexturePosition; it stops each new
     * bitmap from restarting the fade.
     */
    private boolean mShowFadeAnim = false;

    /**
     * set textures' proper size and translation.
     */
    private void placeTextures(int state, float tx, float ty, float tbx, float tby, float progressVertical, Bitmap bitmap,
                               boolean clearTranslate, boolean skipTextures, float width, float height) {
        // Gap between the view edge and the thumbnail area when that area is centred in the view;
        // for a 2000 px view and height 1200 it is 400.
        float topPadding = (mViewSize.height - height) / 2;
        final float bottomPadding = mRenderer.getYOffsetIfNotWideScreen() + getPaddingBottom();
        // With clearTranslation, the thumbnail stays centred at the bottom-padding offset instead
        // of following tx, ty or the progress.
        boolean clearTranslation = (clearTranslate || IS_UI_OPTION1);
        // The frame rect is refreshed from the app's preview rect on every call, even when
        // skipTextures makes the call return early below.
        mPanoFrameTex.setRect(getPreviewDisplayRect().mRectF);
        switch (state) {
            case 0:
                // With skipTextures set, each case returns before moving textures, so the bitmap
                // update and fade-in below are skipped too.
                if (skipTextures) {
                    return;
                }
                mPanoFrameTex.setFrameType(PanoFrameTexture.FrameType.LAND);
                // Codes 0 and 1 slide the thumbnail horizontally, by -tx for code 0 and by -ty for
                // code 1.
                if (!clearTranslation) {
                    this.mThumbnailTexture.setPostTranslation(-tx, bottomPadding, 0);
                } else {
                    this.mThumbnailTexture.setPostTranslation(0, bottomPadding, 0);
                }
                // Rescales only when the displayed extent differs from the requested height, so
                // steady frames skip the clear and rescale; pre-scale takes half extents, so
                // height 600 gives a y half-scale of 300.
                if (getThumbnailHeight() != height) {
                    this.mThumbnailTexture.clearScale();
                    this.mThumbnailTexture.setPreScale(width, height / 2, 1);
                    mBackgroundTexture.setPreScale(mViewSize.width / 2.0f, height / 2, 1);
                }
                break;
            case 1:
                if (skipTextures) {
                    return;
                }
                mPanoFrameTex.setFrameType(PanoFrameTexture.FrameType.LAND);
                if (!clearTranslation) {
                    this.mThumbnailTexture.setPostTranslation(-ty, bottomPadding, 0);
                } else {
                    this.mThumbnailTexture.setPostTranslation(0, bottomPadding, 0);
                }
                if (getThumbnailHeight() != height) {
                    this.mThumbnailTexture.clearScale();
                    this.mThumbnailTexture.setPreScale(width, height / 2, 1);
                    mBackgroundTexture.setPreScale(mViewSize.width / 2.0f, height / 2, 1);
                }
                break;
            case 2:
                if (skipTextures) {
                    return;
                }
                mPanoFrameTex.setFrameType(PanoFrameTexture.FrameType.PORT);
                // Both vertical codes reduce to (progressVertical - 0.5) * height + bottomPadding,
                // because mViewSize.height / 2 - topPadding equals height / 2; for height 1200 and
                // progress 0.25 the thumbnail sits at -300 plus bottomPadding.
                if (!clearTranslation) {
                    this.mThumbnailTexture.setPostTranslation(0, mViewSize.height / 2.0f - topPadding -
                            (1 - progressVertical) * height + bottomPadding, 0);
                } else {
                    this.mThumbnailTexture.setPostTranslation(0, bottomPadding, 0);
                }
                if (getThumbnailHeight() != height) {
                    mThumbnailTexture.clearScale();
                    mThumbnailTexture.setPreScale(width / 2, height / 2, 1);
                    // In the vertical cases the background spans PanoHelper's preview area height
                    // and is offset by bottomPadding, but only when a rescale happens.
                    mBackgroundTexture.setPreScale(width / 2, PanoHelper.getPreviewAreaHeight() / 2.0f, 1);
                    mBackgroundTexture.setPostTranslation(0, bottomPadding, 0);
                }
                break;
            case 3:
                if (skipTextures) {
                    return;
                }
                mPanoFrameTex.setFrameType(PanoFrameTexture.FrameType.PORT);
                if (!clearTranslation) {
                    mThumbnailTexture.setPostTranslation(0, -mViewSize.height / 2.0f + topPadding +
                            progressVertical * height + bottomPadding, 0);
                } else {
                    mThumbnailTexture.setPostTranslation(0, bottomPadding, 0);
                }
                if (getThumbnailHeight() != height) {
                    mThumbnailTexture.clearScale();
                    mThumbnailTexture.setPreScale(width / 2, height / 2, 1);
                    mBackgroundTexture.setPreScale(width / 2, PanoHelper.getPreviewAreaHeight() / 2.0f, 1);
                    mBackgroundTexture.setPostTranslation(0, bottomPadding, 0);
                }
                break;
        }

        // set the thumbnail image and fade it in the first time
        if (bitmap != null) {
            this.mThumbnailTexture.setBitmap(bitmap, false);
            if (!mShowFadeAnim) {
                animateShow();
                mShowFadeAnim = true;
            }
        }
    }

    /**
     * animate the fade in of the mini viewfinder texture.
     */
    private void animateShow() {
        // Cancels any running fade, then fades the frame, thumbnail and background from 0.5 to 1.0
        // alpha over FADE_DURATION with a linear interpolator. The start callback makes all three
        // visible and switches the renderer to continuous rendering for this component. The end
        // callback returns it to render-when-dirty, so continuous frames last only for the fade.
        mAnimationTracker.cancelAnimation(FADE_IN_ANIM);
        FadeAnimation fade = new FadeAnimation(new AnimationCallbackAdapter() {

            @Override
            public void onAnimationStart(Animation animation) {
                mPanoFrameTex.setVisibility(true);
                mThumbnailTexture.setVisibility(true);
                mBackgroundTexture.setVisibility(true);
                mRenderer.requestRenderContinuously(mComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(mComponent);
            }
        }, FADE_DURATION, 0.5f, 1.0f, Animation.RepeatMode.RESTART, 0);
        fade.startAnimation(new Texture[]{mPanoFrameTex, mThumbnailTexture, mBackgroundTexture}, mDisplayOrientation);
        fade.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(fade, FADE_IN_ANIM);
    }

    /**
     * Returns the thumbnail's scaled extent along the screen's vertical axis: its scaled height at
     * 0 and 180 degrees, and its scaled width at 90 and 270, where the texture is rotated.
     */
    private float getThumbnailHeight() {
        int angle = mOrientation;
        return angle == 0 || angle == 180 ? mThumbnailTexture.getScaledHeight() : mThumbnailTexture.getScaledWidth();
    }


    private PanoUIComponent mComponent;

    /**
     * place Guide text with pre-defined position.
     */
    private void setGuideTextPos(int orientation, float thumbnailWidth) {
        // Places the warning text by update's code (0 and 1 versus the rest) and the display
        // angle; thumbnailWidth receives update's height, which is halved into mThumbHeight. At 0
        // degrees with code 0, density 3, padding 50, height 600 and text height 60: y = 50 - 300
        // - 120 - 30 = -400.
        final float bottomPadding = mRenderer.getYOffsetIfNotWideScreen();
        mThumbHeight = thumbnailWidth/2;
        float padding = bottomPadding + getPaddingBottom();
        float guideHeight = mGuideText.getScaledHeight();
        float guideWidth = mGuideText.getScaledWidth();
        float screenPadding = TEXT_PADDING_BOTTOM * mRenderer.getSurfaceDensity();
        float maxWidth = GUIDE_WORD_WARP_WIDTH_H * mRenderer.getSurfaceDensity();
        float maxWidth_v = GUIDE_WORD_WARP_WIDTH_V * mRenderer.getSurfaceDensity();

        switch (orientation) {
            case 0:
            case 1:
                switch (mOrientation) {
                    case 0:
                        mGuideText.setPostTranslation(0, padding - mThumbHeight
                                - screenPadding - guideHeight / 2, -1);
                        mGuideText.setWordWrapWidth((int) maxWidth);
                        mGuideText.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                        break;
                    // At 90 and 270 the rotated text's width lies along y, so the offset uses that
                    // width clamped to the 152 dp limit, and wrapping narrows to that limit.
                    case 90: {
                        // limit to the vertical wrap width
                        float width = guideWidth >  maxWidth_v ? maxWidth_v : guideWidth;
                        mGuideText.setPostTranslation(0, mSmallPreviewHeight
                                / 2 + width / 2 + padding + screenPadding, -1);
                        mGuideText.setWordWrapWidth((int) maxWidth_v);
                        mGuideText.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
                        break;
                    }
                    case 180:
                        mGuideText.setPostTranslation(0, mThumbHeight
                                + padding + screenPadding + guideHeight / 2, -1);
                        mGuideText.setWordWrapWidth((int) maxWidth);
                        mGuideText.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                        break;
                    case 270: {
                        // limit to the vertical wrap width
                        float width = guideWidth >  maxWidth_v ? maxWidth_v : guideWidth;
                        mGuideText.setPostTranslation(0, -mSmallPreviewHeight
                                / 2 - width / 2 + padding - screenPadding, -1);
                        mGuideText.setWordWrapWidth((int) maxWidth_v);
                        mGuideText.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Codes 2 and 3, and any other code, shift the text along x past the mini preview
            // width at 90 and 270, and keep the 264 dp wrap at every angle.
            default:
                switch (mOrientation) {
                    case 0:
                        mGuideText.setPostTranslation(0, -mThumbHeight
                                + padding - screenPadding - guideHeight / 2, -1);
                        mGuideText.setWordWrapWidth((int) maxWidth);
                        mGuideText.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                        break;
                    case 90:
                        mGuideText.setPostTranslation(mSmallPreviewWidth / 2 + guideHeight / 2
                                + screenPadding, padding, -1);
                        mGuideText.setWordWrapWidth((int) maxWidth);
                        mGuideText.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                        break;
                    case 180:
                        mGuideText.setPostTranslation(0, padding + mThumbHeight
                                + screenPadding + guideHeight / 2, -1);
                        mGuideText.setWordWrapWidth((int) maxWidth);
                        mGuideText.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                        break;
                    case 270:
                        mGuideText.setPostTranslation(-mSmallPreviewWidth / 2 - guideHeight / 2
                                - screenPadding, padding, -1);
                        mGuideText.setWordWrapWidth((int) maxWidth);
                        mGuideText.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private float getPaddingBottom() {
        return PanoHelper.getPaddingBottom();
    }

    /**
     * calculate the display rect of the preview window.
     * @return the display rect
     */
    private RectWrapper getPreviewDisplayRect() {
        // Converts the app's preview rect from screen pixels (origin at top-left, y down) to
        // coordinates centred on the view with y up, adding the nav bar height only on large
        // screens where hasSoftTSB is true. With a 1080x2000 view, no nav bar and rect (0, 200,
        // 1080, 1640): left -540, top 800, right 540, bottom -640.
        final RectF previewRect = new RectF(CameraApp.getInstance().getPreviewRect());

        final int NavBarHeight = (CameraApp.getInstance().isLargeScreen() && CameraApp.getInstance()
                .hasSoftTSB()) ? (int) mRenderer.getNavBarSize().y : 0;
        PointF previewSize = new PointF(mViewSize.width, mViewSize.height);
        return new RectWrapper(
                previewRect.left - previewSize.x / 2,
                previewSize.y + NavBarHeight - previewRect.top - previewSize.y / 2,
                previewRect.right - previewSize.x / 2,
                previewSize.y + NavBarHeight - previewRect.bottom - previewSize.y / 2);
    }

}
