/*
 * Draws one product card for a camera detection result: a thumbnail, a bold title, a by-line, a
 * price, a prime badge, five rating stars, a review count and a divider line, over a rounded
 * background that is tinted while pressed. setContent picks one search result by the index given
 * through setAmazonOffset, so that setter must run first. It then fills the text textures, chooses
 * the star resources, starts a background image download and lays everything out with
 * updateTranslations. Layout needs setViewSize and loadTexture (which reads the density) to have
 * run beforehand. The fetch task repeats the layout when the bitmap arrives, and the observer's
 * onDirty is called whenever the card needs redrawing. A tap hands the stored action to onAction,
 * which is empty here.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.text.Layout;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.Product;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.Properties;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlwaysAwareAmazonContentTexture extends Texture {

    private static final String TAG = AlwaysAwareAmazonContentTexture.class.getSimpleName();

    public static final float PADDING_SIDES = 16f;
    private static final float BACKGROUND_PADDING = 16f;
    private static final float TARGET_BITMAP_SIZE = 100;

    /**
     * Titles longer than 40 characters and by-lines longer than 22 are cut to that length and
     * given a trailing "...".
     */
    private static final int MAX_TITLE_TEXT_LENGTH = 40;
    private static final int MAX_BY_LINE_LENGTH = 22;
    private static final String SPACE= " ";
    private static final String NEWLINE_REGEX="[\\t\\n\\r]";

    private static final float TEXT_SIZE_BYLINE = 12f;
    private static final float TEXT_PRICE = 14f;
    private static final float TEXT_REVIEW_COUNT = 12f;
    private static final float TITLE_TEXT_SIZE = 14f;

    private static final float SPACING_TITLE_BYLINE = 4f;
    private static final float SPACING_BYLINE_PRICE = 12f;
    private static final float SPACING_PRICE_PRIME = 10f;
    private static final float SPACING_STAR = 0.5f;
    private static final float SPACING_ISPRIME_STAR = 8f;
    private static final float SPACING_STAR_REVIEWS = 12f;

    private static final float LINE_WIDTH = 0.5f;

    /**
     * Used per star against the rating that remains: above 0.8 picks resource 3, below 0.2 picks
     * resource 2, anything between picks resource 4.
     */
    private static final float CEILING_THRESHOLD = 0.8f;
    private static final float FLOOR_THRESHOLD = 0.2f;

    private static final float BUTTON_ROUNDING = 8f;

    // Colors
    private static final int PRESSED_COLOR =
            CameraApp.getInstance().getColor(R.color.wheel_background);
    private static final int TITLE_COLOR =
            CameraApp.getInstance().getColor(R.color.amazon_product_title);
    private static final int BYLINE_COLOR =
            CameraApp.getInstance().getColor(R.color.amazon_byLine);
    private static final int PRICE_COLOR =
            CameraApp.getInstance().getColor(R.color.amazon_price);

    /**
     * Card height in density-independent units; it is multiplied by mDensity in
     * updateTranslations.
     */
    private static final float LAYOUT_HEIGHT = 120f;

    /**
     * Product card view. One image and several texts
     */
    private RoundedRectangleTexture mBackground;
    private BitmapTexture mBitmapTexture;
    private TextTexture mProductTitle;
    private TextTexture mByLine;
    private TextTexture mPrice;
    private ResourceTexture mIsPrime;
    private ResourceTexture mStar[];
    private TextTexture mNumberOfReviews;
    private LineTexture mLineTexture;

    private float mDensity;
    /**
     * Set only by updateTranslations, so getLayoutSize returns null and getRect fails until layout
     * has run once.
     */
    private PointF mLayoutSize;
    private PreviewSize mViewSize;
    private ListAdapter.DataSetObserver mObserver;
    /**
     * Index into the product's search result list; setContent reads the result at this position
     * for both the action and the displayed properties.
     */
    private int mAmazonOffset;
    private TidbitAction mAction;

    /**
     * Builds all child textures up front with a single space as their text; real content arrives
     * in setContent and GL resources are created later in loadTexture.
     */
    AlwaysAwareAmazonContentTexture(iRenderer renderer) {
        super(renderer);

        mStar = new ResourceTexture[5];
        mStar[0] = new ResourceTexture(mRenderer);
        mStar[1] = new ResourceTexture(mRenderer);
        mStar[2] = new ResourceTexture(mRenderer);
        mStar[3] = new ResourceTexture(mRenderer);
        mStar[4] = new ResourceTexture(mRenderer);

        // Make the text
        mBitmapTexture = new BitmapTexture(mRenderer);
        mProductTitle = new TextTexture(mRenderer, SPACE, TITLE_TEXT_SIZE, TITLE_COLOR, 0);
        mByLine = new TextTexture(mRenderer, SPACE, TEXT_SIZE_BYLINE, BYLINE_COLOR, 0);
        mPrice = new TextTexture(mRenderer, SPACE, TEXT_PRICE, PRICE_COLOR, 0);
        mIsPrime = new ResourceTexture(mRenderer, 1);
        mNumberOfReviews = new TextTexture(mRenderer, SPACE, TEXT_REVIEW_COUNT, BYLINE_COLOR, 0);

        mProductTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mPrice.setTypeface(Typeface.DEFAULT_BOLD);
        mProductTitle.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        mByLine.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        mPrice.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        mNumberOfReviews.setTextAlign(Layout.Alignment.ALIGN_NORMAL);

        // Line break line
        mLineTexture = new LineTexture(mRenderer, GlToolBox.Color.LN_GRAY);

        //Rounded background
        mBackground = new RoundedRectangleTexture(mRenderer,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT}, false,
                0.2f);
    }

    /**
     * Reads the surface density here, before any layout, because every size in updateTranslations
     * is scaled by mDensity.
     */
    @Override
    public void loadTexture() {
        mDensity = mRenderer.getSurfaceDensity();

        mBackground.loadTexture();
        mBackground.setVisibility(true);

        mBitmapTexture.loadTexture();
        mProductTitle.loadTexture();
        mByLine.loadTexture();
        mPrice.loadTexture();
        mIsPrime.loadTexture();
        mIsPrime.loadResource();

        for (ResourceTexture star : mStar) {
            star.loadTexture();
        }
        mNumberOfReviews.loadTexture();
        mLineTexture.loadTexture();
        setClickable(true);
    }

    @Override
    public void unloadTexture() {
        mBackground.unloadTexture();
        mBitmapTexture.unloadTexture();

        for (ResourceTexture star : mStar) {
            star.unloadTexture();
        }

        mProductTitle.unloadTexture();
        mByLine.unloadTexture();
        mPrice.unloadTexture();
        mIsPrime.unloadTexture();
        mNumberOfReviews.unloadTexture();
        mLineTexture.unloadTexture();
    }

    /**
     * Combines the card's model matrix with the view matrix once, and every child is drawn with
     * that result, so child translations are relative to the card's center.
     */
    @Override
    protected void onDraw(float[] viewM, float[] projM) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewM);

        mBitmapTexture.draw(mMvpMatrix, projM);
        mBackground.draw(mMvpMatrix, projM);

        for (ResourceTexture star : mStar) {
            star.draw(mMvpMatrix, projM);
        }

        mProductTitle.draw(mMvpMatrix, projM);
        mByLine.draw(mMvpMatrix, projM);
        mPrice.draw(mMvpMatrix, projM);
        mIsPrime.draw(mMvpMatrix, projM);
        mNumberOfReviews.draw(mMvpMatrix, projM);
        mLineTexture.draw(mMvpMatrix, projM);
    }

    @Override
    public PointF getLayoutSize() {
        return mLayoutSize;
    }

    /**
     * Returns a rectangle centered on the origin, half the layout size in each direction, with top
     * as +h and bottom as -h.
     */
    @Override
    public synchronized RectWrapper getRect() {
        float w = getLayoutSize().x / 2;
        float h = getLayoutSize().y / 2;
        return new RectWrapper(-w, h, w, -h);
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    /**
     * Passes the event through undoMotionEventTransforms before the base class handles it and
     * dispatches the tap and touch callbacks below.
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        event = undoMotionEventTransforms(event);

        return super.onUiEvent(event);
    }

    @Override
    protected void onSingleTap(PointF location, long downTime, long nowTime) {
        onAction(mAction);
    }

    /**
     * Tints the background on touch down and clears it on touch up, without cancelling the touch,
     * so a single tap still reaches onSingleTap.
     */
    @Override
    protected void onTouchDown(PointF coord, long nowTime) {
        setPressed(true,false);
    }

    @Override
    protected void onTouchUp(PointF coord, long downTime, long nowTime) {
        setPressed(false,false);
    }

    /**
     * Called when the user taps the card
     *
     * @param action  the TidbitAction
     */
    public void onAction (TidbitAction action) {
    }

    /**
     * Updates the pressed state of the card
     *
     * @param setPressed  true to make rectangle colored
     * @param cancelTouch  true to cancel current touch
     */
    public void setPressed(boolean setPressed, boolean cancelTouch) {
        // Sets all four corner colors to the same value, giving a solid tint when pressed and a
        // transparent background otherwise.
        if(setPressed) {
            mBackground.setColors(new int[] {PRESSED_COLOR, PRESSED_COLOR, PRESSED_COLOR,PRESSED_COLOR});
        } else {
            mBackground.setColors(new int[] {Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT,Color.TRANSPARENT});
        }
        if(cancelTouch) {
            mTouchBehavior.cancel();
        }

        // The observer is told so that the owning list redraws with the new tint.
        if(mObserver != null) {
            mObserver.onDirty();
        }
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        super.onPreDraw(viewMatrix, projectionMatrix);
    }

    /**
     * Applies the alpha to each child texture and then asks the observer for a redraw.
     */
    @Override
    public synchronized void setAlpha(float alpha) {
        mBitmapTexture.setAlpha(alpha);
        for (ResourceTexture star : mStar) {
            star.setAlpha(alpha);
        }
        mBackground.setAlpha(alpha);

        if (null != mProductTitle) {
            mProductTitle.setAlpha(alpha);
        }

        if (null != mByLine) {
            mByLine.setAlpha(alpha);
        }

        if (null != mPrice) {
            mPrice.setAlpha(alpha);
        }

        if (null != mIsPrime) {
            mIsPrime.setAlpha(alpha);
        }

        if (null != mNumberOfReviews) {
            mNumberOfReviews.setAlpha(alpha);
        }
        mLineTexture.setAlpha(alpha);

        if(mObserver != null) {
            mObserver.onDirty();
        }
    }
    public void setAmazonOffset(int amazonOffset) {
        mAmazonOffset = amazonOffset;
    }

    /**
     * Lays out the children around the card's center, with y growing upward. For example, a width
     * of 1080 at density 3 gives sidePadding 48, a layout of 984 by 360, startX -444 and topY 150.
     */
    public void updateTranslations() {
        final float w = mViewSize.width;
        float halfW = w / 2.0f;

        // Background
        final float sidePadding = PADDING_SIDES * mDensity;
        mLayoutSize = new PointF(mViewSize.width - (2 * sidePadding),
                LAYOUT_HEIGHT * mDensity);

        mBackground.setPostScale(mLayoutSize.x / 2, mLayoutSize.y / 2, 1);
        mBackground.setVisibility(true);
        mBackground.setAbsoluteRadius(mRenderer.getSurfaceDensity() * BUTTON_ROUNDING);

        // Image
        float startX = -(mLayoutSize.x / 2) + sidePadding;
        float topY = mLayoutSize.y / 2 - (10 * mDensity);

        // Scale the image to TARGET_BITMAP_SIZE x TARGET_BITMAP_SIZE big.
        // To keep the aspect ratio, use the larger side of the image.
        final float w1 = mBitmapTexture.getPreScale().x;
        final float h1 = mBitmapTexture.getPreScale().y;

        // The longer side of the image is scaled to 100 units. For example, a pre-scale of 200 by
        // 100 at density 3 gives side 300 and scale 1.5, which is then halved as the post-scale.
        float side = 100 * mDensity;
        float scale = h1 > w1 ? side/ h1 : side / w1;
        // The bitmap is made visible again only when mDirty is set on it; setContent hides it
        // before each fetch.
        if (mBitmapTexture.mDirty) {
            mBitmapTexture.setVisibility(true);
        }
        mBitmapTexture.setPostScale(scale/2, scale/2, 0);

        float imageCenterX = startX + (mBitmapTexture.getScaledWidth()/2);
        float imageCenterY = topY - LAYOUT_HEIGHT*mDensity/2;
        mBitmapTexture.setPostTranslation(imageCenterX, imageCenterY, 0);

        // Title Text
        startX = startX + mBitmapTexture.getScaledWidth() + sidePadding;
        mProductTitle.setWordWrapWidth((int) (mLayoutSize.x - (3 * sidePadding)
                - mBitmapTexture.getScaledWidth()));
        // Positions are texture centers, so x is the column start plus half the wrap width, and y
        // is the top edge minus half the text height.
        float titleUpperLeftX = startX + mProductTitle.getWordWrapWidth() / 2.0f;
        float titleUpperLeftY = topY - mProductTitle.getLayoutSize().y / 2;
        mProductTitle.setPostTranslation(titleUpperLeftX, titleUpperLeftY, 0);

        // ByLine
        float byLineCenterY = titleUpperLeftY - (mProductTitle.getLayoutSize().y/2)
                - SPACING_TITLE_BYLINE * mDensity;
        mByLine.setWordWrapWidth(mProductTitle.getWordWrapWidth());
        float byLineCenterX = startX + mByLine.getWordWrapWidth() / 2.0f;

        mByLine.setPostTranslation(byLineCenterX, byLineCenterY - (mByLine.getLayoutSize().y/2), 1);

        // Price
        float priceY = byLineCenterY - (mByLine.getLayoutSize().y)
                - SPACING_BYLINE_PRICE * mDensity;
        float priceWidth = mPrice.getLayoutSize().x;
        float priceX = startX + priceWidth / 2;
        mPrice.setPostTranslation(priceX, priceY - mPrice.getLayoutSize().y / 2, 0);

        // IsPrime
        float primeX;
        // When there is no price, the prime badge takes the column start instead of sitting to the
        // right of the price; in both cases it shares the price's vertical position.
        if(mPrice.isVisible()) {
            primeX = mPrice.getRect().mRectF.right
                    + SPACING_PRICE_PRIME * mDensity + (mIsPrime.getLayoutSize().x / 2);
        }
        else {
            primeX = startX + (mIsPrime.getLayoutSize().x / 2);
        }
        mIsPrime.setPostTranslation(primeX, mPrice.getPostTranslation().y, 0);

        // 5 stars
        float starY = priceY - mPrice.getLayoutSize().y - SPACING_ISPRIME_STAR * mDensity;
        float starX = startX;
        for (ResourceTexture star : mStar) {
            star.setPostTranslation(starX + (star.getLayoutSize().y/2), starY - (star.getLayoutSize().y/2), 0);
            starX += SPACING_STAR * mDensity + star.getLayoutSize().y;
        }

        // Review number
        float reviewX = mStar[4].getRect().mRectF.right + SPACING_STAR_REVIEWS * mDensity
                + (mNumberOfReviews.getLayoutSize().x / 2);
        mNumberOfReviews.setPostTranslation(reviewX, starY - (mNumberOfReviews.getLayoutSize().y/2), 0);

        // Line texture
        float lineWidth = LINE_WIDTH * mDensity;
        mLineTexture.setLineWidth(lineWidth);
        halfW = w / 2.0f - (BACKGROUND_PADDING * 2 * mDensity);
        mLineTexture.setVerts(new Vector3F(-halfW, -mLayoutSize.y / 2, 0),
            new Vector3F(halfW, -mLayoutSize.y / 2, 0));
    }

    /**
     * Casts the tidbit data to Product and reads the result at mAmazonOffset. The star rating must
     * parse as a float, otherwise Float.parseFloat throws.
     */
    public void setContent(Tidbit tidBit) {
        // Get the product data
        Product productData = (Product) tidBit.mData;

        mAction = AmazonSearch.getAmazonApiDetailsAction(productData.amazonSearchResult.getSearchResult().get(mAmazonOffset));

        Properties properties = productData.amazonSearchResult.getSearchResult().get(
                mAmazonOffset).getProperties();

        // Title
        String allTitle = properties.getTitle().replaceAll(NEWLINE_REGEX, SPACE);
        int titlelength = allTitle.length();
        StringBuilder productTitle= new StringBuilder(allTitle);

        if(titlelength > MAX_TITLE_TEXT_LENGTH) {
            // The cut keeps exactly MAX_TITLE_TEXT_LENGTH characters. For example, a 55-character
            // title gives diff 15 and deleteIndex 40, so 40 characters plus "..." remain.
            int diff =titlelength - MAX_TITLE_TEXT_LENGTH;
            int deleteIndex = titlelength - (diff);
            productTitle = productTitle.delete(deleteIndex,productTitle.length());
            productTitle.append("...");
        }

        mProductTitle.setText(productTitle.toString());

        String allByLine = properties.getByLine();
        int bylinelength = allByLine.length();
        StringBuilder byLine = new StringBuilder(allByLine);

        if(bylinelength > MAX_BY_LINE_LENGTH) {
            int diff = bylinelength - MAX_BY_LINE_LENGTH;
            int deleteIndex = bylinelength - (diff);
            byLine = byLine.delete(deleteIndex,byLine.length());
            byLine.append("...");
        }

        mByLine.setText(byLine.toString());

        // Set Price
        String price = properties.getPrice();

        // A missing or empty price hides the price text, and updateTranslations then moves the
        // prime badge to the start of the column.
        if(price != null && !price.isEmpty()) {
            mPrice.setVisibility(true);
            mPrice.setText(price);
        }
        else {
            mPrice.setVisibility(false);
        }

        // Set Number of Reviews
        mNumberOfReviews.setText("("+properties.getReviewCount()+")");

        // Set Is Prime
        if(Boolean.parseBoolean(properties.getIsPrime())){
            mIsPrime.setVisibility(true);
        }
        else {
            mIsPrime.setVisibility(false);
        }

        // Set Stars
        float numberOfStars = Float.parseFloat(properties.getStarRating());

        // The rating is consumed one unit per star. For example, 3.5 gives resource 3 for the
        // first three stars, 4 for the fourth (0.5 remains) and 2 for the fifth (-0.5 remains).
        for (ResourceTexture star : mStar) {
            if(numberOfStars > CEILING_THRESHOLD) {
               star.setResource(3);
            }
            else if(numberOfStars < FLOOR_THRESHOLD) {
                star.setResource(2);
            }
            else {
                star.setResource(4);
            }
            numberOfStars--;
        }

        // Set the Bitmap
        mBitmapTexture.setVisibility(false);
        String url = properties.getThumbnail();
        new FetchBitmapTask(this).execute(url);

        updateTranslations();

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    /**
     * Downloads the thumbnail off the UI thread. It holds the card only through a weak reference,
     * so a pending download does not keep the card alive.
     */
    private static class FetchBitmapTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<AlwaysAwareAmazonContentTexture> mTexture;

        private FetchBitmapTask(AlwaysAwareAmazonContentTexture texture) {
            mTexture = new WeakReference<>(texture);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Any failure, such as a malformed URL, a network error or an undecodable stream, is
            // caught and turned into a null result. The connection is disconnected in every case.
            try {
                String r = params[0];
                URL url;
                url = new URL(r);

                HttpURLConnection connection;
                connection = (HttpURLConnection)url.openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();

                    try (InputStream input = connection.getInputStream()) {
                        return BitmapFactory.decodeStream(input);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Load image failed");
                }
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * Runs on the UI thread. A null result leaves the bitmap hidden; otherwise the bitmap is
         * set, layout is repeated for its new size, and a redraw is requested.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                return;
            }

            // If the mTexture has been gc'd, bail.
            if (mTexture.get() == null) {
                if (Util.DEBUG) {
                    Log.d(TAG, "mTexture is gc!!");
                }
                return;
            }

            mTexture.get().mBitmapTexture.setBitmap(result, true);
            mTexture.get().updateTranslations();
            if (mTexture.get().mObserver != null) {
                mTexture.get().mObserver.onDirty();
            }
        }
    }
}
