/*
 * A white rounded card that shows a tidbit's actions either as a horizontally scrollable row of
 * action buttons or, after showMultiActions, as a vertical list of intent choices, with one list
 * hidden while the other is shown. Buttons are recycled: the action-button pool grows on demand,
 * with new buttons loaded on the GL thread, while the five multi-list buttons are created once in
 * the constructor. The card's height follows the visible list and is recomputed by
 * updateTranslations or updateMultiIntentTranslations when that list's size changes. Touches go to
 * the grid first and then to the multi-list, and clicks from either kind of button are routed to
 * onClick for subclasses. setViewSize must be called after loadTexture and before setContent, and
 * setObserver must be called before either list draws dirty contents.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Pair;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.MultiIntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlwaysAwareActionsCardTexture extends Texture {

    private static final float BUTTON_HEIGHT = 24f;
    private static final float BUTTON_ROUNDING = 8f;
    private static final int MAX_ACTION_BUTTONS = 7;
    private static final int MAX_MULTI_ACTIONS = 5;
    private static final int MAX_TEXT_LENGTH = 25;
    private static final String NEWLINE_REGEX = "[\\t\\n\\r]";
    private static final float PADDING_SIDES = 16f;
    private static final float PADDING_VERTICAL = 8f;
    private static final float SIDES_SPACING = PADDING_SIDES * 1.25f;
    private static final String SPACE = " ";
    private static final String TAG = "AlwaysAwareActionsCardTexture";
    /**
     * Pool of action buttons reused across setContent calls. It only grows, and pooled buttons
     * beyond the current action count stay loaded but are left out of the adapter.
     */
    private List<AlwaysAwareActionButtonTexture> mButtonsList;
    private HorizontalScrollableListTexture mGrid;
    private ListTexture mMultiList;
    private RoundedRectangleTexture mBackground;
    private float mDensity;
    private ListAdapter.DataSetObserver mObserver;
    private PointF mLayoutSize;
    private PreviewSize mViewSize;
    private ListAdapter mListAdapter;
    private ListAdapter mMultiListAdapter;
    private boolean mIsCardsEvent;
    /**
     * Fixed pool of MAX_MULTI_ACTIONS buttons. showMultiActions never adds to it, so intents
     * beyond five are dropped.
     */
    private List<AlwaysAwareMoreResultsButtonTexture> mMultiListButtonsList;

    public AlwaysAwareActionsCardTexture(final iTextureManager textureManager,
            final iRenderer renderer, final iGlComponent glComponent) {
        super(renderer);

        mBackground = new RoundedRectangleTexture(mRenderer, new int[] {
                Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE
        }, false, 0.2f);

        // Reads the dirty flag before the base FBO draw runs, so a redraw of the row's contents is
        // forwarded to the card's observer. mObserver must already be set when this runs.
        mGrid = new HorizontalScrollableListTexture(glComponent, textureManager, mRenderer) {

            @Override
            protected void onDrawFboContents(final float[] localMvpMatrix,
                    final float[] viewMatrix) {
                boolean dirty = this.mDirty;
                super.onDrawFboContents(localMvpMatrix, viewMatrix);
                if (dirty) {
                    AlwaysAwareActionsCardTexture.this.mObserver.onDirty();
                }
            }

            @Override
            public synchronized void showLimitingGlow(final boolean showAtLeft,
                    final float animDuration) {
                // No limiting glow for this list
            }
        };
        mListAdapter = new ListAdapter();
        mGrid.setAdapter(mListAdapter);

        mButtonsList = new ArrayList<AlwaysAwareActionButtonTexture>();
        // One button exists before loadTexture so that the pool can be loaded with the card.
        // setContent adds more as needed.
        mButtonsList.add(getNewAlwaysAwareActionButtonTexture());


        mMultiList = new ListTexture(textureManager, mRenderer, glComponent) {
            @Override
            protected void onDrawFboContents(final float[] localMvpMatrix,
                    final float[] viewMatrix) {
                boolean dirty = this.mDirty;
                super.onDrawFboContents(localMvpMatrix, viewMatrix);
                if (dirty) {
                    AlwaysAwareActionsCardTexture.this.mObserver.onDirty();
                }
            }
        };
        mMultiListAdapter = new ListAdapter();
        mMultiList.setAdapter(mMultiListAdapter);

        mMultiListButtonsList = new ArrayList<AlwaysAwareMoreResultsButtonTexture>();
        for (int i = 0; i < MAX_MULTI_ACTIONS; i++) {
            // Each choice button starts with no icon and a single-space label until
            // showMultiActions fills it, and forwards its action to the card's onClick.
            mMultiListButtonsList.add(new AlwaysAwareMoreResultsButtonTexture(mRenderer,
            		-1, SPACE) {
            	@Override
                public void onAction(final TidbitAction action) {
                    AlwaysAwareActionsCardTexture.this.onClick(action);
                }
            });
        }
    }

    @Override
    public void loadTexture() {
        mDensity = mRenderer.getSurfaceDensity();

        mBackground.loadTexture();
        mBackground.setDraggable(true);

        mGrid.loadTexture();
        mGrid.setVisibility(true);
        // Re-lays out the card when the grid's size changes, but only once a view size is known,
        // since updateTranslations reads mViewSize. Subclasses are told in either case.
        mGrid.setListSizeChangeListener(() -> {
            if (mViewSize != null) {
                updateTranslations();
            }
            onActionsListChanged();
        });

        for (final AlwaysAwareActionButtonTexture callActionButton : mButtonsList) {
            callActionButton.loadTexture();
        }

        mMultiList.loadTexture();
        mMultiList.setVisibility(false);
        mMultiList.setListSizeChangeListener(() -> {
            if (mViewSize != null) {
                updateMultiIntentTranslations();
            }
            AlwaysAwareActionsCardTexture.this.onActionsListChanged();
        });

        for (final AlwaysAwareMoreResultsButtonTexture moreResultsButton: mMultiListButtonsList) {
            // Each button receives the view size set at load time, which is null if setViewSize
            // has not been called since the last unloadTexture.
            moreResultsButton.setViewSize(mViewSize);
            moreResultsButton.loadTexture();
        }
    }

    @Override
    public void setDisplayOrientation(final int orientationDegrees) {
        super.setDisplayOrientation(orientationDegrees);
        mGrid.setDisplayOrientation(orientationDegrees);
    }

    @Override
    public void unloadTexture() {

        mBackground.unloadTexture();

        for (final AlwaysAwareActionButtonTexture callActionButton : mButtonsList) {
            callActionButton.unloadTexture();
        }
        // Both adapters are emptied and both listeners detached, so a later size change cannot
        // call back into the card. The view size is reset, so setViewSize is needed again after
        // the next load.
        mListAdapter.clear();
        mGrid.unloadTexture();
        mGrid.setListSizeChangeListener(null);

        for (final AlwaysAwareMoreResultsButtonTexture moreResultsButton: mMultiListButtonsList) {
            moreResultsButton.unloadTexture();
        }
        mMultiListAdapter.clear();
        mMultiList.unloadTexture();
        mMultiList.setListSizeChangeListener(null);

        mViewSize = null;
    }

    @Override
    protected void onDraw(final float[] viewProjectionMatrix, final float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewProjectionMatrix);

        mBackground.draw(mMvpMatrix, projectionMatrix);
        // Both lists are drawn each frame, and the visibility flags set by setContent and
        // showMultiActions decide which one appears.
        mGrid.draw(mMvpMatrix, projectionMatrix);
        mMultiList.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    protected void onDrawFbo(final float[] localMvpMatrix, final float[] viewMatrix) {
        // Each list renders its contents into its own FBO here. The anonymous overrides in the
        // constructor turn that into observer notifications.
        mGrid.drawFbo(localMvpMatrix, viewMatrix);
        mMultiList.drawFbo(localMvpMatrix, viewMatrix);
    }

    @Override
    public void onPreDraw(final float[] localMvpMatrix, final float[] viewMatrix) {
        super.onPreDraw(localMvpMatrix, viewMatrix);
        mGrid.onPreDraw(localMvpMatrix, viewMatrix);
    }

    @Override
    public synchronized void setAlpha(final float alpha) {
        mBackground.setAlpha(alpha);
        mMultiList.setAlpha(alpha);
        mGrid.setAlpha(alpha);
    }

    @Override
    public synchronized PointF getLayoutSize() {
        return mLayoutSize;
    }

    public void setViewSize(final PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    private void updateLayoutBounds() {
        int width, height;

        // Orientations of 0 and 180 count as portrait, and the navigation bar height is taken off
        // the long side only when soft keys are present.
        boolean isPortrait = mDisplayOrientation == 0 || mDisplayOrientation == 180;
        int softKeysheight = CameraApp.getInstance().hasSoftTSB() ?
                (int)mRenderer.getNavBarSize().y : 0;

        if (isPortrait) {
            width = mViewSize.width;
            height = mViewSize.height - softKeysheight;
        } else {
            // In landscape the axes swap. For example, a 1080 x 2340 view with a 126-pixel bar at
            // 90 degrees gives a width of 2214 and a height of 1080.
            width = mViewSize.height - softKeysheight;
            height = mViewSize.width;
        }

        LayoutBounds bounds = mGrid.getLayoutBounds();
        // The grid's bounds are replaced only when they differ, so repeated calls with the same
        // size do not reset them.
        if (bounds.getWidth() != width || bounds.getHeight() != height) {
            mGrid.setLayoutBounds(new LayoutBounds(width, height));
        }
    }

    @Override
    public synchronized RectWrapper getRect() {
        final float halfWidth = getLayoutSize().x / 2.0f;
        final float halfHeight = getLayoutSize().y / 2.0f;
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    @Override
    public boolean onUiEvent(final MotionEvent ev) {
        // An invisible card consumes no events, and mIsCardsEvent keeps its previous value.
        if (!this.isVisible()) {
            return false;
        }
        // transform the event for the current display orientation
        final MotionEvent matchedEvent = undoMotionEventTransforms(ev);

        // The grid gets the first chance at the event, and the multi-list sees only events the
        // grid did not consume. The transformed event is recycled here once both have seen it.
        boolean result = mGrid.onUiEvent(matchedEvent);
        if (!result) {
            result = mMultiList.onUiEvent(matchedEvent);
        }

        mIsCardsEvent = result;
        matchedEvent.recycle();
        return result;
    }

    /**
     * Reports whether the last event handled by the card was consumed by one of its lists, until
     * resetCardsEvent clears it.
     */
    public boolean getCardEvent() {
        return mIsCardsEvent;
    }

    public void resetCardsEvent() {
        mIsCardsEvent = false;
    }

    public boolean setContent(final Tidbit tidbit) {
        return setContent(tidbit.getAllActions());
    }

    public boolean setContent(final List<TidbitAction> actions) {
        // Leaves a 72 dp margin. A view width of 1080 at density 3 gives 1080 - 216 = 864 pixels.
        final float availableWidth = mViewSize.width - (72f * mDensity);
        mListAdapter.clear();

        // With 6 actions, 864 / 4.5 gives 192 pixels per button, and with 3 actions it gives 288.
        // With no actions the division yields infinity, but the loop below never uses the result.
        final int numActions = Math.min(actions.size(), MAX_ACTION_BUTTONS);
        // With more than four buttons, show four and a half so the list looks scrollable
        final float buttonWidth = availableWidth
                / (numActions > 4 ? 4.5f : numActions);

        updateLayoutBounds();
        mGrid.setVisibility(true);
        mMultiList.setVisibility(false);
        for (int i = 0; i < numActions; i++) {
            AlwaysAwareActionButtonTexture callActionButton;
            // Recycle list texture and loading counterparts
            if (i < mButtonsList.size()) {
                // A pooled button is already loaded, so it is resized and added to the adapter
                // straight away.
                callActionButton = mButtonsList.get(i);
                callActionButton.setLayoutSize(new PointF(buttonWidth, BUTTON_HEIGHT * mDensity));
                mListAdapter.add(callActionButton);
            } else {
                // A new button must be loaded on the GL thread, so loading, sizing and adapter
                // insertion are deferred to a runnable, while setObserver and setAction below
                // apply to it at once.
                final AlwaysAwareActionButtonTexture button = getNewAlwaysAwareActionButtonTexture();
                callActionButton = button;
                mButtonsList.add(button);
                mRenderer.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        button.loadTexture();
                        button.setLayoutSize(new PointF(buttonWidth, BUTTON_HEIGHT * mDensity));
                        mListAdapter.add(button);
                    }
                });
            }

            // The grid is the observer, so pressed or alpha changes on a button mark the grid
            // dirty.
            callActionButton.setObserver(mGrid);
            callActionButton.setAction(actions.get(i));
        }

        // This replaces the bounds set by updateLayoutBounds, making the grid one button tall and
        // availableWidth wide.
        mGrid.setLayoutBounds(new LayoutBounds((int)availableWidth,
                (int)(BUTTON_HEIGHT * mDensity)));
        updateTranslations();
        if (mObserver != null) {
            mObserver.onDirty();
        }
        return true;
    }

    @NonNull
    private AlwaysAwareActionButtonTexture getNewAlwaysAwareActionButtonTexture() {
        return new AlwaysAwareActionButtonTexture(mRenderer, -1) {
            @Override
            public void onActionClick(final TidbitAction action) {
                AlwaysAwareActionsCardTexture.this.onClick(action);
            }
        };
    }

    public void updateTranslations() {
        // The card is the grid's height plus 16 dp of padding. A grid 72 pixels tall at density 3
        // gives 72 + 48 = 120.
        final float gridt = mGrid.getLayoutSize().y + (PADDING_SIDES * mDensity);
        mLayoutSize = new PointF(mViewSize.width, gridt);

        // The horizontal half-scale subtracts the side padding, so the white background is inset
        // 16 dp from each edge. A 1080-pixel view at density 3 gives 540 - 48 = 492.
        mBackground.setPostScale(mLayoutSize.x / 2 - (PADDING_SIDES * mDensity),
                mLayoutSize.y / 2, 1);
        mBackground.setAbsoluteRadius(BUTTON_ROUNDING * mDensity);
        mBackground.setVisibility(true);

        mGrid.setPostTranslation(0, 0, 0);
        mGrid.setVisibility(true);

        mGrid.doLayout();
    }

    /**
     * Clears the highlight and cancels the gesture on every pooled button, including those not
     * currently in an adapter, then cancels the card's own touch handling.
     */
    void resetTouchFeedback() {
        for (final AlwaysAwareActionButtonTexture button : mButtonsList) {
            button.setPressed(false, true);
        }
        for (final AlwaysAwareMoreResultsButtonTexture button : mMultiListButtonsList) {
            button.setPressed(false, true);
        }
        mTouchBehavior.cancel();
        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    public void onClick(final TidbitAction action) {
        // Overridden by subclasses to handle the click
    }

    public void showMultiActions(final MultiIntentAction multiIntentAction) {
        mGrid.setVisibility(false);

        mMultiList.setVisibility(true);
        final int icon = multiIntentAction.mResource.getIcon();

        // size is the number of buttons that get a separator line. Three intents give 2, so the
        // first two draw a line and the last does not. Eight intents are capped at five, giving 4,
        // and the iterator then stops the loop after the fifth button.
        int size = Math.min(((MultiIntentAction.MultiIntent)multiIntentAction.getData())
                .getIntents().size(), MAX_MULTI_ACTIONS) - 1;
        mMultiListAdapter.clear();

        Iterator iterator = mMultiListButtonsList.iterator();
        for (Pair couple : ((MultiIntentAction.MultiIntent)multiIntentAction.getData())
                .getIntents()) {
            if (!iterator.hasNext()) {
                break;
            }
            final AlwaysAwareMoreResultsButtonTexture button = (AlwaysAwareMoreResultsButtonTexture)
                    iterator.next();
            String s =
                    ((String)couple.first).replaceAll(NEWLINE_REGEX, SPACE);
            if (s.length() > MAX_TEXT_LENGTH) {
                s = s.substring(0, MAX_TEXT_LENGTH) + "...";
            }
            button.setText(s);
            // Each choice becomes an IntentAction that shares the multi-action's resource and icon
            // but carries its own intent.
            button.setAction(new IntentAction(multiIntentAction.mResource, (Intent)couple.second));
            button.setVisibility(true);
            button.setIcon(icon);
            button.setPressed(false, false);
            button.updateTranslations();
            if (size != 0) {
                size--;
                button.setDrawLine(true);
            } else {
                button.setDrawLine(false);
            }
            button.setObserver(mMultiList);
            mMultiListAdapter.add(button);
        }
        updateMultiIntentTranslations();

        if (mObserver != null) {
            mObserver.onChanged();
        }
    }

    private void updateMultiIntentTranslations() {
        // Mirrors updateTranslations for the multi-list, using 8 dp of vertical padding instead of
        // 16 and the same side inset.
        float height = mMultiList.getLayoutSize().y + (PADDING_VERTICAL * mDensity);
        mLayoutSize = new PointF(mViewSize.width, height);
        mBackground.setPostScale(mLayoutSize.x / 2 - (PADDING_SIDES * mDensity),
                mLayoutSize.y / 2,
                1);
        mBackground.setAbsoluteRadius(BUTTON_ROUNDING * mDensity);

        mMultiList.setVisibility(true);
        mMultiList.setPostTranslation(0.f, 0.f, 0.f);
    }

    public void setObserver(final ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    public void onActionsListChanged() {
        // Overridden by subclasses to react to list size changes
    }

    protected void onDrag(final boolean isTidbit,
            final PointF currentOnScreenPoint, final PointF relativeMovement) {
        // Only drag the grid when its content is larger than its on-screen size
        if (mGrid.getOnScreenSize().x < mGrid.getLayoutSize().x) {
            mGrid.onDrag(isTidbit, currentOnScreenPoint, relativeMovement, null, 0, 0, true);
        }
    }
}
