/*
 * Draws a tappable white rounded card on the GL surface that shows a tidbit's title over its
 * details text. setViewSize must come before loadTexture, which reads the surface density and sets
 * both text wrap widths from the view width. setContent then picks colors by data kind, sets both
 * texts, rebuilds the layout in updateTranslations and notifies the observer so the list redraws.
 * onDraw draws the background, title and details with the card's combined matrix. A single tap
 * passes the first action of the last tidbit to onClick, which is empty here, so a subclass
 * supplies the response.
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
import com.motorola.camera.detector.results.tidbit.ITidbitData;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class AlwaysAwareDefaultContentTexture extends AlwaysAwareCardTexture {

    @SuppressWarnings("unused")
    private static final String TAG = AlwaysAwareDefaultContentTexture.class.getSimpleName();
    /**
     * Matches one tab, newline or carriage return; setContent swaps each match for a space to keep
     * the title on one line of words.
     */
    private final static String NEWLINE_REGEX = "[\\t\\n\\r]";

    // padding around components
    final private static float TOP_PADDING = 16.0f;
    final private static float BOTTOM_PADDING = 16.0f;
    final private static float SIDES_PADDING = 16.0f;

    // text sizes
    private static final float TEXT_SIZE = 12.0f;
    private static final float TITLE_TEXT_SIZE = 14.0f;
    private static final float SECTION_HEADER_TEXT_SIZE = 12.0f;
    private final static float BACKGROUND_PADDING = 16.0f;

    // the background color
    private static final int BACKGROUND_COLOR = Color.WHITE;

    private static final float BUTTON_ROUNDING = 8.0f;
    // the amount to round the corners
    private static final float ROUNDING_RADIUS = 0.2f;

    // the space between the title and byline text
    final private static float SPACING = 4.0f;

    /**
     * Pixels per dp, read in loadTexture; it stays zero until then, so every padding in
     * updateTranslations would collapse to nothing.
     */
    protected float mDensity;

    /**
     * Null until updateTranslations first runs, so getLayoutSize and getRect need setContent to
     * have been called.
     */
    private PointF mLayoutSize;

    /**
     * Must be set through setViewSize before loadTexture or setContent, both of which read its
     * width.
     */
    protected PreviewSize mViewSize;

    private RoundedRectangleTexture mBackgroundTex;
    private TextTexture mTitleText;
    private TextTexture mDetailsText;

    private TidbitAction mAction;

    protected ListAdapter.DataSetObserver mObserver;

    private static final int SECTION_HEADER_COLOR = CameraApp.getInstance().getColor(
            R.color.section_header);

    private static final int DESCRIPTION_COLOR = CameraApp.getInstance().getColor(
            R.color.default_card_description);

    private final static int TITLE_COLOR = CameraApp.getInstance().getColor(
            R.color.amazon_product_title);

    private final static int BYLINE_COLOR = CameraApp.getInstance().getColor(
            R.color.amazon_byLine);

    private static final String SPACE = " ";

    public AlwaysAwareDefaultContentTexture(iRenderer renderer) {
        super(renderer);

        mBackgroundTex = new RoundedRectangleTexture(mRenderer, new int[] {
                BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR
        }, false, ROUNDING_RADIUS);

        // Both texts start as a single space until setContent supplies real text.
        mTitleText = new TextTexture(mRenderer, SPACE, TITLE_TEXT_SIZE, TITLE_COLOR, 0);
        mTitleText.setTypeface(Typeface.DEFAULT_BOLD);

        mTitleText.setTextAlign(Layout.Alignment.ALIGN_NORMAL);

        mDetailsText = new TextTexture(mRenderer, SPACE, TEXT_SIZE, BYLINE_COLOR, 0);

        mDetailsText.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
    }

    @Override
    public void loadTexture() {
        mDensity = mRenderer.getSurfaceDensity();
        mBackgroundTex.loadTexture();
        // Wrap width is the view width minus two side paddings on each side, one for the card
        // inset and one inside it: at width 1080 and density 3, 1080 - 96 - 96 = 888.
        mTitleText.setWordWrapWidth((int) (mViewSize.width - 2 * SIDES_PADDING * mDensity -
            2 * SIDES_PADDING * mDensity));
        // Details use the same wrap width as the title so the two text blocks line up.
        mDetailsText.setWordWrapWidth(mTitleText.getWordWrapWidth());
        mTitleText.loadTexture();
        mDetailsText.loadTexture();
        setClickable(true);
    }

    public static boolean supportsContent(Tidbit tidbit) {
        // Rejects only Product data while the Amazon search is enabled; every other kind, and
        // every kind when it is disabled, is accepted.
        return !AmazonSearch.isEnabled() || tidbit.mData.getKind() != ITidbitData.Kind.Product;
    }

    @Override
    public boolean setContent(Tidbit tidbit) {
        // Needs at least one action, because get(0) throws on an empty list; only the first action
        // is kept for taps.
        mAction = (TidbitAction) tidbit.getAllActions().get(0);

        boolean isContact = tidbit.mData.getKind() == ITidbitData.Kind.Contact;
        boolean isProduct = tidbit.mData.getKind() == ITidbitData.Kind.Product;

        // Contacts and products get the title style; all other kinds get the smaller
        // section-header style and description color.
        if (isContact || isProduct) {
            mTitleText.setTextColor(TITLE_COLOR);
            mTitleText.setTextSize(TITLE_TEXT_SIZE);
            mDetailsText.setTextColor(BYLINE_COLOR);
        } else {
            mTitleText.setTextColor(SECTION_HEADER_COLOR);
            mTitleText.setTextSize(SECTION_HEADER_TEXT_SIZE);
            mDetailsText.setTextColor(DESCRIPTION_COLOR);
        }
        String title = tidbit.mData.getTitleString().replaceAll(NEWLINE_REGEX, SPACE);
        mTitleText.setText(title);

        // Leading and trailing whitespace is trimmed, but inner line breaks are kept in the
        // details.
        String byline = tidbit.mData.getDetailsString().trim();
        mDetailsText.setText(byline);

        // Layout has to be rebuilt here because the card height depends on the wrapped height of
        // the new texts.
        updateTranslations();

        if (mObserver != null) {
            mObserver.onDirty();
        }

        return true;
    }

    /**
     * Height is top padding + title + spacing + details + bottom padding. At density 3 with a
     * 60 px title and 120 px details: 48 + 60 + 12 + 120 + 48 = 288.
     */
    public void updateTranslations() {
        float bottom = 0.0f;
        float yOffset = 0.0f;

        bottom += yOffset;
        bottom += mDensity * TOP_PADDING;
        bottom += mTitleText.getLayoutSize().y;
        bottom += mDensity * SPACING;
        bottom += mDetailsText.getLayoutSize().y;
        bottom += mDensity * BOTTOM_PADDING;

        // Card width is the view width minus one side padding on each side: 1080 - 96 = 984 at
        // density 3.
        mLayoutSize = new PointF(
                mViewSize.width - (2 * SIDES_PADDING * mDensity),
                bottom);

        // The post-scale takes half extents: 540 - 48 = 492 across matches the 984 layout width,
        // and the height halves to 144.
        mBackgroundTex.setPostScale(mViewSize.width / 2.0f
                - BACKGROUND_PADDING * mDensity, mLayoutSize.y / 2.0f, 0.0f);

        // The corner radius is given in pixels: 8 dp at density 3 is 24.
        mBackgroundTex.setAbsoluteRadius(BUTTON_ROUNDING * mDensity);

        // Children are placed down from the top edge. With height 288 at density 3: yStart 144 -
        // 48 = 96, title center 66, then yStart 96 - (60 + 12) = 24, details center -36.
        float yStart = (mLayoutSize.y / 2.0f) - (TOP_PADDING * mDensity);

        mTitleText.setPostTranslation(0.0f, yStart - (mTitleText.getLayoutSize().y / 2.0f), 0.0f);

        yStart = yStart - (mTitleText.getLayoutSize().y + (SPACING * mDensity));
        mDetailsText.setPostTranslation(0.0f, yStart - (mDetailsText.getLayoutSize().y / 2.0f), 0.0f);
    }

    @Override
    public void unloadTexture() {
        mBackgroundTex.unloadTexture();
        mTitleText.unloadTexture();
        mDetailsText.unloadTexture();
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] frustumAspect) {
        // The model matrix is combined with the view-projection once here, and every child draws
        // relative to the result.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        // Background goes first so both texts are painted over it.
        mBackgroundTex.draw(mMvpMatrix, frustumAspect);
        mTitleText.draw(mMvpMatrix, frustumAspect);
        mDetailsText.draw(mMvpMatrix, frustumAspect);
    }

    @Override
    public PointF getLayoutSize() {
        return mLayoutSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        // The rectangle is centered on the origin with positive y at the top: a 984 by 288 card
        // gives (-492, 144, 492, -144).
        float halfWidth = getLayoutSize().x / 2;
        float halfHeight = getLayoutSize().y / 2;
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    public void setViewSize(PreviewSize size) {
        // A null size is ignored, so the previous size stays in use.
        if (size == null) {
            return;
        }

        mViewSize = size;
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);

        mBackgroundTex.setAlpha(alpha);
        // Texts take mAlpha as stored by super.setAlpha, while the background takes the argument
        // directly.
        mDetailsText.setAlpha(mAlpha);
        mTitleText.setAlpha(mAlpha);

        // Fire alpha event to our observer!
        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        return super.onUiEvent(undoMotionEventTransforms(ev));
    }

    @Override
    protected void onSingleTap(PointF p, long downTime, long eventTime) {
        // Passes the action from the most recent setContent; it is null if setContent never ran.
        onClick(mAction);
    }

    public void onClick(TidbitAction action) {
        // To be filled out by owner
    }

    @Override
    public void resetTouchFeedback() {
        mTouchBehavior.cancel();
    }
}
