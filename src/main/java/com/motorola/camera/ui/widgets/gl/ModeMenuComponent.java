/*
 * Drives the camera's mode menu overlay: a menu texture drawn over a gradient background, both
 * created on texture load and hidden until shown. State changes from the camera state machine
 * arrive in stateChanged, which slides and fades the menu in or out through animations kept in
 * mAnimationTracker, rebuilds the menu's allowed textures, and saves the torch and flash settings
 * on show and writes them back on hide. Drag and scroll bundles from the same events feed two drag
 * behaviors whose end handlers either switch mode by swipe or dispatch a back-key trigger. Clicks,
 * swipes and the back key all end in switchMode, which may first request the menu to hide and then
 * hands off to ModeChangeHelper. Per frame, onPreDraw advances the animations before the textures,
 * and onDraw paints the background and then the menu.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.ARSelfieHelper;
import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.OnlineHelpStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.mode.ModeChangeHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.widgets.gl.textures.ModeMenuTexture;
import com.motorola.camera.ui.widgets.gl.textures.SecondaryGradientTexture;

import java.util.Collection;
import java.util.List;

public class ModeMenuComponent extends ModesBaseComponent {
    private static final String TAG = "ModeMenuComponent";

    /**
     * Duration shared by every show and hide translate and fade animation, so the slide, the menu
     * fade and the background fade start and finish together.
     */
    public static final long TRANSLATE_DURATION = 260;
    /**
     * Minimum accumulated drag offset, compared against mOffsetX in mDragOpen, for a drag release
     * to count as a swipe rather than a back action.
     */
    private static final float DELTA_THRESHOLD = 50.f;
    /**
     * Vertical slide distance for UP and DOWN show and hide animations, multiplied by mDensity;
     * with a density of 3 the menu travels 108 units.
     */
    public static final float ANIM_Y = 36.0f;

    /**
     * Slot ids under which animations are registered in mAnimationTracker; the translate slot is
     * cancelled in each translate animation's end callback.
     */
    private static final int ANIM_TRANS = 1;
    private static final int ANIM_FADE = 2;
    private static final int ANIM_BG_FADE = 3;

    private ModeMenuTexture mMenuTex;
    private boolean mHelpVisible;
    private SecondaryGradientTexture mBackground;
    /**
     * Torch and flash values saved on entering MODE_SHOW_UI and written back on entering
     * MODE_HIDE_UI, after which they return to these defaults of 0 and 2.
     */
    private int mTorch = 0;
    private int mFlash = 2;

    private AnimationTracker mAnimationTracker;

    /**
     * Drag behavior that sums the drag deltas into mOffsetX from a fresh start, and keeps the
     * switch case from the latest drag bundle.
     */
    public class ModesDragBehavior extends DragBehavior {
        int mOffsetX;
        Constants.SwitchCase mSwitchCase;

        public ModesDragBehavior() {
            mOffsetX = 0;
        }

        public void drag(Bundle bundle) {
            // Unpacks the origin, delta and enable flag from the MODE bundle and hands them to the
            // base drag handling along with this component.
            drag((PointF) bundle.getParcelable("ORIGIN"),
                 bundle.getFloat("DELTA_VALUE"),
                 bundle.getBoolean("ENABLE"),
                 ModeMenuComponent.this);
            // Kept for onDragEnd in mDragOpen, which passes it to switchToDrag.
            mSwitchCase = (Constants.SwitchCase) bundle.getSerializable("SWITCH_CASE");
        }

        @Override
        public void onDragStart(PointF origin) {
            // Each new drag starts its offset at zero so a previous gesture's distance is not
            // counted.
            mOffsetX = 0;
        }

        @Override
        public void onDragApplyValue(float deltaValue) {
            // The compound assignment to an int truncates each sum: deltas of 0.6 and 0.6 leave 0,
            // while 30.5 and 30.5 give 30 and then 60.
            mOffsetX += deltaValue;
        }
    }

    /**
     * Handles a horizontal drag on the menu: a release beyond DELTA_THRESHOLD tries a swipe mode
     * switch, while a shorter drag or a refused switch dispatches BACK_KEY.
     */
    public ModesDragBehavior mDragOpen = new ModesDragBehavior() {
        @Override
        public void onDragEnd(float delta) {
            boolean isSwitched =  false;
            // Example: an offset of 80 passes and takes the right branch with left false; -80
            // takes the left branch; exactly 50 or -30 fails here and goes straight to BACK_KEY.
            if (Math.abs(mOffsetX) > DELTA_THRESHOLD) {
                if (mOffsetX >= DELTA_THRESHOLD) {
                    //Right
                    isSwitched = switchToDrag(mSwitchCase, false);
                } else if (Math.abs(mOffsetX) >= DELTA_THRESHOLD) {
                    //Left
                    isSwitched = switchToDrag(mSwitchCase, true);
                }
                // switchToDrag returns false when no target applies, so a refused swipe gets the
                // same back trigger as a short drag.
                if (!isSwitched) {
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY));
                }
            } else {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY));
            }
        }
    };

    /**
     * Handles vertical scrolling inside the menu: it keeps the base offset tracking and also
     * forwards each scroll to the menu texture.
     */
    public ModesDragBehavior mDragScroll = new ModesDragBehavior() {
        @Override
        public void drag(Bundle bundle) {
            super.drag(bundle);
            // The delta goes in as the y component of a point whose x is 0, with the touch state
            // last; the remaining arguments are passed as null and 0.
            mMenuTex.onDrag(bundle.getBoolean("ENABLE"),
                            (PointF) bundle.getParcelable("ORIGIN"),
                            new PointF(0,bundle.getFloat("DELTA_VALUE")),
                            null,
                            0,
                            0,
                            bundle.getBoolean("IS_TOUCHED"));
        }

        @Override
        public void onDragEnd(float delta) {
            super.onDragEnd(delta);
            // Every scroll release dispatches BACK_KEY, whatever the distance.
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY));
        }
    };


    /**
     * Constructor
     */
    public ModeMenuComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        // The tracker exists from construction, so onPreDraw can update it before any animation
        // has been added.
        mAnimationTracker = new AnimationTracker();
    }

    @Override
    public void onRotate(int rotation) {
        super.onRotate(rotation);

        // The base rotation update always runs, but the textures are touched only once
        // isTexInitialized reports them ready.
        if (!isTexInitialized()) {
            return;
        }

        // Update the rotation on textures.
        if (mMenuTex.isVisible()) {
            // Only a visible menu rebuilds its textures for the new rotation; a hidden one is
            // rebuilt on the next MODE_SHOW_UI entry, which passes mOrientation.
            mMenuTex.addSupportedTextures(mViewSize, rotation);
        }
    }

    @Override
    public void dirty() {
        // Only the menu texture is marked dirty; the background is not.
        mMenuTex.setDirty();
    }

    /**
     * Slides the menu to the origin, fading it in as well for UP, and fades the background from 0
     * to 1, all over TRANSLATE_DURATION.
     */
    private void animateShow(Trigger.DragDirection direction) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateShow direction = " + direction);
        }

        // UNKNOWN starts no animation, so the menu keeps its current visibility and translation.
        if (direction == Trigger.DragDirection.UNKNOWN) {
            return;
        }

        final Vector3F start = new Vector3F();
        final Vector3F end = new Vector3F(0f,0f,0f);

        // RIGHT enters from one view width to the left at full alpha, and the post translation is
        // set to the start at once so the menu does not appear at its old place before the first
        // animated frame. UP drops in from -ANIM_Y * mDensity with alpha 0 for the fade to raise.
        if (direction == Trigger.DragDirection.RIGHT) {
            start.set(-mViewSize.width, 0, 0);
            mMenuTex.setAlpha(1.0f);
            mMenuTex.setPostTranslation(start);
        } else if (direction == Trigger.DragDirection.UP) {
            start.set(0.f, -ANIM_Y * mDensity,0.f);
            end.set(0.f,0.f,0.f);
            mMenuTex.setAlpha(0.f);
        }

        mMenuTex.setDirty();
        mMenuTex.clearSelected();

        TranslateAnimation animation = new TranslateAnimation(
            new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Clicks stay off while the menu moves, and visibility and continuous
                    // rendering begin with the animation so every frame of it is drawn.
                    mMenuTex.setClickable(false);
                    mMenuTex.setVisibility(true);
                    mBackground.setVisibility(true);
                    mRenderer.requestRenderContinuously(ModeMenuComponent.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end frees the translate slot, pins the exact end position and full
                    // background alpha, re-enables clicks and returns the renderer to drawing only
                    // when dirty.
                    mAnimationTracker.cancelAnimation(ANIM_TRANS);
                    mMenuTex.setPostTranslation(end);
                    mBackground.setAlpha(1f);
                    mMenuTex.setClickable(true);
                    mRenderer.requestRenderWhenDirty(ModeMenuComponent.this);
                }
            }, TRANSLATE_DURATION, start, end,
            Animation.RepeatMode.RESTART, 0
        );
        animation.startAnimation(mMenuTex,mOrientation);
        animation.setInterpolator(new LinearInterpolator());
        // Registered under ANIM_TRANS so onPreDraw advances it and the end callback can cancel it.
        mAnimationTracker.addAnimation(animation, ANIM_TRANS);

        if (direction == Trigger.DragDirection.UP) {
            // Only UP fades the menu itself, from 0 to 1, matching the alpha of 0 set above; RIGHT
            // enters at full alpha.
            FadeAnimation fadeAnimation = new FadeAnimation(
                null,
                TRANSLATE_DURATION,
                0f,
                1f,
                Animation.RepeatMode.RESTART,
                0
            );
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.startAnimation(mMenuTex,mOrientation);
            mAnimationTracker.addAnimation(fadeAnimation, ANIM_FADE);
        }

        // always animate the background with a Linear Interpolator
        FadeAnimation bgFadeAnimation = new FadeAnimation(
            null,
            TRANSLATE_DURATION,
            0f,
            1f,
            Animation.RepeatMode.RESTART,
            0
        );
        bgFadeAnimation.setInterpolator(new LinearInterpolator());
        bgFadeAnimation.startAnimation(mBackground,mOrientation);
        mAnimationTracker.addAnimation(bgFadeAnimation, ANIM_BG_FADE);
    }

    /**
     * The reverse of animateShow: slides the menu from its current position to a hidden one, fades
     * it out for DOWN, and always fades the background from 1 to 0.
     */
    private void animateHide(Trigger.DragDirection direction) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateHide direction = " + direction);
        }

        final Vector3F start = mMenuTex.getPostTranslation();
        // The animation starts from a new vector built from the current post translation, which
        // the LEFT and DOWN cases then edit.
        final Vector3F startCopy = new Vector3F(start);
        final Vector3F end = new Vector3F(0f,0f,0f);

        // LEFT keeps the current x, zeroes y and slides one view width to the left; DOWN restarts
        // from the origin and drops to -ANIM_Y * mDensity, e.g. -108 at density 3. Any other
        // direction animates from the current position to the origin.
        if (direction == Trigger.DragDirection.LEFT) {
            startCopy.y = 0;
            end.set(-mViewSize.width, 0f, 0f);
        } else if (direction == Trigger.DragDirection.DOWN) {
            startCopy.set(0.f,0.f,0.f);
            end.set(0.f, -ANIM_Y * mDensity,0.f);
        }

        mMenuTex.setDirty();
        // Alphas are reset to 1 so the fades and the slide start from a fully drawn menu and
        // background.
        mMenuTex.setAlpha(1f);
        mBackground.setAlpha(1f);

        TranslateAnimation animation = new TranslateAnimation(
            new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mMenuTex.setClickable(false);
                    mMenuTex.setVisibility(true);
                    mBackground.setVisibility(true);
                    mRenderer.requestRenderContinuously(ModeMenuComponent.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Both textures are hidden and HIDE_MODE_UI_FINISHED is dispatched only once
                    // the slide ends, not when the hide begins.
                    mAnimationTracker.cancelAnimation(ANIM_TRANS);
                    mMenuTex.setPostTranslation(end);
                    mMenuTex.setVisibility(false);
                    mBackground.setVisibility(false);
                    mRenderer.requestRenderWhenDirty(ModeMenuComponent.this);
                    mRenderer.dispatchEvent(
                        new Trigger(Trigger.Event.HIDE_MODE_UI_FINISHED));
                }
            }, TRANSLATE_DURATION, startCopy, end,
            Animation.RepeatMode.RESTART, 0
        );
        animation.startAnimation(mMenuTex,mOrientation);
        animation.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(animation, ANIM_TRANS);

        if (direction == Trigger.DragDirection.DOWN) {
            FadeAnimation fadeAnimation = new FadeAnimation(
                null,
                TRANSLATE_DURATION,
                1f,
                0f,
                Animation.RepeatMode.RESTART,
                0
            );
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.startAnimation(mMenuTex,mOrientation);
            mAnimationTracker.addAnimation(fadeAnimation, ANIM_FADE);
        }

        FadeAnimation bgFadeAnimation = new FadeAnimation(
            null,
            TRANSLATE_DURATION,
            1f,
            0f,
            Animation.RepeatMode.RESTART,
            0
        );
        bgFadeAnimation.setInterpolator(new LinearInterpolator());
        bgFadeAnimation.startAnimation(mBackground,mOrientation);
        mAnimationTracker.addAnimation(bgFadeAnimation, ANIM_BG_FADE);
   }

    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Lists every key that stateChanged tests, including the idle and app-closing keys it
        // checks through StateHelper.
        return new StateKeyCollectionBuilder()
            .add(StateHelper.getIdleKeys())
            .add(StateHelper.getAppClosingKeys())
            .add(CameraModeSwitch.MODE_SHOW_UI_KEY,
                 CameraModeSwitch.MODE_CHANGE_KEY,
                 CameraModeSwitch.MODE_HIDE_UI_KEY,
                 CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY,
                 CameraModeSwitch.MODE_DRAG_KEY,
                 CameraModeSwitch.MODE_SCROLL_KEY,
                 GalleryStates.GALLERY_OPENING_KEY,
                 OnlineHelpStates.ONLINE_HELP_KEY,
                 PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
            .build();
    }

    @Override
    synchronized public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)) {
            // The allowed textures are rebuilt for the current orientation before the show
            // animation starts.
            mMenuTex.initAllowedTextures(true);
            mMenuTex.addSupportedTextures(mViewSize, mOrientation);
            animateShow(CameraModeSwitch.getSwitchDirection(event.getContext()));
            // A torch value of 1 already saved is not reread, since this branch itself writes 0 to
            // that setting, so a second show would read 0; flash with 3 works the same way. After
            // saving, those two values are forced to 0 while the menu shows.
            if (mTorch != 1) {
                mTorch = (Integer) SettingsManager.get(
                    SettingsManager.TORCH).getValue();
            }
            if (mFlash != 3) {
                mFlash = SettingsManager.get(SettingsManager.FLASH).getValue();
            }
            if (mTorch == 1) {
                SettingsManager.set(SettingsManager.TORCH, 0);
            }
            if (mFlash == 3) {
                SettingsManager.set(SettingsManager.FLASH, 0);
            }
            // TORCH_UPDATE follows each branch that changes the torch or flash settings.
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.TORCH_UPDATE));
        } else if (event.isEntering(CameraModeSwitch.MODE_HIDE_UI_KEY)) {
            animateHide(CameraModeSwitch.getSwitchDirection(event.getContext()));
            // The saved values are written back even when unchanged, then reset so the next show
            // reads fresh ones.
            SettingsManager.set(SettingsManager.TORCH, mTorch);
            SettingsManager.set(SettingsManager.FLASH, mFlash);
            mTorch = 0;
            mFlash = 2;
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.TORCH_UPDATE));
        } else if (event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
            // Opening the gallery or photo roll hides the menu only when it is visible, and always
            // downward.
            if (mMenuTex.mVisible) {
                animateHide(Trigger.DragDirection.DOWN);
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                   && CameraModeSwitch.isMenuSwitchCase(event.getContext())) {
            // A menu-driven mode change hides the menu and drops the saved values instead of
            // restoring them: torch is written as 0, while mFlash returns to 2 without a flash
            // write.
            animateHide(CameraModeSwitch.getSwitchDirection(event.getContext()));
            mTorch = 0;
            mFlash = 2;
            SettingsManager.set(SettingsManager.TORCH, 0);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.TORCH_UPDATE));
        } else if (event.isExiting(CameraModeSwitch.MODE_DRAG_KEY) || StateHelper.isEnteringIdle(event)) {
            //Set the textures interaction ON
            if (mMenuTex != null) {
                // Clicks come back when a drag ends or the app enters idle; this exit test comes
                // before the enter test below, so an event exiting MODE_DRAG is handled here.
                mMenuTex.setClickable(true);
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_DRAG_KEY)
                   || event.isReentering(CameraModeSwitch.MODE_DRAG_KEY)
                   || StateHelper.isExitingIdle(event)) {
            //Set the textures interaction NO to avoid conflicts
            if (mMenuTex != null) {
                // Clicks stay off for the whole drag, and each drag entry, re-entry or idle exit
                // hands the MODE bundle to mDragOpen.
                mMenuTex.setClickable(false);
            }
           //Set the drag behavior to the menu context
           mDragOpen.drag(event.getContext().getBundle(FsmContext.BundleType.MODE));
        } else if (event.isEntering(CameraModeSwitch.MODE_SCROLL_KEY)
                   || event.isReentering(CameraModeSwitch.MODE_SCROLL_KEY)) {
            // Each scroll entry or re-entry forwards the bundle to mDragScroll, which also moves
            // the menu contents.
            mDragScroll.drag(event.getContext().getBundle(FsmContext.BundleType.MODE));
        } else if (event.isExiting(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)
                   && CameraModeSwitch.isUseCaseAny(event.getContext(),
                                                    Constants.UseCase.CAMERA_SWITCH,
                                                    Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
            // After a camera switch the allowed textures are rebuilt, only while loaded: a GL
            // context lost meanwhile unloaded them and cleared the view size, and loadTextures
            // makes a new menu. In the menu switch case torch is set to 0 and a flash value of 3
            // becomes 2.
            if (isTexInitialized()) {
                mMenuTex.initAllowedTextures(true);
                mMenuTex.addSupportedTextures(mViewSize, mOrientation);
            }
            if (CameraModeSwitch.isMenuSwitchCase(event.getContext())) {
                SettingsManager.set(SettingsManager.TORCH, 0);
                if (3 == ((Integer) SettingsManager.get(
                        SettingsManager.FLASH).getValue())) {
                    SettingsManager.set(SettingsManager.FLASH, 2);
                }
            }
        } else if (StateHelper.isEnteringAppClosing(event)
                || event.isExiting(OnlineHelpStates.ONLINE_HELP_KEY)) {
            // mHelpVisible blocks back-key handling in onKeyEvent; it is cleared on app closing or
            // when help exits.
            mHelpVisible = false;
        } else if (event.isEntering(OnlineHelpStates.ONLINE_HELP_KEY)) {
           mHelpVisible = true;
       }
    }

    /**
     * Swipe to the supported mode provided
     * @param switchCase
     */
    private boolean switchToDrag(Constants.SwitchCase switchCase, boolean left) {
        // Chooses a target from the swipe direction and the page of the source mode. Returns false
        // when no switch applies. In the MENU_SWITCH case the source is treated as MODE_OTHER.
        final int currentMode = SettingsHelper.getMenuMode();
        // currentMode holds the menu mode and tmpMode the current mode; the branches below compare
        // the two.
        int tmpMode = SettingsHelper.getCurrentMode();

        int targetMode = currentMode;

        final List<Integer> supportedValues =
            SettingsManager.get(SettingsManager.MODE)
            .getAllowedSupportedValues(SettingsManager.getCurrentMappingCamera());

        if (switchCase == Constants.SwitchCase.MENU_SWITCH) {
            tmpMode = SettingsManager.MODE_OTHER;
        }

        // Example: a right swipe (left false) from a middle page mode targets MODE_VIDEO, and a
        // left swipe from a right page mode targets the middle mode if supported, else MODE_PHOTO.
        // With tmpMode equal to the menu mode, a right swipe targets the middle mode and a left
        // swipe targets MODE_OTHER, unless the menu mode already is MODE_OTHER, which returns
        // false.
        if (SettingsHelper.isMiddlePageMode(tmpMode) && left) {
            // Keep the menu mode as target
        } else if (SettingsHelper.isMiddlePageMode(tmpMode) && !left) {
            targetMode = SettingsManager.MODE_VIDEO;
        } else if (SettingsHelper.isRightPageMode(tmpMode) && left) {
            // Falls back to MODE_PHOTO when the current camera does not support the middle mode.
            if (supportedValues.contains(SettingsHelper.getMiddleMode())) {
                targetMode = SettingsHelper.getMiddleMode();
            } else {
                targetMode = SettingsManager.MODE_PHOTO;
            }
        } else if (tmpMode == currentMode && !left) {
            if (supportedValues.contains(SettingsHelper.getMiddleMode())) {
                targetMode = SettingsHelper.getMiddleMode();
            } else {
                targetMode = SettingsManager.MODE_PHOTO;
            }
        } else if (tmpMode == currentMode && currentMode != SettingsManager.MODE_OTHER) {
            // No switch to MODE_OTHER on a CLI display.
            if (mRenderer.isCliDisplay()) {
                return false;
            }
            targetMode = SettingsManager.MODE_OTHER;
        } else {
            return false;
        }

        // With accessibility enabled, swipe only switches to MODE_PHOTO and MODE_VIDEO.
        if (CameraApp.getInstance().isAccessibilityEnabled() && !(targetMode
                == SettingsManager.MODE_PHOTO
                || targetMode == SettingsManager.MODE_VIDEO)) {
            return false;
        }

        // The animation direction is opposite to the swipe: a left swipe slides RIGHT and a right
        // swipe slides LEFT.
        final Trigger.DragDirection direction = left?Trigger.DragDirection.RIGHT:Trigger.DragDirection.LEFT;
        switchMode (mRenderer,
                    tmpMode,
                    targetMode,
                    direction);
        // True means a switch was requested; the result of switchMode is not checked.
        return true;
    }

    /**
     * Switch to mode provided by the click
     * @param modeValue
     */
    public void switchToClick(int modeValue) {
        // Clicks are turned off at once; they come back on exiting MODE_DRAG, on entering idle, or
        // at the end of a show animation.
        mMenuTex.setClickable(false);
        final int currentMode = SettingsHelper.getCurrentMode();
        if (modeValue == currentMode) {
            // Clicking the mode already in use stores it as the menu mode before the switch.
            SettingsManager.set(SettingsManager.MODE_MENU, modeValue);
        }

        // Translate the value from the Menu into the actual value to use in the switchMode
        final int translatedVal = SettingsHelper.formatMacroMode(modeValue);
        // Clicks always switch from MODE_OTHER with a DOWN direction.
        switchMode (mRenderer,
                    SettingsManager.MODE_OTHER,
                    translatedVal,
                    Trigger.DragDirection.DOWN);
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        return mMenuTex.onUiEvent(ev);
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Back is handled only when the menu is visible, the menu mode is MODE_OTHER and help is hidden.
        // Returning false leaves the key to other handlers.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && mMenuTex.isVisible()
                && SettingsHelper.getMenuMode() == SettingsManager.MODE_OTHER
                && !mHelpVisible) {
            // Back from a left page mode goes to the middle mode, and from any other mode it
            // reselects the current mode, both from MODE_OTHER with direction LEFT.
            if (SettingsHelper.isLeftPageMode(SettingsHelper.getCurrentMode())) {
                switchMode(mRenderer,
                           SettingsManager.MODE_OTHER,
                           SettingsHelper.getMiddleMode(),
                           Trigger.DragDirection.LEFT);
            } else {
                switchMode(mRenderer,
                           SettingsManager.MODE_OTHER,
                           SettingsHelper.getCurrentMode(),
                           Trigger.DragDirection.LEFT);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Modes MODE_ARSELFIE and MODE_ARSELFIE_VIDEO (only when the AR selfie intent is supported)
     * and MODE_AR_STICKERS ask for the menu to hide before ModeChangeHelper runs.
     */
    public boolean switchMode(iRenderer renderer, int curMode, int newMode, Trigger.DragDirection dir) {
        if (newMode == SettingsManager.MODE_ARSELFIE
                || newMode == SettingsManager.MODE_ARSELFIE_VIDEO) {
            if (ARSelfieHelper.isARSelfieIntentSupported()) {
                triggerHideModesMenu();
            }
        } else if (newMode == SettingsManager.MODE_AR_STICKERS) {
            triggerHideModesMenu();
        }

        // The hide trigger, when needed, is dispatched before ModeChangeHelper runs, and the
        // helper's result is returned unchanged.
        boolean switched = ModeChangeHelper.switchMode(renderer, curMode, newMode, dir);

        return switched;
    }

    /**
     * Trigger to hide the mode menu
     */
    private void triggerHideModesMenu() {
        final Bundle triggerBundle = new Bundle();
        // The direction travels in the trigger bundle under MODE_DIRECTION.
        triggerBundle.putSerializable("MODE_DIRECTION", Trigger.DragDirection.LEFT);
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.HIDE_MODE_UI, triggerBundle));
    }

    private void setupTextures() {
        // Called from each loadTextures, so every load replaces mMenuTex and mBackground with new
        // objects.
        mMenuTex = new ModeMenuTexture(mTextureManager, mRenderer, this);
        mBackground = new SecondaryGradientTexture(mRenderer,
                                                   GlToolBox.Color.BLACK,
                                                   0.6f,
                                                   0.3f);
    }

    @Override
    public boolean loadTextures() {
        // The base load runs first, and the sizes below come from mViewSize.
        super.loadTextures();
        setupTextures();

        // The background is scaled to cover the whole view and both textures start hidden; the
        // menu rests half a view width to the left, e.g. -540 for a width of 1080, until
        // animateShow moves it.
        mBackground.setPostScale(mViewSize.width,mViewSize.height,0);
        mBackground.loadTexture();
        mBackground.setVisibility(false);

        mMenuTex.setVisibility(false);
        mMenuTex.loadTexture();
        mMenuTex.setDraggable(false);
        mMenuTex.setPostTranslation(-mViewSize.width/2.0f,0,0);

        // Help state resets on each load, and loadTextures always reports success.
        mHelpVisible = false;
        return true;
    }

    @Override
    protected void unloadTextures() {
        // The textures are released before the base unload.
        mMenuTex.unloadTexture();
        mBackground.unloadTexture();
        super.unloadTextures();

    }

    @Override
    public boolean onPreDraw( float[] mViewMatrix, float [] mProjectionMatrix, float[] deviceMatrix) {
        super.onPreDraw(mViewMatrix, mProjectionMatrix, deviceMatrix);

        // Animations advance first so the textures' onPreDraw sees this frame's values.
        mAnimationTracker.animationUpdate(mViewMatrix);

        mBackground.onPreDraw(mViewMatrix, deviceMatrix);
        mMenuTex.onPreDraw(mViewMatrix,deviceMatrix);
        // True while either texture is visible, for the whole hide animation as well, since
        // visibility drops only in its end callback.
        return (mMenuTex.mVisible || mBackground.mVisible);
    }

    @Override
    public void onSurfaceChanged(PreviewSize prevSize, PreviewSize newSize) {
        // Only the menu handles surface size changes; the background keeps the scale it was given
        // at load.
        mMenuTex.onSurfaceChanged(prevSize, newSize);

    }

    @Override
    public void onDrawFbo( float[] mViewMatrix, float [] mProjectionMatrix, float[] deviceMatrix) {
        // Only the menu takes part in the FBO pass.
        mMenuTex.drawFbo(mViewMatrix, deviceMatrix);
    }

    @Override
    public void onDraw( float[] mViewMatrix, float [] mProjectionMatrix, float[] deviceMatrix) {
        // The background is drawn first so the menu is drawn over it.
        mBackground.draw(mViewMatrix, deviceMatrix);
        mMenuTex.draw(mViewMatrix, deviceMatrix);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Get the visibility state of Mode Menu
     * @return true if mode menu is visible or else false
     */
    public boolean isModeMenuVisibility() {
        // The null check covers calls before the first loadTextures, when mMenuTex is still unset.
        return mMenuTex != null && mMenuTex.isVisible();
    }

}
