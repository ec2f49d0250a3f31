/*
 * Draws a card with a white rounded background behind a vertical list that holds either up to
 * three product entries and, when there are more results, a more-results button, or a no-results
 * entry with a search button. setContent reads the Product from the tidbit, fills reused entry
 * textures by result offset and sets the button's action and text; updateTranslations then fits
 * the card and background to the list height. Clicks from entries and the button reach the empty
 * onClick hook, and the observer (the parent list) gets onDirty on content, alpha, touch and
 * redraw changes. setViewSize must come before loadTexture.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.ITidbitData;
import com.motorola.camera.detector.results.tidbit.Product;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays Amazon product list and allows the links on those
 * products to be opened.
 */
public class AlwaysAwareAmazonCardTexture extends AlwaysAwareCardTexture{
    private static final String TAG = "AlwaysAwareAmazonCardTexture";

    /**
     * The background color of the card.
     */
    private static final int BACKGROUND_COLOR = 0xFFFFFFFF;

    /**
     * The rounding factor of the background texture.
     */
    private static final float ROUNDING_RADIUS = 0.2f;

    /**
     * The maximum amazon cards to be displayed.
     */
    private static final int MAX_AMAZON_CARDS = 3;

    /**
     * Initial text of the more results button.
     */
    private static final String SPACE = " ";

    /**
     * Padding on the left and right sides of the card.
     */
    public static final float PADDING = 16.0f;

    /**
     * The background corner rounding in DPs
     */
    private static final float BUTTON_ROUNDING = 8.0f;

    /**
     * The content list override calls this without a null check, so setObserver must run before
     * the card draws a dirty frame.
     */
    private ListAdapter.DataSetObserver mObserver;

    private iGlComponent mComponent;

    private RoundedRectangleTexture mBackgroundTex;

    /**
     * Current size of the card.
     */
    private PointF mLayoutSize;

    private ListTexture mContentTextureList;
    private ListAdapter mContentTextureListAdapter;

    private AlwaysAwareMoreResultsButtonTexture mAmazonMoreResultsButtonTexture;
    private AlwaysAwareAmazonNoResultsTexture mAmazonNoResultsTexture;

    private PreviewSize mViewSize;
    private float mDensity;

    /**
     * Raw count from the Product.
     */
    private int mResultsCount;
    /**
     * Number of entry textures filled by the last setContent with results; it is not changed when
     * there are no results, and resetTouchFeedback loops up to it.
     */
    private int mMaxAmazonCards;

    /**
     * Pool of MAX_AMAZON_CARDS entries, built once and reused on every setContent.
     */
    private List<AlwaysAwareAmazonContentTexture> mAmazonTexturesList;

    public AlwaysAwareAmazonCardTexture(iTextureManager tm, iRenderer renderer, iGlComponent component) {
        super(renderer);

        mComponent = component;

        mBackgroundTex = new RoundedRectangleTexture(
                mRenderer, new int[] {
                    BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR
                },
                false, ROUNDING_RADIUS) ;

        mAmazonTexturesList = new ArrayList<AlwaysAwareAmazonContentTexture>();
        for (int index = 0; index < MAX_AMAZON_CARDS; index++) {
            mAmazonTexturesList.add(new AlwaysAwareAmazonContentTexture(mRenderer) {
                @Override
                public void onAction(TidbitAction action) {
                    AlwaysAwareAmazonCardTexture.this.onClick(action);
                }
            });
        }

        mContentTextureList = new ListTexture(tm, mRenderer, mComponent) {
            @Override
            protected void onDrawFboContents(
                    float[] projectionMatrix, float[] viewMatrix) {
                // mDirty is captured before the super call, so the parent is told about any frame
                // that started dirty whatever the draw does to the flag.
                boolean dirty = mDirty;
                super.onDrawFboContents(projectionMatrix, viewMatrix);
                if (dirty) {
                    AlwaysAwareAmazonCardTexture.this.mObserver.onDirty();
                }
            }
        };
        mContentTextureListAdapter = new ListAdapter();
        mContentTextureList.setAdapter(mContentTextureListAdapter);

        mAmazonMoreResultsButtonTexture = new AlwaysAwareMoreResultsButtonTexture(
                renderer, R.drawable.aware_info_arrow_right, SPACE) {
            @Override
            public void onAction(TidbitAction action) {
                AlwaysAwareAmazonCardTexture.this.onClick(action);
            }
        };

        mAmazonNoResultsTexture = new AlwaysAwareAmazonNoResultsTexture(renderer);
    }

    @Override
    public synchronized void loadTexture() {
        // Requires mViewSize to be set; the layout starts at the full view size until
        // updateTranslations runs.
        mDensity = mRenderer.getSurfaceDensity();

        mLayoutSize = new PointF(mViewSize.width, mViewSize.height);

        mBackgroundTex.loadTexture();

        mContentTextureListAdapter.clear();
        mContentTextureList.loadTexture();
        mContentTextureList.setVisibility(true);

        for (AlwaysAwareAmazonContentTexture amazonContentTex : mAmazonTexturesList) {
            amazonContentTex.loadTexture();

            amazonContentTex.setViewSize(mViewSize);

            amazonContentTex.loadTexture();
        }

        mAmazonMoreResultsButtonTexture.setViewSize(mViewSize);
        mAmazonMoreResultsButtonTexture.loadTexture();
        // The button is made clickable each time it is loaded.
        mAmazonMoreResultsButtonTexture.setClickable(true);

        mAmazonNoResultsTexture.setViewSize(mViewSize);
        mAmazonNoResultsTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        mAmazonMoreResultsButtonTexture.unloadTexture();

        mContentTextureListAdapter.clear();

        mAmazonNoResultsTexture.unloadTexture();

        for (AlwaysAwareAmazonContentTexture amazonContentTex : mAmazonTexturesList) {
            amazonContentTex.unloadTexture();
        }

        mContentTextureList.unloadTexture();

        mBackgroundTex.unloadTexture();
    }

    @Override
    protected void onDrawFbo(float[] projectionMatrix, float[] viewMatrix) {
        mContentTextureList.drawFbo(projectionMatrix, viewMatrix);
    }

    @Override
    protected synchronized void onDraw(float[] projectionMatrix, float[] viewMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, projectionMatrix);

        // The background is drawn before the list so the entries sit on top of it.
        mBackgroundTex.draw(mMvpMatrix, viewMatrix);

        mContentTextureList.draw(mMvpMatrix, viewMatrix);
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
        PointF layout = getLayoutSize();
        float left = layout.x / -2f;
        float top = +layout.y / 2f;
        float right = layout.x / 2f;
        float bottom = -layout.y / 2f;
        return new RectWrapper(left, top, right, bottom);
    }

    @Override
    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        boolean handled = false;

        // Touches go to the list in this card's space, and the parent is dirtied after every
        // event, handled or not.
        MotionEvent undoEv = undoMotionEventTransforms(ev);
        handled = mContentTextureList.onUiEvent(undoEv);
        undoEv.recycle();

        if (mObserver != null) {
            mObserver.onDirty();
        }

        return handled;
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // Alpha is passed to the background and the list, and the parent is told to redraw.
        super.setAlpha(alpha);

        mBackgroundTex.setAlpha(alpha);

        mContentTextureList.setAlpha(alpha);

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    /**
     * Determines if the Amazon card supports the given content
     *
     * @param tidbit the tidbit to check
     * @return true, if the card supports the content, otherwise false
     */
    public static boolean supportsContent(Tidbit tidbit) {
        // True only for Product data while Amazon search is enabled; tidbit.mData must be
        // non-null.
        return (tidbit.mData.getKind() == ITidbitData.Kind.Product &&
                AmazonSearch.isEnabled());
    }

    @Override
    public boolean setContent(Tidbit tidbit) {
        // Always returns true, so the parent always adds this card. The cast below depends on
        // supportsContent having held.
        mContentTextureListAdapter.clear();

        Product p = (Product)tidbit.mData;
        mResultsCount = p.resultsCount;

        boolean showAmazonMoreResultsButton = false;
        // add in all the results, up to MAX_AMAZON_CARDS number of results
        if (p.resultsCount > 0) {
            // E.g. 5 results fill 3 entries and leave 2, so the button links to the results URL
            // with plural text for 2. With 2 results both are shown and there is no button. With 0
            // or fewer, the no-results entry and a search-Amazon button are shown instead.
            mMaxAmazonCards = Math.min(p.resultsCount, MAX_AMAZON_CARDS);

            for (int index = 0; index < mMaxAmazonCards; index++) {
                AlwaysAwareAmazonContentTexture amazonContent = mAmazonTexturesList.get(index);
                amazonContent.setObserver(mContentTextureList);

                // The offset selects which result of the tidbit this entry shows.
                amazonContent.setAmazonOffset(index);

                amazonContent.setContent(tidbit);

                amazonContent.setVisibility(true);

                mContentTextureListAdapter.add(amazonContent);
            }

            int remainingResultsCount = p.resultsCount - mMaxAmazonCards;

            if (remainingResultsCount > 0) {
                showAmazonMoreResultsButton = true;

                mAmazonMoreResultsButtonTexture.setAction(
                        AmazonSearch.getAmazonApiResultsUrlAction(
                                p.resultsUrl));

                mAmazonMoreResultsButtonTexture.setText(
                        CameraApp.getInstance().getResources().getQuantityString(
                                R.plurals.aware_info_amazon_results, remainingResultsCount,
                                        remainingResultsCount));
            }
        } else {
            showAmazonMoreResultsButton = true;

            mAmazonNoResultsTexture.setObserver(mContentTextureList);
            mAmazonNoResultsTexture.setContent(tidbit);
            mAmazonNoResultsTexture.setVisibility(true);

            mContentTextureListAdapter.add(mAmazonNoResultsTexture);

            mAmazonMoreResultsButtonTexture.setAction(AmazonSearch.getAmazonHomeAction());
            mAmazonMoreResultsButtonTexture.setText(
                    CameraApp.getInstance().getString(R.string.aware_info_search_amazon));
        }

        if (showAmazonMoreResultsButton) {
            mAmazonMoreResultsButtonTexture.updateTranslations();
            mAmazonMoreResultsButtonTexture.setVisibility(true);
            mAmazonMoreResultsButtonTexture.setObserver(mContentTextureList);
            // Clears any pressed state left from earlier reuse of the button.
            mAmazonMoreResultsButtonTexture.setPressed(false /* pressed */, false /* deferred */);

            mContentTextureListAdapter.add(mAmazonMoreResultsButtonTexture);
        }

        updateTranslations();

        if (mObserver != null) {
            mObserver.onDirty();
        }

        return true;
    }

    public void updateTranslations() {
        // A 1080 px view at density 2 gives 32 px per side and a width of 1016. The background's
        // post scale is half-sized: 540 - 32 = 508 across and half the list height up, with a
        // corner radius of 16 px.
        float left = PADDING * mDensity,
              right = left;

        float width = mViewSize.width - (left + right);
        float height = mContentTextureList.getLayoutSize().y;
        mLayoutSize = new PointF(width, height);

        mBackgroundTex.setPostScale(
                mViewSize.width / 2f - (left + right) / 2f, height / 2f, 0);
        mBackgroundTex.setAbsoluteRadius(BUTTON_ROUNDING * mDensity);

        mContentTextureList.setVisibility(true);
        mContentTextureList.setPostTranslation(0, 0, 0);
    }

    @Override
    public void resetTouchFeedback() {
        // Only the entries filled by the last setContent with results are reset; the button is
        // always reset.
        for (int index = 0; index < mMaxAmazonCards; index++) {
            mAmazonTexturesList.get(index).setPressed(false, true);
        }

        mAmazonMoreResultsButtonTexture.setPressed(false, true);

        mTouchBehavior.cancel();

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    public int getResultsCount() {
        return mResultsCount;
    }

    /**
     * Empty hook for clicks from entries and the button; a subclass can override it.
     */
    public void onClick(TidbitAction action) {
    }
}
