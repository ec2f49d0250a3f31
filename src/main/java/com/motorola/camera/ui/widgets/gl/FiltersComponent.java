/*
 * Draws the photo-filter carousel and the pill-shaped label attached to it, and keeps both in step
 * with camera state, screen orientation and the PHOTOS_FILTER setting. State changes call
 * setVisible or animateVisible to show or hide, or setCarouselState or animateCarouselState to
 * expand or collapse. Picking a filter in the carousel writes the setting, and the setting
 * listener then updates the pill text and the carousel selection. Three shared values drive every
 * visibility update: mVisible, mAlpha (0 to 1) and mCarouselState (0 collapsed to 1 expanded). The
 * layout is derived from the carousel state, so it is redone whenever that state changes.
 * loadTextures creates both textures and must run before any other method here touches them.
 */
package com.motorola.camera.ui.widgets.gl;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.RoiStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.textures.FiltersPillTexture;
import com.motorola.camera.ui.widgets.gl.textures.FiltersPreviewTexture;
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;

import java.util.Collection;

public class FiltersComponent extends iGlComponent {
    private static final String TAG = FiltersComponent.class.getSimpleName();

    /**
     * Animation indices
     */
    private static final int CAROUSEL_ANIM_INDEX = 1;
    private static final int FADE_ANIM_INDEX = 2;

    /**
     * Alpha values
     */
    private static final float ALPHA_VISIBLE = 1.0f;
    private static final float ALPHA_INVISIBLE = 0.0f;

    /**
     * Height of the filters carousel, scaled by the surface density.
     */
    private static final float CAROUSEL_HEIGHT = 72f;

    /**
     * The minimum margin of the filter pill when in the collapsed state.
     */
    private static final float PILL_MARGIN_WHEN_COLLAPSED = 16f;

    /**
     * Animation durations in milliseconds for a full change of the animated value.
     */
    private static final long FADE_ANIM_DURATION = 200;
    private static final long CAROUSEL_ANIM_DURATION = 250;

    /**
     * A single listener instance is kept, so unregistering passes the same reference that was
     * registered.
     */
    private final SettingChangeListener mSettingChangeListener; {
        mSettingChangeListener = setting -> onSettingChanged(setting);
    }

    private final AnimationTracker mAnimationTracker = new AnimationTracker();
    private boolean mVisible;
    /**
     * mCarouselState runs from 0 (collapsed to a thin strip) to 1 (fully shown), and animation
     * frames pass fractions in between; mAlpha runs from 0 to 1 and is applied to both textures.
     */
    private float mCarouselState, mAlpha;
    private float mDensity;
    private FiltersPreviewTexture mFiltersPreviewTexture;
    private FiltersPillTexture mPillTexture;
    /**
     * Set only at the end of loadTextures; it gates the snap to expanded when loading ends,
     * because setCarouselState uses both textures.
     */
    private boolean mLoaded = false;

    FiltersComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean loadTextures() {
        // Read before any layout, because updateFiltersPreviewLayout multiplies its dp sizes by
        // this density.
        mDensity = mRenderer.getSurfaceDensity();
        // The callback receives the filter the user picked and writes it to the setting, which
        // then comes back through onSettingChanged.
        mFiltersPreviewTexture = new FiltersPreviewTexture(mRenderer, mTextureManager, this,
                filter -> setFilter(filter));
        mFiltersPreviewTexture.loadTexture();
        mFiltersPreviewTexture.setSizes(mViewSize, mPreviewSize);
        mFiltersPreviewTexture.setFilters(PhotosFiltersManager.getFilters());
        mFiltersPreviewTexture.setDraggable(true);

        mPillTexture = new FiltersPillTexture(mRenderer, () -> onPillTap());
        mPillTexture.loadTexture();

        // Both textures must exist by now; the pill layout reads the carousel's height and
        // translation, so the carousel layout comes first inside updateLayout.
        updateLayout();
        // Starts hidden and unclickable until an idle state fades it in.
        setVisible(false);

        // Registering also pushes the current setting value, so the pill text is correct from the
        // first frame.
        registerSettingsChangeListener(true);

        mLoaded = true;
        return true;
    }

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        registerSettingsChangeListener(false);
        mFiltersPreviewTexture.unloadTexture();
        mPillTexture.unloadTexture();
    }

    @Override
    public void onRotate(int rotation) {
        super.onRotate(rotation);
        if (!isTexInitialized()) {
            return;
        }
        updateLayout();
    }

    @Override
    public boolean onPreDraw(float[] projM, float[] viewM, float[] tempM) {
        // Animations advance first, so the alpha or carousel state they set is used by the
        // textures in this same frame; the method returns whether either texture is visible.
        mAnimationTracker.animationUpdate(projM);
        mFiltersPreviewTexture.onPreDraw(projM, tempM);
        mPillTexture.onPreDraw(projM, tempM);
        return mFiltersPreviewTexture.isVisible() || mPillTexture.isVisible();
    }

    @Override
    public void onDraw(float[] projM, float[] viewM, float[] tempM) {
        // The pill is drawn after the carousel.
        mFiltersPreviewTexture.draw(projM, tempM);
        mPillTexture.draw(projM, tempM);
    }

    @Override
    public void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        if (!isTexInitialized()) {
            return;
        }
        // The new sizes go to the carousel before the layout is recomputed from them.
        mFiltersPreviewTexture.setSizes(viewSize, previewSize);
        updateLayout();
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getFirstUseKeys())
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_KEY)
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                .add(ErrorState.ERROR_KEY)
                .add(GalleryStates.GALLERY_OPENING_KEY)
                .add(RoiStates.ROI_KEY)
                .add(SingleShotStates.SINGLE_SHOT_KEY)
                .add(TopBarStates.TOP_BAR_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        // Only the first matching branch runs. Idle fades in only in photo-filter mode. A mode
        // switch other than camera init hides at once. An ROI with ENABLE collapses the carousel.
        // Leaving mode loading snaps it to expanded. Error and gallery opening hide at once. First
        // use, single shot and the top bar fade it out.
        if (StateHelper.isEnteringIdle(change)) {
            if (SettingsHelper.isPhotoFilterMode()) {
                animateVisible(true);
            }
        } else if (change.isEntering(CameraModeSwitch.MODE_KEY) &&
                !CameraModeSwitch.isUseCase(change.getContext(), Constants.UseCase.CAMERA_INIT)) {
            setVisible(false);
        } else if (change.isEntering(RoiStates.ROI_KEY)) {
            // A bundle without ENABLE counts as false, and the carousel keeps its state.
            if (change.getContext().getBundle(FsmContext.BundleType.ROI).getBoolean("ENABLE", false)) {
                animateCarouselState(0);
            }
        } else if (change.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            if (mLoaded) {
                // Snaps to expanded with no animation, and only after the textures exist.
                setCarouselState(1);
            }
        } else if (change.isEntering(ErrorState.ERROR_KEY) ||
                change.isEntering(GalleryStates.GALLERY_OPENING_KEY)) {
            if (isTexInitialized()) {
                setVisible(false);
            }
        } else if (change.isEntering(StateHelper.getFirstUseKeys()) ||
                change.isEntering(SingleShotStates.SINGLE_SHOT_KEY) ||
                change.isEntering(TopBarStates.TOP_BAR_KEY)) {
            animateVisible(false);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        return mPillTexture.onUiEvent(event) || mFiltersPreviewTexture.onUiEvent(event);
    }

    /**
     * The carousel is placed between the bottom of the top bar and the top of the modes slider.
     */
    private void updateLayout() {
        updateFiltersPreviewLayout(SettingTopBar.getBottomYPosition(mRenderer, mViewSize),
                ModesSliderTexture.getTopYPosition(mDensity, mViewSize.height));
        updatePillLayout();
    }

    /**
     * The height is CAROUSEL_HEIGHT * density. When collapsed, the carousel is shifted so that
     * PILL_MARGIN_WHEN_COLLAPSED * density of it stays in view. For example, at density 3 the
     * height is 216 and the offset is min(168, 216 * (1 - state)). At state 1 the offset is 0; at
     * state 0 it is 168, which moves the centre from bottomMargin + 108 to bottomMargin - 60 at
     * orientation 0, leaving 48 px above bottomMargin.
     */
    private void updateFiltersPreviewLayout(float topPosition, float bottomMargin) {
        // In landscape the carousel is rotated, so its length is the gap between the top-bar
        // bottom and the modes-slider top rather than the view width.
        float layoutWidth = mOrientation == 0 || mOrientation == 180 ?
                mViewSize.width : (topPosition - bottomMargin);
        float layoutHeight = CAROUSEL_HEIGHT * mDensity;
        float yOffsetFactor = Math.min(layoutHeight - PILL_MARGIN_WHEN_COLLAPSED * mDensity,
                layoutHeight * (1 - mCarouselState));

        float xTrans, yTrans;
        if (mOrientation == 0 || mOrientation == 180) {
            xTrans = 0;
            // At 180 degrees the carousel hangs from topPosition instead, and the collapse offset
            // is added instead of subtracted.
            yTrans = mOrientation == 0 ? (bottomMargin + layoutHeight / 2 - yOffsetFactor) :
                    (topPosition - layoutHeight / 2 + yOffsetFactor);
        } else {
            // In landscape the collapse moves along x, measured from the view edge at width / 2;
            // the sign flips between 90 and 270 degrees.
            xTrans = mOrientation == 90 ?
                    (mViewSize.width / 2 - layoutHeight / 2 + yOffsetFactor) :
                    (-mViewSize.width / 2 + layoutHeight / 2 - yOffsetFactor);
            yTrans = (topPosition + bottomMargin) / 2;
        }

        mFiltersPreviewTexture.setLayoutBounds(
                new LayoutBounds((int) layoutWidth, (int) layoutHeight));
        mFiltersPreviewTexture.setDisplayOrientation(mOrientation);
        mFiltersPreviewTexture.setPreRotation(mOrientation, 0, 0, 1);
        mFiltersPreviewTexture.setPostTranslation(xTrans, yTrans, 0);
    }

    /**
     * The pill sits against the carousel edge: half the carousel height plus half the pill height
     * from the carousel centre. For example, 216 and 60 give dy = 138, or -138 at 90 and 180
     * degrees, where the rotated content flips which side is "above".
     */
    private void updatePillLayout() {
        float pillHeight = mPillTexture.getScaledHeight();
        float previewHeight = mFiltersPreviewTexture.getScaledHeight();
        mPillTexture.setPreRotation(mOrientation, 0, 0, 1);
        float dy = previewHeight / 2 + pillHeight / 2;
        if (mOrientation == 90 || mOrientation == 180) {
            dy *= -1;
        }
        // The pill follows the carousel translation, so it moves with the carousel as it
        // collapses.
        Vector3F trans = mFiltersPreviewTexture.getPostTranslation();
        if (mOrientation == 0 || mOrientation == 180) {
            trans.add(0, dy, 0);
        } else {
            trans.add(dy, 0, 0);
        }
        mPillTexture.setPostTranslation(trans);
    }

    /**
     * A tap mid-animation goes to whichever end is farther: a state of 0.5 collapses to 0, and 0.3
     * expands to 1. The tap is also reported to the state machine as CAROUSEL_TAP.
     */
    private void onPillTap() {
        final float newState = mCarouselState > .4f ? 0f : 1f;
        animateCarouselState(newState);
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAROUSEL_TAP));
    }

    /**
     * A null filter is written to the setting as is.
     */
    private void setFilter(@Nullable PhotosFiltersManager.Filter filter) {
        SettingsManager.set(SettingsManager.PHOTOS_FILTER, filter);
    }

    /**
     * Called on every carousel animation frame; the layout depends on the state, and a state of 0
     * hides the carousel in updateVisibility.
     */
    private void setCarouselState(float ratio) {
        mCarouselState = ratio;
        mPillTexture.setCarouselState(mCarouselState);
        mFiltersPreviewTexture.setCarouselState(mCarouselState);
        updateLayout();
        updateVisibility();
    }

    /**
     * The fade is cancelled first so it cannot overwrite this alpha later, because applyValue
     * ignores cancelled animations.
     */
    private void setVisible(boolean b) {
        mAnimationTracker.cancelAnimation(FADE_ANIM_INDEX);
        mVisible = b;
        mAlpha = b ? ALPHA_VISIBLE : ALPHA_INVISIBLE;
        setClickable(mVisible);
        updateVisibility();
    }

    /**
     * Fading in sets mVisible at the start so the frames can show the textures. Fading out drops
     * clickability at once but keeps mVisible true until the end, so the fade-out stays drawn. The
     * duration scales with the alpha change: fading out from 0.5 takes 100 ms, and if the alpha is
     * already at the target the duration is 0.
     */
    private void animateVisible(final boolean visible){
        // When hidden, the fade starts from fully transparent, not from a stale alpha.
        if (!mVisible) {
            mAlpha = 0;
        }
        if (visible) {
            mVisible = true;
        } else {
            setClickable(false);
        }
        float endAlpha = (visible ? ALPHA_VISIBLE : ALPHA_INVISIBLE);
        long animDurationMs = Math.round(Util.clamp(
                FADE_ANIM_DURATION*Math.abs(endAlpha - mAlpha), 0, FADE_ANIM_DURATION));
        GeneralAnimation anim = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void applyValue(Animation animation,float transition) {
                if (animation.isCanceled()) return;
                mAlpha = transition;
                updateVisibility();
            }
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(FiltersComponent.this);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Continuous rendering is always turned off here, even on cancel; the visibility
                // and clickability are committed only when the fade completes.
                mRenderer.requestRenderWhenDirty(FiltersComponent.this);
                if (animation.isCanceled()) return;
                mVisible = visible;
                if (mVisible) {
                    setClickable(true);
                }
            }
        }, animDurationMs, mAlpha, endAlpha, Animation.RepeatMode.RESTART,
                0);
        anim.startAnimation(mFiltersPreviewTexture, mOrientation);
        mAnimationTracker.addAnimation(anim, FADE_ANIM_INDEX);
    }

    private void setClickable(boolean clickable) {
        mFiltersPreviewTexture.setClickable(clickable);
        mPillTexture.setClickable(clickable);
    }

    /**
     * The carousel also needs a carousel state above 0, while the pill stays visible when
     * collapsed.
     */
    private void updateVisibility() {
        mFiltersPreviewTexture.setVisibility(
                (mVisible && mAlpha > 0 && mCarouselState > 0));
        mFiltersPreviewTexture.setAlpha(mAlpha);

        mPillTexture.setVisibility((mVisible && mAlpha > 0));
        mPillTexture.setAlpha(mAlpha);
    }

    private void registerSettingsChangeListener(boolean register) {
        if (register) {
            SettingsManager.registerChangeListener(
                    SettingsManager.PHOTOS_FILTER, mSettingChangeListener);
            onSettingChanged(SettingsManager.get(SettingsManager.PHOTOS_FILTER));
        } else {
            SettingsManager.unregisterChangeListener(
                    SettingsManager.PHOTOS_FILTER, mSettingChangeListener);
        }
    }

    /**
     * The setting key is checked before the value is cast to a Filter. A null filter clears the
     * pill text and the carousel selection.
     */
    private void onSettingChanged(Setting setting) {
        if (SettingsManager.PHOTOS_FILTER.mName.equals(setting.getKey())) {
            final PhotosFiltersManager.Filter filter = (PhotosFiltersManager.Filter) setting.getValue();
            mPillTexture.setText(filter != null ? filter.getName() : null);
            mFiltersPreviewTexture.setSelectedFilter(filter);
        }
    }

    /**
     * Starts from the current state, so a second tap mid-animation turns around smoothly. The
     * duration is 250 ms scaled by the distance; for example, going from 0.2 to 1 takes 200 ms.
     * Each frame goes through setCarouselState.
     */
    private void animateCarouselState(float endState) {
        float startState = mCarouselState;
        long animDurationMs = Math.round(Util.clamp(
                CAROUSEL_ANIM_DURATION*Math.abs(endState - startState), 0, CAROUSEL_ANIM_DURATION));
        GeneralAnimation anim = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void applyValue(Animation animation,float transition) {
                        setCarouselState(transition);
                    }
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuously(FiltersComponent.this);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(FiltersComponent.this);
                    }
                }, animDurationMs, startState, endState, Animation.RepeatMode.RESTART,
                0);
        anim.startAnimation(mFiltersPreviewTexture, mOrientation);
        mAnimationTracker.addAnimation(anim, CAROUSEL_ANIM_INDEX);
    }
}
