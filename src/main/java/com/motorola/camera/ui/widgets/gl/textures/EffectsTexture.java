/*
 * Draws a panel of effect buttons, with a panel of scene buttons beside it, as one GL texture, and
 * passes taps on those buttons to an OnEffectActionListener. The constructor builds one button per
 * Resource for each panel. loadTexture needs setViewSize first and loads the background, titles,
 * buttons, grids and separator. setButtons needs the lists that loadTexture creates; it picks
 * which buttons each grid shows, then calls placeTextures to size the panel and place every child
 * around its centre. Drawing and alpha go down to the children, touches are tried on the effect
 * grid, the scene grid, then the background, and animateShow/animateHide fade the whole panel.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.text.Layout;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.EffectsComponent.Resource;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EffectsTexture extends Texture implements ListTexture.ListSizeChanged {
    private static final String TAG = "EffectsTexture";
    /**
     * Id under which the show and hide fades are tracked, so starting one cancels the other.
     */
    private static final int FADE_ANIM = 2;
    private static final long FADE_DURATION = 300; // Milliseconds
    /**
     * A third of the normal fade: 1 * 300 / 3 = 100 ms.
     */
    private static final long FADE_DURATION_FAST = 1 * FADE_DURATION / 3;

    /**
     * The effect grid has one column and the scene grid two, so the panel is split into three
     * equal column widths (see getTotalBtnsPerRow).
     */
    private static final int EFFECT_BUTTONS_PER_ROW = 1;

    private static final int SCENE_BUTTONS_PER_ROW = 2;

    public static final String SPACE = " ";

    /**
     * Sizes below are in dp and are multiplied by mDensity wherever they become pixel offsets or
     * scales.
     */
    private static final float TITLE_TEXT_SIZE = 16.0f;
    private static final float TITLE_HEIGHT = 40.0f;
    private static final float BUTTON_HEIGHT = 100.0f;
    private static final float SEPARATOR_WIDTH = 1.0f;
    private static final float SEPARATOR_ALPHA = 0.5f;

    public static final float BACKGROUND_PADDING = 10.0f;
    /**
     * Read from the app resources once, when the class is initialised.
     */
    private static final int BACKGROUND_COLOR = CameraApp.getInstance().getColor(
            R.color.topbar_list_background);

    // Rendering related
    private float mDensity; // Pixels per DP

    // Leaf textures
    private FrameTexture mBackgroundTex;
    private TextTexture mEffectTitleTexture;

    private TextTexture mSceneTitleTexture;

    /**
     * Holds a button for every Resource; setButtons decides which of them the effect grid actually
     * shows.
     */
    private Map<Resource, EffectButtonTexture> mEffectButtonTextures;

    /**
     * A second, separate set of buttons, so a resource can appear in both grids with its own grid
     * observer and its own listener call.
     */
    private Map<Resource, EffectButtonTexture> mSceneButtonTextures;

    private FrameTexture mSeparatorTexture;

    // Layout texture
    private GridLayoutTexture mEffectGridTexture;

    private GridLayoutTexture mSceneGridTexture;

    // Input-related
    private iGlComponent mComponent;

    private OnEffectActionListener mActionListener;

    // Animation-related
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Panel size in pixels, centred on the origin; loadTexture sets a provisional value and
     * placeTextures replaces it.
     */
    private PointF mLayoutSize;

    private ListAdapter mEffectListAdapter;

    /**
     * Copy of the last effect list passed to setButtons, including any type that was kept out of
     * the adapter.
     */
    private List<Resource> mEffectList;

    private ListAdapter mSceneListAdapter;

    private List<Resource> mSceneList;

    // Default view size to be set by the observer
    private PreviewSize mViewSize;

    public EffectsTexture(iTextureManager manager, iRenderer renderer, final iGlComponent component,
            OnEffectActionListener actionListener) {
        super(renderer);

        mComponent = component;
        mActionListener = actionListener;

        mBackgroundTex = new FrameTexture(mRenderer, new int[] {
                BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR
        }, false);

        // Create the effect objects
        mEffectTitleTexture = new TextTexture(mRenderer, SPACE, TITLE_TEXT_SIZE, Color.WHITE,
                0);

        mEffectTitleTexture.setTypeface(Typeface.DEFAULT_BOLD);

        // One button per Resource value, whether or not it is ever shown; the text is resolved
        // from the resource id at construction time.
        mEffectButtonTextures = new HashMap<Resource, EffectButtonTexture>(Resource.values().length);
        for (final Resource item : Resource.values()) {
            mEffectButtonTextures.put(
                    item,
                    new EffectButtonTexture(mRenderer,
                            item.getIcon(), item.getIconPressed(),
                            CameraApp.getInstance().getResources().getString(item.getText()),
                            item.shouldShowBackground()) {
                        // Reports the effect that this button was built for, and does nothing
                        // while no listener is set.
                        @Override
                        public void onClick() {
                            if (mActionListener != null) {
                                mActionListener.onEffectSelected(item);
                            }
                        }
                    }
                    );
        }

        // Create the effect grid texture and adapter
        mEffectGridTexture = new GridLayoutTexture(manager, mRenderer, mComponent);
        // A single column, so effect buttons stack vertically.
        mEffectGridTexture.setColumns(EFFECT_BUTTONS_PER_ROW);

        mEffectListAdapter = new ListAdapter();

        mEffectGridTexture.setAdapter(mEffectListAdapter);

        // Both grids report size changes to this texture, whose onListSizeChange does nothing.
        mEffectGridTexture.setListSizeChangeListener(this);

        // Create the scene related objects
        mSceneTitleTexture = new TextTexture(mRenderer, SPACE, TITLE_TEXT_SIZE, Color.WHITE,
                0);

        mSceneTitleTexture.setTypeface(Typeface.DEFAULT_BOLD);

        mSceneButtonTextures = new HashMap<Resource, EffectButtonTexture>(
                Resource.values().length);
        for (final Resource item : Resource.values()) {
            mSceneButtonTextures.put(
                    item,
                    new EffectButtonTexture(mRenderer,
                            item.getIcon(), item.getIconPressed(),
                            CameraApp.getInstance().getResources().getString(item.getText()),
                            item.shouldShowBackground()) {
                        // Same as the effect buttons, but reports through onSceneSelected.
                        @Override
                        public void onClick() {
                            if (mActionListener != null) {
                                mActionListener.onSceneSelected(item);
                            }
                        }
                    }
                    );
        }

        // Create the scene grid texture and adapter
        mSceneGridTexture = new GridLayoutTexture(manager, mRenderer, mComponent);
        mSceneGridTexture.setColumns(SCENE_BUTTONS_PER_ROW);

        mSceneListAdapter = new ListAdapter();

        mSceneGridTexture.setAdapter(mSceneListAdapter);

        mSceneGridTexture.setListSizeChangeListener(this);

        // Separator
        mSeparatorTexture = new FrameTexture(
                mRenderer, new int[] {
                        Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE
                }, false);

        // The separator keeps this fixed half alpha; setAlpha does not change it.
        mSeparatorTexture.setAlpha(SEPARATOR_ALPHA);
    }

    @Override
    public synchronized void loadTexture() {
        // Density is read on each load, so the dp sizes follow the current surface.
        mDensity = mRenderer.getSurfaceDensity();

        mEffectList = new ArrayList<Resource>();

        mSceneList = new ArrayList<Resource>();

        // setViewSize must be called before every load, since unloadTexture clears the view size.
        // The lists above are created here, which is why setButtons can only run after loading.
        if (mViewSize == null) {
            throw new RuntimeException("view size needs to be defined before loading");
        }

        // Set the layout size
        mLayoutSize = new PointF(mViewSize.width, mDensity * (TITLE_HEIGHT + 2 * BACKGROUND_PADDING));

        // Background
        mBackgroundTex.loadTexture();

        // Provisional layout: full view width and one title band plus padding above and below,
        // e.g. density 2 gives 2 * (40 + 20) = 120 px high. The background is scaled by
        // half-extents: half the width less one padding, and half a title height.
        mBackgroundTex.setPostScale((mLayoutSize.x / 2.0f) - (BACKGROUND_PADDING * mDensity),
                (mDensity * TITLE_HEIGHT) / 2.0f, 1.0f);

        // Moves the background up so its top sits one padding below the top of the provisional
        // layout.
        mBackgroundTex.setPostTranslation(
                0.0f,
                (mLayoutSize.y / 2.0f) - (BACKGROUND_PADDING * mDensity)
                        - (mBackgroundTex.getScaledHeight() / 2.0f),
                0.0f);

        // Made clickable so that, in onUiEvent, the background can take touches that neither grid
        // consumed.
        mBackgroundTex.setClickable(true);

        mBackgroundTex.setVisibility(true);

        // Effect-related objects
        mEffectTitleTexture.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        mEffectTitleTexture.loadTexture();

        for (final EffectButtonTexture texture : mEffectButtonTextures.values()) {
            // Each effect button is a third of the background's scaled width wide and 100 dp high.
            texture.setViewSize(new PreviewSize((int) (mBackgroundTex.getScaledWidth() / 3),
                    (int) (BUTTON_HEIGHT * mDensity)));
            texture.loadTexture();

            // Register to get notified on the texture changes
            texture.setObserver(mEffectGridTexture);
        }

        mEffectGridTexture.loadTexture();

        // Scene-related objects
        mSceneTitleTexture.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        mSceneTitleTexture.loadTexture();

        for (final EffectButtonTexture texture : mSceneButtonTextures.values()) {
            // getTotalBtnsPerRow is 3, so scene buttons get the same third width as effect
            // buttons; two of them fill the remaining two thirds.
            texture.setViewSize(new PreviewSize((int) (mBackgroundTex.getScaledWidth()
                    / (getTotalBtnsPerRow() * 1.0f)),
                    (int) (BUTTON_HEIGHT * mDensity)));
            texture.loadTexture();

            // Register to get notified on the texture changes
            texture.setObserver(mSceneGridTexture);
        }

        mSceneGridTexture.loadTexture();

        mSeparatorTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        mBackgroundTex.unloadTexture();

        mEffectTitleTexture.unloadTexture();

        mEffectGridTexture.unloadTexture();

        for (EffectButtonTexture texture : mEffectButtonTextures.values()) {
            texture.unloadTexture();
        }

        mSceneTitleTexture.unloadTexture();

        mSceneGridTexture.unloadTexture();

        for (EffectButtonTexture texture : mSceneButtonTextures.values()) {
            texture.unloadTexture();
        }

        mSeparatorTexture.unloadTexture();

        // Clearing the size forces a new setViewSize before the next loadTexture.
        mViewSize = null;
    }

    /**
     * Sets the effect and scene titles.
     */
    public void setTitle(String effectTitle, String sceneTitle) {
        // Set the respective titles
        mEffectTitleTexture.setText(effectTitle);

        mSceneTitleTexture.setText(sceneTitle);
    }

    /**
     * Set the button configurations.
     * 
     * @param effectTypes The required effect types
     * @param sceneTypes The required scene types
     */
    public void setButtons(List<Resource> effectTypes, List<Resource> sceneTypes) {
        // Add the sub-textures to the respective adapters
        mEffectList.clear();
        // Must run after loadTexture, which creates mEffectList and mSceneList. Every given type
        // must have a button, which holds because both maps cover all Resource values.
        mEffectList.addAll(effectTypes);

        mEffectListAdapter.clear();

        boolean isProFamilyMode = SettingsHelper.isProFamilyMode();

        // The adapter order follows the list order, and duplicates in the list give the same
        // button twice.
        for (Resource type : effectTypes) {
            // The black & white effect is left out in pro family mode
            if (!(isProFamilyMode && Resource.EFFECT_BLACK_WHITE == type)) {
                mEffectListAdapter.add(mEffectButtonTextures.get(type));
            }
        }

        mSceneList.clear();
        mSceneList.addAll(sceneTypes);

        mSceneListAdapter.clear();

        for (Resource type : sceneTypes) {
            mSceneListAdapter.add(mSceneButtonTextures.get(type));
        }

        // Resets full opacity on the panel and its children whenever the buttons change.
        setAlpha(1.0f);

        // In pro family mode the scene side is hidden and the panel shrinks to the effect grid
        // alone.
        placeTextures(mDisplayOrientation, !isProFamilyMode);
    }

    @Override
    public void onPreDraw(float[] view, float[] projection) {
        // Advances the running fade (if any) with the current view matrix before anything is
        // drawn.
        mAnimationTracker.animationUpdate(view);

        mSeparatorTexture.onPreDraw(view, projection);
    }

    @Override
    protected void onDrawFbo(float[] viewMatrix, float[] projectionMatrix) {
        // Only the grids and the separator render an offscreen pass; the background and titles are
        // drawn directly in onDraw.
        mEffectGridTexture.drawFbo(viewMatrix, projectionMatrix);

        mSceneGridTexture.drawFbo(viewMatrix, projectionMatrix);

        mSeparatorTexture.drawFbo(viewMatrix, projectionMatrix);
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] projection) {
        // Draw the shader program
        Matrix.setIdentityM(mMvpMatrix, 0);

        // Model and view are combined once, and every child is drawn with this matrix, so the
        // children's post translations are relative to this panel's centre.
        multiplyMatrix(mMvpMatrix, mMMatrix, view);

        // Background goes first so the titles, grids and separator are drawn on top of it.
        mBackgroundTex.draw(mMvpMatrix, projection);

        mEffectTitleTexture.draw(mMvpMatrix, projection);

        mEffectGridTexture.draw(mMvpMatrix, projection);

        mSceneTitleTexture.draw(mMvpMatrix, projection);

        mSceneGridTexture.draw(mMvpMatrix, projection);

        mSeparatorTexture.draw(mMvpMatrix, projection);
    }

    @Override
    public synchronized PointF getLayoutSize() {
        return mLayoutSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        // The rect is centred on the origin, e.g. an 880 px high layout gives top 440 and bottom
        // -440.
        PointF rectSize = getLayoutSize();

        return new RectWrapper(
                -rectSize.x / 2, rectSize.y / 2, rectSize.x / 2, -rectSize.y / 2);
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
    }

    @Override
    public void setPreRotation(Rotation rotation) {
        super.setPreRotation(rotation);
    }

    /**
     * Used to transform the MotionEvent to the texture local coordinates.
     * 
     * @return Returns true if the event is consumed
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        // A hidden panel never consumes touches, even during a hide fade that has not yet
        // finished.
        if (!isVisible()) {
            return false;
        }

        // Remember that the event is input to the set of textures. The texture
        // itself isn't transformed for
        // rendering. So we have to undo the surface transform display rotation.
        // If the event was consumed, then just return true
        boolean result = false;

        // Children are laid out in panel coordinates, so the display rotation is undone before hit
        // testing.
        MotionEvent rotEvent = undoMotionEventTransforms(event);

        // The effect grid gets first chance, and the scene grid only sees the event if the effect
        // grid did not consume it.
        if (mEffectGridTexture.isVisible()) {
            result = mEffectGridTexture.onUiEvent(rotEvent);
        }

        if (!result && mSceneGridTexture.isVisible()) {
            result = mSceneGridTexture.onUiEvent(rotEvent);
        }

        // The background is tried last, so a touch on the panel but between buttons can still be
        // reported as consumed.
        if (!result) {
            result |= mBackgroundTex.onUiEvent(rotEvent);
        }

        // The transformed event is recycled once all children have seen it, so no child may keep a
        // reference to it.
        rotEvent.recycle();

        return result;
    }

    /**
     * Rebuilds the panel size from the adapters' current sizes, so it must run after the adapters
     * are filled, as setButtons does.
     */
    public void placeTextures(int displayOrientation, boolean sceneVisible) {
        mLayoutSize = new PointF();

        if (!sceneVisible) {
            // Effect-only layout: one row per button plus the title band, e.g. 3 effects at
            // density 2 give (ceil(3 * 100) + 40) * 2 = 680 px high.
            mLayoutSize.x = mEffectGridTexture.getLayoutSize().x;

            mLayoutSize.y = ((int) Math.ceil(
                    (mEffectListAdapter.size() / (EFFECT_BUTTONS_PER_ROW * 1.0d)) * BUTTON_HEIGHT)
                    + TITLE_HEIGHT) * mDensity;
        } else {
            // With scenes shown, the panel is as wide as the view, so mViewSize must still be set.
            mLayoutSize.x = mViewSize.width;

            // This is the row count of each adapter, rounding partial rows up, taken as the taller
            // of the two grids.
            // For example, 4 effects and 6 scenes at density 2 give max(4, 3) = 4 rows, so (4 *
            // 100 + 40) * 2 = 880 px.
            mLayoutSize.y = ((float) Math.max(
                    (mEffectListAdapter.size() + EFFECT_BUTTONS_PER_ROW - 1) / EFFECT_BUTTONS_PER_ROW,
                    (mSceneListAdapter.size() + SCENE_BUTTONS_PER_ROW - 1) / SCENE_BUTTONS_PER_ROW)
                    * BUTTON_HEIGHT + TITLE_HEIGHT) * mDensity;
        }

        // Background
        mBackgroundTex.setPostScale(
                mLayoutSize.x / 2.0f,
                mLayoutSize.y / 2.0f, 1.0f);

        // The background now covers the whole layout, centred on the origin.
        mBackgroundTex.setPostTranslation(
                0.0f,
                0.0f,
                0.0f);

        // Effect-related objects
        mEffectTitleTexture.setWordWrapWidth(
                (int) (mEffectGridTexture.getLayoutSize().x - (2 * BACKGROUND_PADDING * mDensity)));

        // Centres the effect title over the effect grid horizontally, and in the top title band
        // vertically: y = height/2 - 20 dp. Its wrap width is the grid width less one padding on
        // each side.
        mEffectTitleTexture.setPostTranslation(
                -mLayoutSize.x / 2 + (mEffectGridTexture.getLayoutSize().x / 2),
                (mLayoutSize.y / 2.0f) - (mDensity * TITLE_HEIGHT / 2.0f),
                0.0f);

        // Same x as the title; y puts the grid's bottom edge one padding above the panel's bottom
        // edge.
        mEffectGridTexture.setPostTranslation(
                -mLayoutSize.x / 2.0f + (mEffectGridTexture.getLayoutSize().x / 2.0f),
                -mLayoutSize.y / 2.0f + (BACKGROUND_PADDING * mDensity)
                        + (mEffectGridTexture.getLayoutSize().y / 2.0f),
                0.0f);

        // The effect side is always shown; only the scene side toggles.
        mEffectGridTexture.setVisibility(true);

        // Scene-related objects
        if (sceneVisible) {
            // Separator
            mSeparatorTexture.setPostScale(
                    (mDensity * SEPARATOR_WIDTH) / 2.0f,
                    mBackgroundTex.getScaledHeight() / 2.0f, 1.0f);

            // A 1 dp wide line as tall as the background. With width W centred at 0, an offset of
            // -W/6 equals -W/2 + W/3, which is the boundary between the one effect column and the
            // two scene columns.
            mSeparatorTexture.setPostTranslation(
                    (-mBackgroundTex.getScaledWidth() / (getTotalBtnsPerRow() * 2.0f)),
                    0.0f, 0.0f);

            mSeparatorTexture.setDisplayOrientation(displayOrientation);

            // Rotates the separator about z by the display orientation, after giving it that
            // orientation.
            mSeparatorTexture.setRotation(displayOrientation, 0.0f, 0.0f, 1.0f);

            // Scene-related objects
            mSceneTitleTexture.setWordWrapWidth(
                    (int) ((mBackgroundTex.getScaledWidth() * 2.0f) / (getTotalBtnsPerRow() * 1.0f)
                    - (2 * BACKGROUND_PADDING * mDensity)));

            // The scene title wraps at two thirds of the background width less padding on each
            // side, and is centred on that region: -W/6 + (2W/3) / 2 = W/6. Its y copies the
            // effect title's, so both titles share one line.
            mSceneTitleTexture.setPostTranslation(
                    mBackgroundTex.getScaledWidth() / (getTotalBtnsPerRow() * 2.0f),
                    mEffectTitleTexture.getPostTranslation().y, 0.0f);

            // Same x as the scene title; y puts the scene grid one padding above the bottom edge,
            // like the effect grid.
            mSceneGridTexture.setPostTranslation(
                    mBackgroundTex.getScaledWidth() / (getTotalBtnsPerRow() * 2.0f),
                    -mLayoutSize.y / 2.0f + (BACKGROUND_PADDING * mDensity)
                            + (mSceneGridTexture.getLayoutSize().y / 2.0f),
                    0.0f);
        }

        // Scene-related objects
        mSceneTitleTexture.setVisibility(sceneVisible);

        mSceneGridTexture.setVisibility(sceneVisible);

        mSeparatorTexture.setVisibility(sceneVisible);
    }

    private int getTotalBtnsPerRow() {
        // Total columns across the panel: 1 + 2 = 3.
        return EFFECT_BUTTONS_PER_ROW + SCENE_BUTTONS_PER_ROW;
    }

    public void animateShow(boolean fastAnimation) {
        // Already visible means no fade, even if a hide fade is still running.
        if (isVisible()) {
            return;
        }

        // Cancel any prior animations
        mAnimationTracker.cancelAnimation(FADE_ANIM);

        // Show any children
        FadeAnimation show = new FadeAnimation(new AnimationCallbackAdapter() {
            // Turns the panel on at the start so the fade from 0 is visible, and renders
            // continuously while alpha changes.
            @Override
            public void onAnimationStart(Animation animation) {
                // Start the opacity change from full transparency
                EffectsTexture.this.setVisibility(true);
                EffectsTexture.this.mRenderer.requestRenderContinuously(mComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                EffectsTexture.this.setVisibility(true);
                // Goes back to on-demand rendering once the fade is done.
                EffectsTexture.this.mRenderer.requestRenderWhenDirty(mComponent);
            }
        },
                fastAnimation ? FADE_DURATION_FAST : FADE_DURATION,
                0.0f,
                getAlpha(),
                Animation.RepeatMode.RESTART,
                0);

        // Fades from 0 to the alpha the panel had when the show was requested.
        show.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(show, FADE_ANIM);
    }

    public void animateHide(boolean fastAnimation) {
        if (!isVisible()) {
            return;
        }

        // Cancel any prior animations
        mAnimationTracker.cancelAnimation(FADE_ANIM);

        // Hide any children
        FadeAnimation hide = new FadeAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The panel stays visible through the whole fade; it is only turned off in
                        // onAnimationEnd.
                        EffectsTexture.this.mRenderer.requestRenderContinuously(mComponent);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is cleared only when the fade ends, so touches are still
                        // accepted until the panel is fully transparent.
                        EffectsTexture.this.setVisibility(false);
                        EffectsTexture.this.mRenderer.requestRenderWhenDirty(mComponent);
                    }
                },
                fastAnimation ? FADE_DURATION_FAST : FADE_DURATION,
                getAlpha(),
                0.0f,
                Animation.RepeatMode.RESTART,
                0);

        hide.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(hide, FADE_ANIM);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // Passes the same alpha to the background, both titles and both grids; the separator is
        // left out.
        super.setAlpha(alpha);

        mBackgroundTex.setAlpha(alpha);
        mEffectTitleTexture.setAlpha(alpha);
        mEffectGridTexture.setAlpha(alpha);
        mSceneTitleTexture.setAlpha(alpha);
        mSceneGridTexture.setAlpha(alpha);
    }

    public void setFocuses(Resource effect, Resource scene) {

        // Marks only the button mapped to the given effect as pressed. A null or unshown effect
        // leaves every effect button unpressed, because HashMap.get returns null for it.
        for (final Texture texture : mEffectListAdapter) {
            ((EffectButtonTexture) texture).setPressed(
                    (texture == mEffectButtonTextures.get(effect)));
        }

        // Same rule for scenes, applied independently of the effect choice.
        for (final Texture texture : mSceneListAdapter) {
            ((EffectButtonTexture) texture).setPressed(
                    (texture == mSceneButtonTextures.get(scene)));
        }
    }

    @Override
    public void onListSizeChange() {
    }

    /**
     * Receives the resource of the tapped button; effect and scene taps come through separate
     * methods even for the same resource.
     */
    public static interface OnEffectActionListener {
        public void onEffectSelected(Resource type);

        public void onSceneSelected(Resource type);
    }
}
