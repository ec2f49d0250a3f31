/*
 * Shows the pro photo mode side bar as a GL component: a row of icons that fades in and out as the
 * camera state machine moves between states. loadTextures builds the bar texture hidden,
 * stateChanged chooses between animateShow and animateHide, and onPreDraw advances the running
 * fades each frame. A tap on a bar item becomes a PRO_WHEEL_OPEN trigger carrying the item index,
 * which comes back through the PRO_WHEEL bundle when the wheel states are entered. While pro photo
 * idle is active with kelvin support and auto white balance on, an env info listener pushes
 * reported colour temperatures into the bar's white balance item.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.ProSideBarTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

public class ProSideBar extends iGlComponent {
    private static final String TAG = ProSideBar.class.getSimpleName();

    /**
     * Both the show and the hide fade register under this one id in the animation tracker.
     */
    private static final int ANIM_FADE = 1;

    private static final long FADE_DURATION = 200;

    private static final float MIN_ALPHA = 0.0f;
    private static final float MAX_ALPHA = 1.0f;

    /**
     * Given in density-independent units and scaled by mDensity in onUiEvent; at density 3 a move
     * of more than 24 px on either axis cancels the touch.
     */
    private static final float TOUCH_THRESHOLD = 8;
    /**
     * Scaled by mDensity in updateTranslation; with width 1080 and density 3 the bar's x is 540 -
     * 120 = 420.
     */
    private static final float RIGHT_MARGIN = 40;
    private static final float LAYOUT_2D_MARGIN = 18;
    private float mDensity;
    /**
     * Last alpha set by the fade collision policy; entering pro photo idle fades the bar to this
     * value rather than always to full.
     */
    private float mMaxAlpha = 1.0f;
    private static final int BACKGROUND_COLOR = 0;
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    private ProSideBarTexture mTexture;
    /**
     * Whether the texture accepted the last DOWN or UP event; ACTION_MOVE is only considered while
     * this is true.
     */
    private boolean mHandled;
    private PointF mOnDownOrigin;

    /**
     * Atlas DPI the texture was last built for; onPreDraw compares against it to detect a change.
     */
    private ResourceTexture.DPI mCachedDpi;
    /**
     * Number of icon slots, and the bound that tap indices must stay below.
     */
    private static final int M_SIDE_BAR_MAX_NUMBER = 6;
    private int[] mSideBarIcons;
    /**
     * Item index read back from the PRO_WHEEL bundle; zero leads to no show in the wheel branch of
     * stateChanged.
     */
    private int mCurBigIndex = 0;
    /**
     * Last colour temperature pushed to the texture, kept so repeated identical reports are
     * skipped.
     */
    private int mCCT = 2300;

    public ProSideBar(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean loadTextures() {
        mCachedDpi = mRenderer.getTextureAtlas().getAtlasDpi();
        // Icons must be filled before setIcons below hands the array to the texture.
        initSideBarContent();
        mTexture = new ProSideBarTexture(mTextureManager, mRenderer, this,
                M_SIDE_BAR_MAX_NUMBER) {
            @Override
            protected void onSingleTap(PointF eventPoint, int clickedIndex) {
                // Taps reported outside the icon slots are dropped.
                if (clickedIndex < M_SIDE_BAR_MAX_NUMBER)
                    clickBarItem(clickedIndex);
            }
        };

        setCollisionPolicy(mFadeCollisionPolicy);

        mDensity = mRenderer.getSurfaceDensity();

        // View size is set before loadTexture so the texture loads against the current view size.
        mTexture.setViewSize(mViewSize);
        mTexture.loadTexture();
        mTexture.setBackgroundColor(BACKGROUND_COLOR);
        mTexture.setIcons(mSideBarIcons);
        // Starts hidden; it becomes visible only when a show animation starts.
        mTexture.setVisibility(false);
        return true;
    }

    private void initSideBarContent() {
        mSideBarIcons = new int[M_SIDE_BAR_MAX_NUMBER];
        mSideBarIcons[0] = 260;
        mSideBarIcons[1] = 306;
        mSideBarIcons[2] = 307;
        mSideBarIcons[3] = 309;
        mSideBarIcons[4] = 310;
        mSideBarIcons[5] = 308;
    }

    /**
     * Records the applied alpha in mMaxAlpha as well as setting it, so later shows respect the
     * collision fade level.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {
        @Override
        protected void applyAlpha(float alpha) {
            mMaxAlpha = alpha;
            mTexture.setAlpha(alpha);
        }

        @Override
        protected Texture getTexture() {
            return mTexture;
        }

        @Override
        protected void setClickEnable(boolean enabled) {
            mTexture.setClickable(enabled);
        }
    };

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized()) return;
        mTexture.unloadTexture();
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Each key here besides the app closing keys is tested in stateChanged: pro photo idle and
        // the pro wheel keys can show the bar, and the other listed keys hide it.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(

                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        ProPhotoStates.PRO_PHOTO_IDLE_KEY,
                        ProWheelStates.PRO_WHEEL_KEY,
                        ProWheelStates.PRO_WHEEL_SWITCH_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        TopBarStates.TOP_BAR_IDLE_KEY,
                        Zoom.ZOOM_KEY
                ).build();
    }



    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent) {
        super.stateChanged(changeEvent);

        if (changeEvent.isEntering(ProPhotoStates.PRO_PHOTO_IDLE_KEY)) {
            // Subscribes to env info only when kelvin is supported and white balance is auto; mCCT
            // is reset to its starting value so the duplicate check starts fresh.
            if (SettingsHelper.isKelvinSupported() && isAutoWhiteBalance()) {
                mCCT = 2300;
                changeEvent.getContext().getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO).addStateListener(mEnvInfoListenerListener);
            }

            mTexture.setDisplayOrientation(mOrientation);
            mTexture.showOrHideSideBarIcons();
            updateLayout();
            // If the collision policy has not faded the bar fully out, item alpha is reset to
            // full; item alpha is updated only at full policy alpha. E.g. mMaxAlpha 0.5 resets
            // items, skips updateItemAlpha and fades to 0.5.
            if (mMaxAlpha != MIN_ALPHA){
                mTexture.resetSideBarAlpha(MAX_ALPHA);
            }
            if (mMaxAlpha == MAX_ALPHA) {
                mTexture.updateItemAlpha(true);
            }
            animateShow(mMaxAlpha);
        } else if (changeEvent.isEntering(ProWheelStates.PRO_WHEEL_KEY) ||
                changeEvent.isEntering(ProWheelStates.PRO_WHEEL_SWITCH_KEY) ||
                changeEvent.isReentering(ProWheelStates.PRO_WHEEL_KEY)) {
            Bundle info = changeEvent.getContext().getBundle(
                    FsmContext.BundleType.PRO_WHEEL);
            // An empty bundle keeps the previous index.
            if (!info.isEmpty()) {
                mCurBigIndex = info.getInt("Current_click_index");
            }
            // A non-zero index shows the bar at full alpha regardless of mMaxAlpha; index zero
            // hides it immediately, without a fade, only when the texture reports it is wholly
            // folded.
            if (mCurBigIndex != 0) {
                updateLayout();
                animateShow(MAX_ALPHA);
            } else if (mTexture.isWholeFold()) {
                mTexture.setVisibility(false);
            }
        } else {
            // Removal runs on leaving pro photo idle whenever kelvin is supported, mirroring the
            // subscription made on entering it.
            if((SettingsHelper.isKelvinSupported() && changeEvent.isExiting(ProPhotoStates.PRO_PHOTO_IDLE_KEY))) {
                changeEvent.getContext().getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO).removeStateListener(mEnvInfoListenerListener);
            }
            // Re-entering the pro wheel state is caught by the branch above, so it never reaches
            // this hide list.
            if (changeEvent.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                || changeEvent.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                || changeEvent.isEntering(ErrorState.ERROR_KEY)
                || changeEvent.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || changeEvent.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || changeEvent.isEntering(TopBarStates.TOP_BAR_IDLE_KEY)
                || changeEvent.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || changeEvent.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || changeEvent.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || changeEvent.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || changeEvent.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                || changeEvent.isEntering(Zoom.ZOOM_KEY)) {

            animateHide();
            }
        }
    }

    @Override
    public void onDraw(float[] mvMatrix, float[] vMatrix, float[] projMatrix) {
        mTexture.draw(mvMatrix, projMatrix);
    }

    @Override
    public boolean onPreDraw(float[] mvMatrix, float[] vMatrix, float[] projMatrix) {
        // A changed atlas DPI marks the texture dirty so it rebuilds at the new density.
        if (mCachedDpi != mRenderer.getTextureAtlas().getAtlasDpi()) {
            mTexture.setDirty();
            mCachedDpi = mRenderer.getTextureAtlas().getAtlasDpi();
        }

        mTexture.onPreDraw(mvMatrix, projMatrix);
        // The returned flag reports whether the texture is visible.
        mAnimationTracker.animationUpdate(mvMatrix);
        return mTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize size, PreviewSize previousSize) {
        if (!isTexInitialized()) return;
        updateTranslation(size);
    }

    private void updateTranslation(PreviewSize size) {
        // Static margin shared by the texture class, set to 22 units scaled by display density.
        ProSideBarTexture.SLIDER_MARGIN_X = (int) (LayoutManager
                .getDisplayDensity() * 22.0f);

        // Vertical position: start at the view's bottom edge, rise to the pro mode bar's y scaled
        // by density, add half the bar height, subtract bottom spacing. E.g. height 2000, bar y
        // 100, density 3, layout height 600, spacing 30 gives -1000 + 300 + 300 - 30 = -430.
        float desP = (-mViewSize.height / 2.0f) + LayoutManager.getProModeBarY()
                * mDensity + mTexture.getLayoutSize().y / 2.0f
                   - mTexture.getBottomBtnSpacing();
        mTexture.setPostTranslation(size.width/2.0f - RIGHT_MARGIN * mDensity, desP, 0);
    }

    private void updateLayout() {
        // Items are updated first because updateTranslation reads the texture's layout size.
        mTexture.updateSideItem();
        updateTranslation(mViewSize);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // DOWN and UP both record a new origin and let the texture decide whether it consumes the
        // event.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            mOnDownOrigin = new PointF(event.getX(), event.getY());
            mHandled = mTexture.onUiEvent(event);
            return mHandled;
        }
        if (mHandled) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Movement past the threshold on either axis cancels the texture's touch and
                // returns false; smaller moves are consumed.
                if (Math.abs(event.getY() - mOnDownOrigin.y) > mDensity * TOUCH_THRESHOLD || Math.abs(event.getX() - mOnDownOrigin.x) > mDensity * TOUCH_THRESHOLD) {
                    mTexture.cancelTouch();
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRotate(int degrees) {
        // 180 is mapped to 0, so upside-down uses the same orientation and layout as 0.
        if (degrees == 180) {
            degrees = 0;
        }
        super.onRotate(degrees);
        // The base class sees the rotation even before textures load, so mOrientation is current
        // when the bar is first shown.
        if (!isTexInitialized()) return;
        mTexture.setDisplayOrientation(degrees);
        updateLayout();
    }

    @Override
    public Vector3F getPosition() {
        return mTexture.getPostTranslation();
    }

    @Override
    public PointF getLayoutSize() {
        return mTexture.getLayoutSize();
    }

    public boolean isVisible() {
        return mTexture.isVisible();
    }

    /**
     * Fades from the texture's current alpha to targetAlpha; the start makes the bar visible,
     * restores clickability from the collision policy, and renders continuously until the end
     * returns to dirty-only rendering.
     */
    private void animateShow(final float targetAlpha) {
        synchronized (this) {
            if (!isTexInitialized()) return;
            GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mTexture != null) {
                        mTexture.setVisibility(true);
                        mTexture.setClickable(mCollisionPolicy.isClickEnabled());
                    }

                    mRenderer.requestRenderContinuously(ProSideBar.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(ProSideBar.this);
                }

                @Override
                public void applyValue(Animation animation, float value) {
                    mTexture.setAlpha(value);
                }
            }, FADE_DURATION, mTexture.getAlpha(), targetAlpha, Animation.RepeatMode.RESTART, 0);
            synchronized (this) {
                anim.startAnimation(mTexture, mOrientation);
                mAnimationTracker.addAnimation(anim, ANIM_FADE);
            }
        }
    }

    /**
     * Fades from the current alpha to zero; clicks are disabled at the start, and visibility is
     * turned off through mHandler only after the fade ends, so the bar stays drawn while fading.
     */
    private void animateHide() {
        synchronized (this) {
            if (!isTexInitialized()) return;
            GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mTexture.setClickable(false);
                    mRenderer.requestRenderContinuously(ProSideBar.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mTexture.setVisibility(false);
                        }
                    });

                    mRenderer.requestRenderWhenDirty(ProSideBar.this);
                }

                @Override
                public void applyValue(Animation animation, float value) {
                    mTexture.setAlpha(value);
                }
            }, FADE_DURATION, mTexture.getAlpha(), MIN_ALPHA, Animation.RepeatMode.RESTART, 0);
            synchronized (this) {
                anim.startAnimation(mTexture, mOrientation);
                mAnimationTracker.addAnimation(anim, ANIM_FADE);
            }
        }
    }

    /**
     * Packs the index under the same key that stateChanged reads from the PRO_WHEEL bundle.
     */
    private void clickBarItem(int index) {
        Bundle info = new Bundle();
        info.putInt("Current_click_index", index);
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.PRO_WHEEL_OPEN, info));
    }

    private boolean isAutoWhiteBalance(){
        // Treats a WHITE_BALANCE value of 1 as auto; the value is cast to Integer, so a setting of
        // another type would throw.
        return ((Integer) SettingsManager.get(SettingsManager.WHITE_BALANCE).getValue()).intValue() == 1;
    }

    /**
     * Acts only when the info carries the AWB CCT key and white balance is still auto; a report
     * equal to mCCT, e.g. 5000 twice in a row, returns early so the texture updates once.
     */
    private EnvInfoStateMachine.EnvInfoListener mEnvInfoListenerListener = info -> {
        if (info.containsKey(CustomKeyHelper.AWB_CCT_KEY.getName()) && isAutoWhiteBalance()) {
            int cct = info.getInt(CustomKeyHelper.AWB_CCT_KEY.getName());
            if (mCCT== cct) {
                return;
            }
            mCCT = cct;
            mTexture.updateWBItem(cct);
        }
    };
}
