/*
 * Shows a scrollable list of content cards on the GL surface and fills it from a Tidbit.
 * setViewSize must come before loadTexture, which sizes the layout and loads the list and every
 * card that exists. setContent clears the adapter, creates the Amazon and default cards the first
 * time a tidbit needs them, adds each card whose setContent accepts the tidbit, and then
 * recomputes the list bounds. Changes in list size or in the actions list lead to
 * updateTranslations and to onContentListChanged, and card clicks lead to onAction; both are empty
 * hooks that a subclass can override. Drawing, alpha and touch events are passed on to the list.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.MultiIntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

public class AlwaysAwareActionsTexture extends Texture{
    /**
     * The default padding used between the child textures.
     */
    public static final float PADDING = 8.0f;

    /**
     * The left and right padding for the background.
     */
    private static final float BACKGROUND_PADDING = 2.0f * PADDING;

    /**
     * The duration of the fade animation.
     */
    private static final long FADE_DURATION = 300;

    /**
     * The duration of the fast fade animation.
     */
    private static final long FADE_DURATION_FAST = 100;

    /**
     * Key of the hide fade in mAnimationTracker, so a new animateHide can cancel a fade that is
     * still running.
     */
    private static final int FADE_ANIM = 2;

    private static final String TAG=  "AlwaysAwareActionsTexture";

    /**
     * Read from the renderer in loadTexture; before that it is 0, so updateTranslations would use
     * no side padding.
     */
    private float mDensity;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    private ScrollableListTexture mContentCardsList;
    private ListAdapter mContentCardsListAdapter;
    private AlwaysAwareActionsCardTexture mActionsCardTexture;
    /**
     * Created lazily in loadRequiredCards, so this and mDefaultCard may be null; the IfNotNull
     * helpers guard them.
     */
    private AlwaysAwareAmazonCardTexture mAmazonCard;
    private AlwaysAwareMessageCardTexture mMessageCardTexture;
    private AlwaysAwareDefaultContentTexture mDefaultCard;

    /**
     * Null until loadTexture, so getLayoutSize and getRect must not run before the first load.
     */
    private PointF mLayoutSize;
    /**
     * Set to null again by unloadTexture; updateTranslations and updateLayoutBounds dereference
     * it, which is why the callbacks check it first.
     */
    private PreviewSize mViewSize;

    private iTextureManager mTextureManager;

    iGlComponent mComponent;
    public AlwaysAwareActionsTexture(iTextureManager tm, iRenderer renderer, iGlComponent component) {
        super(renderer);
        mTextureManager = tm;
        mComponent = component;
        mContentCardsList = new ScrollableListTexture(mComponent, mTextureManager, mRenderer);
        mContentCardsListAdapter = new ListAdapter();

        // Paddings are given in dp and scaled to pixels, e.g. 8 at density 2.0 gives 16 px between
        // items and at the bottom.
        mContentCardsList.setLayoutSpec(new LayoutSpec.Builder()
            .justify(LayoutSpec.Justify.CENTER)
            .itemPadding(PADDING * mRenderer.getSurfaceDensity())
            .bottomPadding(PADDING * mRenderer.getSurfaceDensity())
            .build()
        );

        // Passes the actions card's clicks and list changes up through this texture's hooks.
        mActionsCardTexture = new AlwaysAwareActionsCardTexture(mTextureManager, mRenderer, mComponent) {
            @Override
            public void onClick(TidbitAction action) {
                AlwaysAwareActionsTexture.this.onAction(action);
            }

            @Override
            public void onActionsListChanged() {
                if (AlwaysAwareActionsTexture.this.mViewSize != null) {
                    AlwaysAwareActionsTexture.this.updateTranslations();
                }

                AlwaysAwareActionsTexture.this.onContentListChanged();
            }
        };
        // Registers the list as the card's observer so the card can report its changes to the
        // list.
        mActionsCardTexture.setObserver(mContentCardsList);

        mMessageCardTexture = new AlwaysAwareMessageCardTexture(mRenderer);
        mMessageCardTexture.setObserver(mContentCardsList);
    }

    /**
     * Used for the optional cards, which stay null until a tidbit needs them.
     */
    private void setViewSizeAndLoadTextureIfNotNull(AlwaysAwareCardTexture card) {
        if (card != null) {
            card.setViewSize(mViewSize);

            card.loadTexture();
        }
    }

    @Override
    public synchronized void loadTexture() {
        // Requires a non-null mViewSize. The layout starts at the full view size until
        // updateTranslations narrows it.
        mDensity = mRenderer.getSurfaceDensity();

        mLayoutSize = new PointF(mViewSize.width, mViewSize.height);

        // Cards left from earlier content are dropped before the adapter is attached to the list
        // again.
        mContentCardsListAdapter.clear();
        mContentCardsList.setAdapter(mContentCardsListAdapter);

        mContentCardsList.loadTexture();

        // Installed on each load and removed in unloadTexture, so no size callback arrives while
        // the view size is null.
        mContentCardsList.setListSizeChangeListener(() -> {
            if (mViewSize != null) {
                updateTranslations();
            }

            onContentListChanged();
        });

        mActionsCardTexture.setViewSize(mViewSize);
        mActionsCardTexture.loadTexture();

        mMessageCardTexture.setViewSize(mViewSize);
        mMessageCardTexture.loadTexture();

        setViewSizeAndLoadTextureIfNotNull(mAmazonCard);

        setViewSizeAndLoadTextureIfNotNull(mDefaultCard);
    }

    private static void unloadTextureIfNotNull(Texture texture) {
        if (texture != null) {
            texture.unloadTexture();
        }
    }

    @Override
    public synchronized void unloadTexture() {
        // The listener is removed here because mViewSize is set to null below; setViewSize must be
        // called again before the next loadTexture.
        mContentCardsList.unloadTexture();
        mContentCardsList.setListSizeChangeListener(null);
        mContentCardsListAdapter.clear();

        mActionsCardTexture.unloadTexture();

        mMessageCardTexture.unloadTexture();

        unloadTextureIfNotNull(mAmazonCard);

        unloadTextureIfNotNull(mDefaultCard);

        mViewSize = null;
    }

    /**
     * Each optional card is built only the first time a supported tidbit arrives, then loaded at
     * once with the current view size; later calls reuse it.
     */
    private synchronized void loadRequiredCards(Tidbit tidbit) {
        if (AlwaysAwareAmazonCardTexture.supportsContent(tidbit)) {
            if (mAmazonCard == null) {
                mAmazonCard = new AlwaysAwareAmazonCardTexture(mTextureManager, mRenderer, mComponent) {
                    @Override
                    public void onClick(TidbitAction action) {
                        AlwaysAwareActionsTexture.this.onAction(action);
                    }
                };
                mAmazonCard.setObserver(mContentCardsList);
                setViewSizeAndLoadTextureIfNotNull(mAmazonCard);
            }
        }

        if (AlwaysAwareDefaultContentTexture.supportsContent(tidbit)) {
            if (mDefaultCard == null) {
                mDefaultCard = new AlwaysAwareDefaultContentTexture(mRenderer) {
                    @Override
                    public void onClick(TidbitAction action) {
                        AlwaysAwareActionsTexture.this.onAction(action);
                    }
                };

                mDefaultCard.setObserver(mContentCardsList);
                setViewSizeAndLoadTextureIfNotNull(mDefaultCard);
            }
        }

    }

    @Override
    public void onPreDraw(
            float[] projectionMatrix,
            float[] viewMatrix)
    {
        // Tracked animations (the hide fade) advance before the children run their own pre-draw.
        mAnimationTracker.animationUpdate(projectionMatrix);
        mContentCardsList.onPreDraw(projectionMatrix, viewMatrix);
        mActionsCardTexture.onPreDraw(projectionMatrix, viewMatrix);
    }

    @Override
    protected void onDrawFbo(float[] projectionMatrix, float[] viewMatrix) {
        // Only the list renders into its FBO; the cards are drawn through the list.
        mContentCardsList.drawFbo(projectionMatrix, viewMatrix);
    }

    @Override
    protected synchronized void onDraw(float[] projectionMatrix, float[] viewMatrix) {
        // mMMatrix is combined with the projection, and the result is passed to the list as its
        // projection.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, projectionMatrix);
        mContentCardsList.draw(mMvpMatrix, viewMatrix);
    }

    @Override
    public synchronized PointF getLayoutSize() {
        return mLayoutSize;
    }

    /**
     * Rect is relative to the center of the texture.
     */
    @Override
    public synchronized RectWrapper getRect() {
        // Centred rectangle with y up: a 1000x400 layout gives left -500, top 200, right 500,
        // bottom -200.
        PointF layout = getLayoutSize();
        float left = layout.x / -2f;
        float top = +layout.y / 2f;
        float right = layout.x / 2f;
        float bottom = -layout.y / 2f;
        return new RectWrapper(left, top, right, bottom);
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    private void updateLayoutBounds() {
        // Orientations 0 and 180 count as landscape. With a 1920x1080 view and a 120 px nav bar, 0
        // degrees gives bounds of 1920x960 and 90 degrees gives 960x1920.
        boolean displayLandscape = mDisplayOrientation == 0 || mDisplayOrientation == 180;
        boolean hasSoftTSB = CameraApp.getInstance().hasSoftTSB();

        int navBarHeight = 0;
        if (hasSoftTSB) {
            navBarHeight = (int) mRenderer.getNavBarSize().y;
        }

        int width = displayLandscape ? mViewSize.width : mViewSize.height - navBarHeight;
        int height = displayLandscape ? mViewSize.height - navBarHeight : mViewSize.width;

        mContentCardsList.setLayoutBounds(new LayoutBounds(width, height));

        // Set the bounds again if the list did not take them as given.
        LayoutBounds listBounds = mContentCardsList.getLayoutBounds();

        // Sets the bounds a second time only if the list reports other values than the ones it was
        // given.
        if (listBounds.getWidth() != width || listBounds.getHeight() != height) {
            mContentCardsList.setLayoutBounds(new LayoutBounds(width, height));
        }
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);

        // Passes on the orientation as stored by super, not the raw argument.
        mContentCardsList.setDisplayOrientation(mDisplayOrientation);
        mActionsCardTexture.setDisplayOrientation(mDisplayOrientation);

        // Needs a non-null mViewSize, like the guarded list-change callbacks.
        if (mViewSize != null) {
            updateTranslations();
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        boolean handled = false;

        // The list receives the event in this texture's space; the transformed copy is recycled
        // once the list has handled it.
        MotionEvent undoEv = undoMotionEventTransforms(ev);
        handled = mContentCardsList.onUiEvent(undoEv);
        undoEv.recycle();

        return handled;
    }

    public boolean getActionCardEvent() {
        return mActionsCardTexture.getCardEvent();
    }

    public void animateHide(boolean fast) {
        // Hiding an invisible texture does nothing.
        if (!isVisible()) {
            return;
        }

        // Cancelling first keeps two fades from fighting over the alpha.
        mAnimationTracker.cancelAnimation(FADE_ANIM);

        // Fades from the current alpha to 0 in 100 ms (fast) or 300 ms. Rendering runs
        // continuously during the fade, and at the end the texture is marked invisible and
        // rendering goes back to on-demand.
        FadeAnimation fade = new FadeAnimation(
                new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation anim) {
                mRenderer.requestRenderContinuously(mComponent);
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                AlwaysAwareActionsTexture.this.setVisibility(false);
                mRenderer.requestRenderWhenDirty(mComponent);
            }
        }, fast ? FADE_DURATION_FAST : FADE_DURATION, getAlpha(), 0.0f,
           Animation.RepeatMode.RESTART, 0);

        fade.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(fade, FADE_ANIM);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);

        mContentCardsList.setAlpha(alpha);
    }

    /**
     * True when the tidbit needs an optional card that does not exist yet, i.e. when setContent
     * would first have to create and load it; e.g. a Product tidbit with Amazon search enabled
     * before mAmazonCard exists.
     */
    public boolean needsDeferredSetContent(Tidbit tidbit) {
        return (AlwaysAwareAmazonCardTexture.supportsContent(tidbit) && mAmazonCard == null) ||
               (AlwaysAwareDefaultContentTexture.supportsContent(tidbit) && mDefaultCard == null);
    }

    /**
     * A card enters the list only if its setContent accepts the tidbit.
     */
    private void setCardContent(AlwaysAwareCardTexture card, Tidbit tidbit) {
        if (card.setContent(tidbit)) {
            mContentCardsListAdapter.add(card);
            card.setVisibility(true);
        }
    }

    public void setContent(Tidbit tidbit) {
        // The adapter order is rebuilt on every call: Amazon card, default card, then the actions
        // card.
        mContentCardsListAdapter.clear();

        loadRequiredCards(tidbit);

        // Only add in the cards that can display the given content
        if (AlwaysAwareAmazonCardTexture.supportsContent(tidbit)) {
            setCardContent(mAmazonCard, tidbit);
        }

        if (AlwaysAwareDefaultContentTexture.supportsContent(tidbit)) {
            setCardContent(mDefaultCard, tidbit);
        }

        if (mActionsCardTexture.setContent(tidbit)) {
            // The actions card's translations are updated before it is added to the list.
            mActionsCardTexture.updateTranslations();
            mActionsCardTexture.setVisibility(true);

            mContentCardsListAdapter.add(mActionsCardTexture);
        }

        // Needs mViewSize; the bounds follow the current orientation and nav bar.
        updateLayoutBounds();
        // With no card accepting the tidbit, the list is hidden instead of drawn empty.
        mContentCardsList.setVisibility(mContentCardsListAdapter.size() > 0);

        mContentCardsList.onDirty();
    }

    private static void resetTouchFeedbackIfNotNull(AlwaysAwareCardTexture card) {
        if (card != null) {
            card.resetTouchFeedback();
        }
    }

    public void resetTouchFeedback() {
        mActionsCardTexture.resetTouchFeedback();

        mMessageCardTexture.resetTouchFeedback();

        resetTouchFeedbackIfNotNull(mAmazonCard);

        resetTouchFeedbackIfNotNull(mDefaultCard);

        // Cancels this texture's own touch tracking after the cards have cleared their pressed
        // states.
        mTouchBehavior.cancel();
    }

    public void updateTranslations() {
        // Side padding is 16 dp each side: a 1080 px view at density 2 gives left = right = 32 and
        // a width of 1016. The height follows the list's current layout height.
        float left = BACKGROUND_PADDING * mDensity,
              right = left;

        float width = mViewSize.width - (left + right);
        float height = mContentCardsList.getLayoutSize().y;

        mLayoutSize = new PointF(width, height);

        mContentCardsList.setPostTranslation(0, 0, 0);
    }

    public void showMultiActions(MultiIntentAction action) {
        mActionsCardTexture.showMultiActions(action);

        updateTranslations();

        mContentCardsList.onDirty();
    }

    public void onDrag(boolean firstDrag, PointF touch, PointF vec) {
        // Drag-scrolling applies only when the list content is taller than its visible part.
        if (mContentCardsList.getOnScreenSize().y < mContentCardsList.getLayoutSize().y) {
            mContentCardsList.onDrag(firstDrag, touch, vec, null, 0, 0, true);
        }
    }

    public int getAmazonResultsCount() {
        // Returns -1 when the Amazon card does not exist or is not in the current list; otherwise
        // the raw result count, which may be larger than the number of entries shown.
        if (mAmazonCard != null && mContentCardsListAdapter.contains(mAmazonCard)) {
            return mAmazonCard.getResultsCount();
        }
        return -1;
    }

    public void onCardsDrag(boolean firstDrag, PointF touch, PointF vec) {
        mActionsCardTexture.onDrag(firstDrag, touch, vec);
    }

    public void resetActionCardsDrag() {
        mActionsCardTexture.resetCardsEvent();
    }

    public void onContentListChanged() {
    }

    public void onAction(TidbitAction action) {
    }
}
