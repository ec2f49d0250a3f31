/*
 * Shows one bold message card when a product has no search results: the text comes from a string
 * resource filled with the product id and sits above a divider line. setViewSize must run before
 * loadTexture, because the text wrap width uses both the view width and the density read there.
 * setContent then sets the text and lays out the card. A tap passes the stored home action to
 * onClick, which is empty here.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.text.Layout;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.Product;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class AlwaysAwareAmazonNoResultsTexture extends Texture{

    @SuppressWarnings("unused")
    private static final String TAG = AlwaysAwareAmazonNoResultsTexture.class.getSimpleName();

    private static final float TOP_PADDING = 16f;
    private static final float SIDES_PADDING = 16f;
    private static final float BACKGROUND_PADDING = 16f;

    private static final String SPACE= " ";

    // Colors
    private static final int TITLE_COLOR =
            CameraApp.getInstance().getColor(R.color.amazon_product_title);

    private static final float TITLE_TEXT_SIZE = 14f;
    private static final float LINE_WIDTH = 0.5f;
    private LineTexture mLineTexture;
    private TextTexture mTitleText;
    private PreviewSize mViewSize;
    private float mDensity;
    private PointF mLayoutSize;
    private TidbitAction mAction;
    private ListAdapter.DataSetObserver mObserver;

    public AlwaysAwareAmazonNoResultsTexture(iRenderer renderer) {
        super(renderer);
        // Make the text
        mTitleText = new TextTexture(mRenderer, SPACE, TITLE_TEXT_SIZE, TITLE_COLOR, 0);

        mTitleText.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleText.setTextAlign(Layout.Alignment.ALIGN_NORMAL);


        // Line break line
        mLineTexture = new LineTexture(mRenderer, GlToolBox.Color.LN_GRAY);
    }

    @Override
    public void loadTexture() {
        mDensity = mRenderer.getSurfaceDensity();

        // The wrap width takes the side padding off four times, twice for the card inset and twice
        // for the text inset. For example, 1080 at density 3 gives 1080 - 96 - 96 = 888.
        mTitleText.setWordWrapWidth(
                (int) (mViewSize.width - (2 * SIDES_PADDING * mDensity) - (2 * SIDES_PADDING * mDensity)));

        mTitleText.loadTexture();
        mLineTexture.loadTexture();
        setClickable(true);
    }

    public void setContent(Tidbit tidBit) {
        // Get the product data
        Product productData = (Product) tidBit.mData;

        mAction = AmazonSearch.getAmazonHomeAction();

        // The text size is set again on each call before the new text is applied.
        mTitleText.setTextSize(TITLE_TEXT_SIZE);

        String particular = CameraApp.getInstance().getString(R.string.aware_info_amazon_no_results
                , productData.productId);
        mTitleText.setText(particular);

        updateTranslations();

    }

    /**
     * The card height is top padding plus text height plus bottom padding. For example, text 60
     * high at density 3 gives 48 + 60 + 48 = 156, and the text center then lands at 78 - 48 - 30 =
     * 0.
     */
    public void updateTranslations() {
        float runningY = TOP_PADDING * mDensity;

        // Title
        runningY += mTitleText.getLayoutSize().y;

        // Background
        mLayoutSize = new PointF(mViewSize.width - (2 * SIDES_PADDING * mDensity),
                runningY + SIDES_PADDING * mDensity);

        // Top text
        runningY = mLayoutSize.y / 2 - BACKGROUND_PADDING * mDensity;
        // The text is centered horizontally on the card at x 0.
        mTitleText.setPostTranslation(0 , runningY - mTitleText.getLayoutSize().y / 2, 0);

        // Line break line
        float lineWidth = LINE_WIDTH * mDensity;
        mLineTexture.setLineWidth(lineWidth);
        // The divider spans the full card width along its bottom edge.
        mLineTexture.setVerts(new Vector3F(-mLayoutSize.x / 2, -mLayoutSize.y / 2, 0),
                new Vector3F(mLayoutSize.x / 2, -mLayoutSize.y / 2, 0));
    }

    @Override
    public void unloadTexture() {
        mTitleText.unloadTexture();
        mLineTexture.unloadTexture();
    }

    @Override
    protected void onDraw(float[] viewM, float[] projM) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewM);

        mTitleText.draw(mMvpMatrix, projM);
        mLineTexture.draw(mMvpMatrix, projM);
    }

    @Override
    public PointF getLayoutSize() {
        return mLayoutSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        float w = getLayoutSize().x / 2;
        float h = getLayoutSize().y / 2;
        return new RectWrapper(-w, h, w, -h);
    }

    public void setViewSize(PreviewSize viewSize) {
        // A null size is ignored, so the previous size stays in effect.
        if(viewSize == null ) {
            return;
        }
        mViewSize = viewSize;
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // The base class stores the alpha first, and the children then copy mAlpha from it.
        super.setAlpha(alpha);
        mTitleText.setAlpha(mAlpha);
        mLineTexture.setAlpha(mAlpha);

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        event = undoMotionEventTransforms(event);
        return super.onUiEvent(event);
    }

    @Override
    protected void onSingleTap(PointF location, long downTime, long nowTime) {
        onClick(mAction);
    }

    public void onClick(TidbitAction action) {
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        super.onPreDraw(viewMatrix, projectionMatrix);
    }
}
