/*
 * Draws and drives a vertical zoom selector made of up to four dot toggles (ultra wide, wide, tele
 * and a custom value dot) over either a circular back background or a rounded-rectangle front
 * background. The constructor builds the dots from the device's zoom blending segments. A tap on a
 * dot sets mCurrentValueX, asks the ZoomComponent callback to jump to a camera index, and may then
 * call updateSubTex. updateSubTex compares mCurrentValueX with each dot's value to choose which
 * dot is selected and where each dot sits, one 40dp step apart with the active one at the centre,
 * and then snaps the dots into place or animates them through moveDot. loadTexture must run before
 * drawing, and each frame onPreDraw advances the tracked animations before onDraw renders the
 * backgrounds and then the dots.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.icu.text.NumberFormat;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.ZoomComponent;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.utility.ZoomHelper;
import com.motorola.camera2.R;

/**
 * This class represent a zoom toggle knife-switch.
 *
 */
public class ZoomToggleTexture extends Texture {
    /**
     * Log tag for the unexpected-branch messages in updateSubTex.
     */
    private static final String TAG = "ZoomToggleTexture";

    /**
     * Background color for the front zoom toggle knife-switch
     */
    public static final int FRONT_BG_COLOR = CameraApp.sInstance.getColor(R.color.overlay_surface_high);

    /**
     * Toggle types
     */
    public static enum Type {
        /**
         * The ordinals (CUSTOM 0, WIDE 1, TELE 2, UW 3) index the four-slot end-point array in
         * updateSubTex, so the order and count of these constants must match that array.
         */
        CUSTOM,     /* Customized zoom value from the camera zoom GUI */
        WIDE,       /* Wide camera */
        TELE,       /* Tele camera */
        UW;          /* Ultra wide camera */
    }

    /**
     * Group texture component for the selectable dot which used to select UW, W or TELE camera
     */
    public DotToggleTexture mUWideToggle;
    /**
     * mTeleToggle stays null when the tele segment is zero, and mUWideToggle stays null when the
     * UW value is zero and there is no front UW camera. mWideToggle is always created in the
     * constructor, which is why its uses below are not null-checked.
     */
    public DotToggleTexture mWideToggle;
    public DotToggleTexture mTeleToggle;

    /**
     * ZoomComponent instance
     */
    public iGlComponent mGlComponent;

    /**
     * A tracker instance for tracking created animations
     */
    public AnimationTracker mAnimationTracker;

    /**
     * The outer circle texture for the back knife-switch
     */
    public SmoothCircleTexture mOutline;

    /**
     * The inner circle texture for the back knife-switch
     */
    public SmoothCircleTexture mBgInner;

    /**
     * The front background texture for the front knife-switch
     */
    public SmoothRectangleTexture mFrontBgTex;

    /**
     * Customized toggle component, show the selected customized zoom value which is from camera zoom GUI
     */
    public DotToggleTexture mCustomizedToggle;

    /**
     * Current zoom value which is from camera zoom GUI
     */
    public float mCurrentValueX;

    /**
     * Display density
     */
    public float mDensity;

    /**
     * Whether touch events are handled or not
     */
    public boolean mEnable;

    /**
     * Whether the textures are loaded
     */
    public boolean mLoaded;

    /**
     * Callback given
     */
    public interface ToggleCallback { }
    /**
     * Used only after a cast to ZoomComponent inside the tap handlers, so a callback of any other
     * type makes a tap throw a ClassCastException. A null callback turns every tap into a no-op.
     */
    public ToggleCallback mCallback;

    /**
     * A constructor
     *
     * @param renderer iRenderer instance
     * @param glComponent ZoomComponent instance
     * @param callback given callback
     */
    public ZoomToggleTexture(iRenderer renderer, iGlComponent glComponent, ToggleCallback callback) {
        super(renderer);

        mGlComponent = glComponent;
        mCallback = callback;
        // The renderer must be a PreviewSurfaceView.SurfaceTextureRenderer. The same cast is
        // repeated in loadTexture and moveDot.
        mDensity = ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).getSurfaceDensity();
        mAnimationTracker = new AnimationTracker();

        // The segments are read as UW, wide and tele at indices 0, 1 and 2, which match the camera
        // indices the tap handlers pass to handleJump. Each value is truncated to one decimal by
        // formatFloat, so 0.65 becomes 0.6, and the equality tests in updateSubTex then line up
        // with the truncated mCurrentValueX.
        float[] seg = JsonConfig.mDeviceConfigHolder.mZoomBlendingSegments;
        // A zero UW segment falls back to the manual blending minimum UI zoom.
        float uwZoom = (seg[0] != 0) ? formatFloat(seg[0]) : formatFloat(ZoomHelper.getManualBlendingMinUIZoomX());
        float wideZoom = formatFloat(seg[1]);
        float teleZoom = formatFloat(seg[2]);

        // Read once here for the initial selection and backgrounds. The wide and UW tap handlers
        // read the setting again at tap time.
        final boolean isFrontKnifeSwitchAllowed = SettingsHelper.isFrontKnifeSwitchAllowed();

        // No tele dot is created when the tele segment is zero.
        if (teleZoom != 0) {
            mTeleToggle = new DotToggleTexture(
                    mRenderer,
                    mGlComponent,
                    getValueX(teleZoom),
                    teleZoom,
                    -1) {

                @Override
                public void handleSingleTap() {
                    if (mCallback != null) {
                        // Tapping the tele dot while it is already selected steps back: to UW
                        // (index 0) when that dot is shown, otherwise to wide (index 1).
                        if (mTeleToggle.mSelected) {
                            boolean jumpToUw = mUWideToggle != null && mUWideToggle.isVisible();
                            int idx = jumpToUw ? 0 : 1;

                            mCurrentValueX = jumpToUw ? uwZoom : wideZoom;
                            ((ZoomComponent) mCallback).handleJump(idx, true);
                        } else {
                            mCurrentValueX = teleZoom;
                            ((ZoomComponent) mCallback).handleJump(2, true);
                        }

                        // The dots are re-laid out with animation only under these conditions.
                        // Otherwise this tap changes mCurrentValueX and calls handleJump but does
                        // not call updateSubTex.
                        if (SettingsHelper.isBackKnifeSwitchAllowed() ||
                                !ZoomHelper.isZoomBlendingSupportedMode() ||
                                (SettingsHelper.isVideoMode() &&
                                        SettingsHelper.isZoomBlendingVideoSupported() &&
                                        !SettingsManager.isCurrentZoomBlendingCamera())) {
                            updateSubTex(true);
                        }
                    }
                }
            };
            // The tele dot starts unselected, because wide is the initial selection.
            mTeleToggle.setSelected(false, false);
        }

        mWideToggle = new DotToggleTexture(
                mRenderer,
                mGlComponent,
                getValueX(wideZoom),
                wideZoom,
                44) {

            @Override
            public void handleSingleTap() {
                if (mCallback != null) {
                    // Shadows the constructor's value so that the setting in force at tap time is
                    // used.
                    boolean isFrontKnifeSwitchAllowed = SettingsHelper.isFrontKnifeSwitchAllowed();
                    if (mWideToggle.mSelected) {
                        // With the front switch, tapping a selected wide dot always goes to UW. On
                        // the back, it prefers tele when that dot is visible and falls back to UW.
                        if (isFrontKnifeSwitchAllowed) {
                            mCurrentValueX = uwZoom;
                            ((ZoomComponent) mCallback).handleJump(0, true);
                        } else {
                            boolean jumpToTele = mTeleToggle != null && mTeleToggle.isVisible();
                            int idx = jumpToTele ? 2 : 0;

                            mCurrentValueX = jumpToTele ? teleZoom : uwZoom;
                            ((ZoomComponent) mCallback).handleJump(idx, true);
                        }
                    } else {
                        mCurrentValueX = wideZoom;
                        ((ZoomComponent) mCallback).handleJump(1, true);
                    }

                    if (SettingsHelper.isBackKnifeSwitchAllowed()
                            || !ZoomHelper.isZoomBlendingSupportedMode()
                            || (SettingsHelper.isVideoMode()
                            && SettingsHelper.isZoomBlendingVideoSupported()
                            && !SettingsManager.isCurrentZoomBlendingCamera())
                            || SettingsHelper.isFrontKnifeSwitchAllowed()) {
                        // The front layout is updated without animation and the back layout with
                        // it.
                        updateSubTex(!isFrontKnifeSwitchAllowed);
                    }
                }
            }
        };
        // Wide starts as the selected dot.
        mWideToggle.setSelected(true, isFrontKnifeSwitchAllowed);

        // The UW dot is also created on devices with a front UW camera, even when uwZoom is zero.
        if (uwZoom != 0 || SettingsManager.hasFrontUwCamera()) {
            mUWideToggle = new DotToggleTexture(
                    mRenderer,
                    mGlComponent,
                    getValueX(uwZoom),
                    uwZoom,
                    43) {

                @Override
                public void handleSingleTap() {
                    if (mCallback != null) {
                        // Tapping a selected UW dot returns to wide; tapping it while unselected
                        // jumps to UW.
                        if (mUWideToggle.mSelected) {
                            mCurrentValueX = wideZoom;
                            ((ZoomComponent) mCallback).handleJump(1, true);
                        } else {
                            mCurrentValueX = uwZoom;
                            ((ZoomComponent) mCallback).handleJump(0, true);
                        }

                        boolean isFrontKnifeSwitchAllowed = SettingsHelper.isFrontKnifeSwitchAllowed();
                        if (SettingsHelper.isBackKnifeSwitchAllowed()
                                || !ZoomHelper.isZoomBlendingSupportedMode()
                                || (SettingsHelper.isVideoMode() && SettingsHelper.isZoomBlendingVideoSupported()
                                && !SettingsManager.isCurrentZoomBlendingCamera())
                                || isFrontKnifeSwitchAllowed) {
                            // As in the wide handler, the animation is skipped exactly when the
                            // front switch is allowed.
                            updateSubTex(!isFrontKnifeSwitchAllowed);
                        }
                    }
                }
            };
            mUWideToggle.setSelected(false, isFrontKnifeSwitchAllowed);
        }

        // This dot shows a zoom value that matches no preset. It starts with the wide label, and a
        // tap always jumps back to wide (index 1).
        mCustomizedToggle = new DotToggleTexture(
                mRenderer,
                mGlComponent,
                getValueX(wideZoom),
                wideZoom,
                -1) {

            @Override
            public void handleSingleTap() {
                if (mCallback != null) {
                    mCurrentValueX = wideZoom;
                    ((ZoomComponent) mCallback).handleJump(1, true);
                    if (SettingsHelper.isBackKnifeSwitchAllowed()
                            || !ZoomHelper.isZoomBlendingSupportedMode()
                            || (SettingsHelper.isVideoMode()
                            && SettingsHelper.isZoomBlendingVideoSupported()
                            && !SettingsManager.isCurrentZoomBlendingCamera())) {
                        updateSubTex(true);
                    }
                }
            }
        };
        mCustomizedToggle.setSelected(false, false);

        mOutline = new SmoothCircleTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mBgInner = new SmoothCircleTexture(mRenderer, GlToolBox.Color.BLACK, false);
        // The two circles serve the back layout and the rounded rectangle serves the front layout.
        // Only one of the two is visible at a time, and updateSubTex reapplies this on every call.
        mOutline.setVisibility(!isFrontKnifeSwitchAllowed);
        mBgInner.setVisibility(!isFrontKnifeSwitchAllowed);

        mFrontBgTex = new SmoothRectangleTexture(mRenderer, FRONT_BG_COLOR);
        mFrontBgTex.setVisibility(isFrontKnifeSwitchAllowed);

        // Lays the dots out once with the wide dot's value as the current zoom, without animation,
        // so that mCurrentValueX and the custom label are set before any tap arrives.
        updateZoomX(mWideToggle.mValueX, false);
    }

    /**
     * Shows or hides the ultra wide toggle
     *
     * @param enable whether the ultra wide toggle should be visible
     */
    public void enableUWideToggle(boolean enable) {
        // Does nothing on devices without a UW dot. This visibility is read by the tele tap
        // handler to choose its jump target and by updateSubTex when it decides whether to hide
        // the whole control.
        if (mUWideToggle != null) {
            mUWideToggle.setVisibility(enable);
        }
    }

    @Override
    public PointF getLayoutSize() {
        // The control is one 40dp column, five dot steps tall; at density 3 the size is 120 by 600
        // pixels.
        float zoomTexSize = 40.0f * mDensity;
        return new PointF(zoomTexSize, zoomTexSize * 5);
    }

    @Override
    public RectWrapper getRect() {
        PointF size = getLayoutSize();
        // Centred on the origin with y growing upward, so the top edge is at +size.y / 2.
        return new RectWrapper(-size.x / 2, size.y / 2, size.x / 2, -size.y / 2);
    }

    public final String getValueX(float value) {
        // Builds the label from the integer part and the first decimal digit, both taken from
        // value * 100 truncated to an int. For 2.5, tmp is 250, mod is 5, and the label pattern is
        // filled with 2 and 5. For 3.0, tmp is 300, mod is 0, and the integer pattern gets 3.
        // Further digits are dropped, so 2.57 also shows 2 and 5. NumberFormat formats the digits
        // for the current locale.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        int tmp = (int) (value * 100);
        int mod = tmp / 10 % 10;
        String result = (mod == 0) ?
                String.format(ZoomComponent.RATIO_INT_PATTERN, numberFormat.format(tmp / 100)) :
                String.format(ZoomComponent.RATIO_LABEL_PATTERN, numberFormat.format(tmp / 100),
                        numberFormat.format(mod));
        return result;
    }

    @Override
    public void loadTexture() {
        // The tele dot's post translation is reset to the origin before updateSubTex places it.
        if (mTeleToggle != null) {
            mTeleToggle.loadTexture();
            mTeleToggle.setPostTranslation(0.0f, 0.0f, 0.0f);
        }

        mWideToggle.loadTexture();

        if (mUWideToggle != null) {
            mUWideToggle.loadTexture();
        }

        mCustomizedToggle.loadTexture();

        mOutline.loadTexture();
        mBgInner.loadTexture();

        // Above a font scale of 1.0, the background circles grow at half the rate of the font
        // scale: 1.3 gives 1.15 and 2.0 gives 1.5. At or below 1.0 they keep their base size.
        float scale = 1.0f;
        float surfaceScale = ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).
                previewSurfaceView.getFontScale();
        if (surfaceScale > 1.0f) {
            scale = surfaceScale / 2.0f + 0.5f;
        }
        // The pre-scale is a radius, so the inner disc is 37dp across and the outline 40dp, which
        // leaves a 1.5dp ring on each side.
        mBgInner.setPreScale(37.0f * mDensity / 2 * scale, 37.0f * mDensity / 2 * scale, 0.0f);
        mOutline.setPreScale(40.0f * mDensity / 2 * scale, 40.0f * mDensity / 2 * scale, 0.0f);

        mFrontBgTex.loadTexture();
        // The front background is a 40dp by 80dp rectangle whose corner radius is half its width.
        // It holds the two front-layout dots, which updateSubTex places 20dp above and below the
        // centre.
        float tmpRadiusX = 40.0f * mDensity;
        mFrontBgTex.setSize(tmpRadiusX, tmpRadiusX * 2);
        mFrontBgTex.mRadius = tmpRadiusX * 0.5f;

        // Places each dot without animation now that its texture exists. mLoaded is set only after
        // this call.
        updateSubTex(false);

        mLoaded =  true;
    }

    @Override
    public void unloadTexture() {
        if (mLoaded) {
            // Tracked animations are cleared before the textures they move are unloaded.
            mAnimationTracker.clearAnimations();

            if (mTeleToggle != null) {
                mTeleToggle.unloadTexture();
            }

            if (mWideToggle != null) {
                mWideToggle.unloadTexture();
            }

            if (mUWideToggle != null) {
                mUWideToggle.unloadTexture();
            }

            if (mCustomizedToggle != null) {
                mCustomizedToggle.unloadTexture();
            }

            if (mOutline != null) {
                mOutline.unloadTexture();
            }

            if (mBgInner != null) {
                mBgInner.unloadTexture();
            }

            if (mFrontBgTex != null) {
                mFrontBgTex.unloadTexture();
            }
        }

        // Reset even when nothing was loaded, so a repeated unload does nothing.
        mLoaded = false;
    }

    @Override
    public void setAlpha(float alpha) {
        // Only the dots take the alpha; the backgrounds keep their own.
        if (mTeleToggle != null) {
            mTeleToggle.setAlpha(alpha);
        }
        mWideToggle.setAlpha(alpha);
        if (mUWideToggle != null) {
            mUWideToggle.setAlpha(alpha);
        }
        mCustomizedToggle.setAlpha(alpha);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        boolean handled = false;
        // Touches are ignored while the control is hidden, and also until setClickable(true) has
        // set mEnable, which starts out false.
        if (isVisible() && mEnable) {
            // The event is mapped into this texture's local space as a separate object, which is
            // recycled below once the dots have seen it.
            MotionEvent ev = undoMotionEventTransforms(event);
            // The dots are tried in the order tele, wide, UW, custom. The first dot that handles
            // the event stops the others from seeing it.
            if ((mTeleToggle != null && mTeleToggle.onUiEvent(ev))
                    || mWideToggle.onUiEvent(ev)
                    || (mUWideToggle != null && mUWideToggle.onUiEvent(ev))
                    || mCustomizedToggle.onUiEvent(ev)) {
                handled = true;
            }
            ev.recycle();
        }
        return handled;
    }

    @Override
    public void onDraw(float[] frameMatrix, float[] projectMatrix) {

        // The model matrix is combined with the frame matrix once, and the result is shared by
        // every child draw.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, frameMatrix);

        // The backgrounds are drawn before the dots so that the dots appear on top of them.
        if (mOutline != null) {
            mOutline.draw(mMvpMatrix, projectMatrix);
        }

        if (mBgInner != null) {
            mBgInner.draw(mMvpMatrix, projectMatrix);
        }

        mFrontBgTex.draw(mMvpMatrix, projectMatrix);

        if (mTeleToggle != null) {
            mTeleToggle.draw(mMvpMatrix, projectMatrix);
        }
        mWideToggle.draw(mMvpMatrix, projectMatrix);

        if (mUWideToggle != null) {
            mUWideToggle.draw(mMvpMatrix, projectMatrix);
        }

        mCustomizedToggle.draw(mMvpMatrix, projectMatrix);
    }

    @Override
    public void onPreDraw(float[] frameMatrix, float[] projectMatrix) {

        // Animations are advanced first so that the children prepare with this frame's
        // translations.
        mAnimationTracker.animationUpdate(frameMatrix);

        if (mTeleToggle != null) {
            mTeleToggle.onPreDraw(frameMatrix, projectMatrix);
        }
        mWideToggle.onPreDraw(frameMatrix, projectMatrix);
        if(mUWideToggle != null) {
            mUWideToggle.onPreDraw(frameMatrix, projectMatrix);
        }
        mCustomizedToggle.onPreDraw(frameMatrix, projectMatrix);
    }

    @Override
    public void setClickable(boolean clickable) {
        // Only gates touch handling in onUiEvent; drawing is unaffected.
        mEnable = clickable;
    }

    public final float formatFloat(float value) {
        // Truncates toward zero to one decimal: 2.37 gives 23.7, then 23, then 2.3, and -1.25
        // gives -1.2.
        return ((int)(value * 10) / 10f);
    }

    /**
    * Update current customized zoom value which is from camera zoom GUI
     *
     * @param zoomX value of camera zoom
     *
     * @param notify whether the dots are moved with an animation
    */
    public void updateZoomX(float zoomX, boolean notify) {
        // Stored truncated so it compares equal to the truncated preset values in updateSubTex.
        // The label is built from the untruncated zoomX, which getValueX truncates on its own.
        mCurrentValueX = formatFloat(zoomX);
        String valueText = getValueX(zoomX);
        mCustomizedToggle.mValueTex.setText(valueText);
        if (valueText != null) {
            mCustomizedToggle.mValueX = zoomX;
        }
        // notify is passed straight on as the animation flag.
        updateSubTex(notify);
    }

    public final void moveDot(Type type, Vector3F endPoint) {
        // Does nothing without an end point, or when the chosen dot does not exist on this device.
        if (endPoint == null) return;

        DotToggleTexture texture;
        int animationId;
        // The animation ids (1 custom, 2 tele, 3 wide, 4 UW) are also used by updateSubTex to
        // cancel a running move before it snaps a dot into place.
        if (type == Type.CUSTOM) {
            texture = mCustomizedToggle;
            animationId = 1;
        } else if (type == Type.WIDE) {
            texture = mWideToggle;
            animationId = 3;
        } else if (type == Type.TELE) {
            texture = mTeleToggle;
            animationId = 2;
        } else {
            texture = mUWideToggle;
            animationId = 4;
        }

        if (texture == null) return;

        // A running move for the same dot is cancelled, so the new move starts from wherever the
        // dot currently is, read through getPostTranslation below.
        if (mAnimationTracker.hasAnimation(animationId)) {
            mAnimationTracker.cancelAnimation(animationId);
        }
        
        final DotToggleTexture tmp = texture;
        // While the move runs the renderer draws continuously. At the end it returns to on-demand
        // rendering and the dot is pinned to the exact end point.
        TranslateAnimation translateAnimation = new TranslateAnimation(new AnimationCallbackAdapter () {
            @Override
            public void onAnimationStart(Animation animation) {
                ((PreviewSurfaceView.SurfaceTextureRenderer)mRenderer).
                        requestRenderContinuously(mGlComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((PreviewSurfaceView.SurfaceTextureRenderer)mRenderer).
                        requestRenderWhenDirty(mGlComponent);
                tmp.setPostTranslation(endPoint);
            }
        }, 100, tmp.getPostTranslation(), endPoint, Animation.RepeatMode.RESTART, 0);
        
        translateAnimation.startAnimation(tmp, mDisplayOrientation);
        translateAnimation.mInterpolator = new LinearInterpolator();
        // Tracked so that onPreDraw can advance it and unloadTexture can clear it.
        mAnimationTracker.addAnimation(translateAnimation, animationId);
    }

    public final void updateSubTex(boolean needAnimation) {
        // The value of an absent dot is read as 0.
        float wCurrentValue = mWideToggle.mValueX;
        float tCurrentValue = (mTeleToggle != null) ? mTeleToggle.mValueX : 0.0f;
        float uCurrentValue = (mUWideToggle != null) ? mUWideToggle.mValueX : 0.0f;

        // Indexed by Type ordinal. A slot left null means that dot keeps its current position.
        Vector3F tmpEndPoints[] = new Vector3F[4];
        // One layout step is 40dp; density 2.75 gives 110 pixels. Positive y is up, so dots with
        // larger zoom values sit above the centre.
        float reFactor = 40f * mDensity;
        boolean isFrontKnifeSwitchAllowed = SettingsHelper.isFrontKnifeSwitchAllowed();

        // The backgrounds are recentred and their front and back visibility reapplied on every
        // call, since the setting is read fresh each time.
        mOutline.setPostTranslation(0.0f, 0.0f, 0.0f);
        mBgInner.setPostTranslation(0.0f, 0.0f, 0.0f);
        mFrontBgTex.setPostTranslation(0.0f, 0.0f, 0.0f);

        mOutline.setVisibility(!isFrontKnifeSwitchAllowed);
        mBgInner.setVisibility(!isFrontKnifeSwitchAllowed);
        mFrontBgTex.setVisibility(isFrontKnifeSwitchAllowed);

        // With both a tele and a UW dot, the current value is located among the presets from the
        // highest down. The active item sits at 0 and the others are stacked one step apart. For
        // example, with UW 0.6, wide 1.0, tele 2.0 and current 1.5, the custom dot is selected at
        // 0, tele sits at +1 step, wide at -1 and UW at -2.
        if (mTeleToggle != null && mUWideToggle != null) {
            // have tele and uw toggle
            if (mTeleToggle.isVisible()) {
                // Above tele, the custom dot sits at the centre and every preset dot is stacked
                // below it.
                if (mCurrentValueX > tCurrentValue) {
                    mCustomizedToggle.setSelected(true, false);
                    mTeleToggle.setSelected(false, false);
                    mWideToggle.setSelected(false, false);
                    mUWideToggle.setSelected(false, false);

                    tmpEndPoints[Type.CUSTOM.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, -2 * reFactor, 0.0f);
                    tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -3 * reFactor, 0.0f);
                    mCustomizedToggle.setVisibility(true);
                } else if (mCurrentValueX == tCurrentValue) {
                    mCustomizedToggle.setVisibility(false);
                    mTeleToggle.setSelected(true, false);
                    mWideToggle.setSelected(false, false);
                    mUWideToggle.setSelected(false, false);

                    tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                    tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -2 * reFactor, 0.0f);
                } else if (mCurrentValueX < tCurrentValue && mCurrentValueX > wCurrentValue) {
                    mTeleToggle.setSelected(false, false);
                    mCustomizedToggle.setSelected(true, false);
                    mWideToggle.setSelected(false, false);
                    mUWideToggle.setSelected(false, false);

                    tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                    tmpEndPoints[Type.CUSTOM.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                    tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -2 * reFactor, 0.0f);
                    mCustomizedToggle.setVisibility(true);
                } else {
                    // From here on, the current value is at or below wide.
                    if (mCurrentValueX == wCurrentValue) {
                        mCustomizedToggle.setVisibility(false);
                        mTeleToggle.setSelected(false, false);
                        mWideToggle.setSelected(true, false);
                        mUWideToggle.setSelected(false, false);

                        tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                        tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                        tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                    } else if (mCurrentValueX < wCurrentValue && mCurrentValueX > uCurrentValue) {
                        mTeleToggle.setSelected(false, false);
                        mWideToggle.setSelected(false, false);
                        mCustomizedToggle.setSelected(true, false);
                        mUWideToggle.setSelected(false, false);

                        tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, 2 * reFactor, 0.0f);
                        tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                        tmpEndPoints[Type.CUSTOM.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                        tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                        mCustomizedToggle.setVisibility(true);
                    } else if (mCurrentValueX == uCurrentValue) {
                        mCustomizedToggle.setVisibility(false);
                        mTeleToggle.setSelected(false, false);
                        mWideToggle.setSelected(false, false);
                        mUWideToggle.setSelected(true, false);

                        tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, 2 * reFactor, 0.0f);
                        tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                        tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    }
                }
            } else {
                // With the tele dot hidden, tele is ignored and the layout is the same as on a
                // device with only a UW dot.
                if (mCurrentValueX > wCurrentValue) {
                    mCustomizedToggle.setSelected(true, false);
                    mWideToggle.setSelected(false, false);
                    mUWideToggle.setSelected(false, false);

                    tmpEndPoints[Type.CUSTOM.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                    tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -2 * reFactor, 0.0f);
                    mCustomizedToggle.setVisibility(true);
                } else if (mCurrentValueX == wCurrentValue) {
                    mCustomizedToggle.setVisibility(false);
                    mWideToggle.setSelected(true, false);
                    mUWideToggle.setSelected(false, false);

                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                } else if (mCurrentValueX < wCurrentValue && mCurrentValueX > uCurrentValue) {
                    mWideToggle.setSelected(false, false);
                    mCustomizedToggle.setSelected(true, false);
                    mUWideToggle.setSelected(false, false);

                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                    tmpEndPoints[Type.CUSTOM.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                    mCustomizedToggle.setVisibility(true);
                } else if (mCurrentValueX == uCurrentValue){
                    mCustomizedToggle.setVisibility(false);
                    mWideToggle.setSelected(false, false);
                    mUWideToggle.setSelected(true, false);

                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                    tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                } else {
                    Log.e(TAG, "tele + uw: never goes here!");
                }
            }
        } else if (mTeleToggle != null) {
            // When the tele dot is hidden, no end points are set here, and the visibility check
            // below hides the whole control.
            if (mTeleToggle.isVisible()) {
                if (mCurrentValueX > tCurrentValue) {
                    mCustomizedToggle.setSelected(true, false);
                    mTeleToggle.setSelected(false, false);
                    mWideToggle.setSelected(false, false);

                    tmpEndPoints[Type.CUSTOM.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, -2 * reFactor, 0.0f);
                    mCustomizedToggle.setVisibility(true);
                } else if (mCurrentValueX == tCurrentValue) {
                    mCustomizedToggle.setVisibility(false);
                    mTeleToggle.setSelected(true, false);
                    mWideToggle.setSelected(false, false);

                    tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                } else if (mCurrentValueX < tCurrentValue && mCurrentValueX > wCurrentValue) {
                    mTeleToggle.setSelected(false, false);
                    mCustomizedToggle.setSelected(true, false);
                    mWideToggle.setSelected(false, false);

                    tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                    tmpEndPoints[Type.CUSTOM.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                    mCustomizedToggle.setVisibility(true);
                } else if (mCurrentValueX == wCurrentValue){
                    mCustomizedToggle.setVisibility(false);
                    mTeleToggle.setSelected(false, false);
                    mWideToggle.setSelected(true, false);

                    tmpEndPoints[Type.TELE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                    tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                } else {
                    Log.e(TAG, "tele: never goes here!");
                }
            }
        } else if (mUWideToggle != null) {
            // On UW-only devices, the same ordering is applied to the wide and UW dots.
            if (mCurrentValueX > wCurrentValue) {
                mCustomizedToggle.setSelected(true, false);
                mWideToggle.setSelected(false, false);
                mUWideToggle.setSelected(false, false);

                tmpEndPoints[Type.CUSTOM.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -2 * reFactor, 0.0f);
                mCustomizedToggle.setVisibility(true);
            } else if (mCurrentValueX == wCurrentValue){
                mCustomizedToggle.setVisibility(false);
                // Only the two exact-match branches here pass the front-switch flag on to
                // setSelected.
                mWideToggle.setSelected(true, isFrontKnifeSwitchAllowed);
                mUWideToggle.setSelected(false, isFrontKnifeSwitchAllowed);

                tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
            } else if (mCurrentValueX < wCurrentValue && mCurrentValueX > uCurrentValue) {
                mWideToggle.setSelected(false, false);
                mCustomizedToggle.setSelected(true, false);
                mUWideToggle.setSelected(false, false);

                tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                tmpEndPoints[Type.CUSTOM.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
                tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -reFactor, 0.0f);
                mCustomizedToggle.setVisibility(true);
            } else if (mCurrentValueX == uCurrentValue){
                mCustomizedToggle.setVisibility(false);
                mWideToggle.setSelected(false, isFrontKnifeSwitchAllowed);
                mUWideToggle.setSelected(true, isFrontKnifeSwitchAllowed);

                tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, reFactor, 0.0f);
                tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, 0.0f, 0.0f);
            } else {
                Log.e(TAG, "uw: never goes here!");
            }

            // The front background holds just the wide and UW dots, so they are placed half a step
            // above and below the centre (±20dp), replacing the positions chosen above.
            if (isFrontKnifeSwitchAllowed) {
                // for UW/W toggle
                tmpEndPoints[Type.WIDE.ordinal()] = new Vector3F(0.0f, reFactor / 2, 0.0f);
                tmpEndPoints[Type.UW.ordinal()] = new Vector3F(0.0f, -reFactor / 2, 0.0f);
            }
        }

        // When neither the UW nor the tele dot is visible, the whole control is hidden and no dot
        // is moved.
        if (!((mUWideToggle != null && mUWideToggle.isVisible())
                || (mTeleToggle != null && mTeleToggle.isVisible()))) {
            setVisibility(false);
            return;
        }

        // Each visible dot with an end point is either animated there through moveDot or snapped
        // there directly. Before a snap, any running move for that dot is cancelled so that it
        // cannot later overwrite the snapped position.
        if (mCustomizedToggle.isVisible()) {
            if (tmpEndPoints[Type.CUSTOM.ordinal()] != null) {
                if (needAnimation) {
                    moveDot(Type.CUSTOM, tmpEndPoints[Type.CUSTOM.ordinal()]);
                } else {
                    if (mAnimationTracker.hasAnimation(1)) {
                        mAnimationTracker.cancelAnimation(1);
                    }
                    mCustomizedToggle.setPostTranslation(tmpEndPoints[Type.CUSTOM.ordinal()]);
                }
            }
        }

        if (mWideToggle.isVisible()) {
            if (tmpEndPoints[Type.WIDE.ordinal()] != null) {
                if (needAnimation) {
                    moveDot(Type.WIDE, tmpEndPoints[Type.WIDE.ordinal()]);
                } else {
                    if (mAnimationTracker.hasAnimation(3)) {
                        mAnimationTracker.cancelAnimation(3);
                    }
                    mWideToggle.setPostTranslation(tmpEndPoints[Type.WIDE.ordinal()]);
                }
            }
        }

        // Tele and UW may be absent, hence the null checks that the wide dot does not need.
        if (mTeleToggle != null && mTeleToggle.isVisible()) {
            if (tmpEndPoints[Type.TELE.ordinal()] != null) {
                if (needAnimation) {
                    moveDot(Type.TELE, tmpEndPoints[Type.TELE.ordinal()]);
                } else {
                    if (mAnimationTracker.hasAnimation(2)) {
                        mAnimationTracker.cancelAnimation(2);
                    }
                    mTeleToggle.setPostTranslation(tmpEndPoints[Type.TELE.ordinal()]);
                }
            }
        }

        if (mUWideToggle != null && mUWideToggle.isVisible()) {
            if (tmpEndPoints[Type.UW.ordinal()] != null) {
                if (needAnimation) {
                    moveDot(Type.UW, tmpEndPoints[Type.UW.ordinal()]);
                } else {
                    if (mAnimationTracker.hasAnimation(4)) {
                        mAnimationTracker.cancelAnimation(4);
                    }
                    mUWideToggle.setPostTranslation(tmpEndPoints[Type.UW.ordinal()]);
                }
            }
        }
    }
}
