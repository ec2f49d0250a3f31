/*
 * Draws a tappable pill built from three child textures: a rounded background, a text label and a
 * caret. Children are loaded, unloaded, pre-drawn, faded and drawn in step with the pill, and are
 * drawn under its model matrix. layout() sizes the background from the text width plus
 * density-scaled paddings and places the label and caret inside it; it reruns whenever the text,
 * the carousel state or the density changes. Pressed state swaps colors and drops the label
 * shadow, and taps go to the listener.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Pill from the filters list.
 */
public class FiltersPillTexture extends Texture {
    /* Dimensions-related constants. */
    private static final float HEIGHT = 32.0f;
    /**
     * Sizes are density-independent units; layout() multiplies each by mDensity.
     */
    private static final float LEFT_PADDING = 16.0f;
    private static final float RIGHT_PADDING = 4.0f;
    private static final float TEXT_SIZE = 14.0f;
    private static final float CARET_WIDTH = 24.0f;
    private static final float CARET_SPACING = 4.0f;

    /* Colors. */
    private static final int BACKGROUND_UNPRESSED = CameraApp.getInstance().getColor(R.color.filters_pill_background);
    /**
     * Resolved once, when the class is first loaded.
     */
    private static final int BACKGROUND_PRESSED = CameraApp.getInstance().getColor(R.color.filters_pill_background_active);
    private static final int TEXT_UNPRESSED = CameraApp.getInstance().getColor(R.color.filters_pill_text);
    private static final int TEXT_PRESSED = CameraApp.getInstance().getColor(R.color.filters_pill_text_active);
    private static final int SHADOW_COLOR = CameraApp.getInstance().getColor(R.color.filters_pill_text_shadow);

    /* Pill's background. */
    @NonNull
    private RoundedRectangleTexture mBackgroundTexture = new RoundedRectangleTexture(mRenderer, BACKGROUND_UNPRESSED, false, 1.0f);

    /* Pill's label text. */
    @NonNull
    private TextTexture mTextTexture = new TextTexture(mRenderer, "", TEXT_SIZE, TEXT_UNPRESSED, 0, TextTexture.SANS_SERIF_MEDIUM, 2.0f, 2.0f, 2.0f, SHADOW_COLOR);

    /* Carousel caret. */
    @NonNull
    private ResourceTexture mCaretTexture = new ResourceTexture(mRenderer);

    /* Carousel state. */
    private float mCarouselState;

    /** Device pixel density. */
    private float mDensity;

    /**
     * Interface used to handle {@link FiltersPillTexture#onSingleTap}.
     */
    public interface OnTapListener {
        /**
         * Called when the pill is tapped.
         */
        void onTap();
    }

    /* Registered tap listener. */
    @NonNull
    private OnTapListener mOnTapListener;

    /**
     * Constructor.
     *
     * @param renderer the renderer to be used with this texture.
     * @param onTapListener listener notified when the pill is tapped.
     */
    public FiltersPillTexture(iRenderer renderer, @NonNull OnTapListener onTapListener) {
        super(renderer);
        mOnTapListener = onTapListener;
    }

    @Override
    public void loadTexture() {
        // Density must be read before layout(), because mDensity stays 0 until now and any earlier
        // layout() call left every padding and the height at zero.
        mDensity = mRenderer.getSurfaceDensity();
        mBackgroundTexture.loadTexture();
        mTextTexture.loadTexture();
        mCaretTexture.loadTexture();

        layout();
        // Applies the unpressed or pressed colors to the freshly loaded children.
        updateDrawableState();
    }

    @Override
    public void unloadTexture() {
        mBackgroundTexture.unloadTexture();
        mTextTexture.unloadTexture();
        mCaretTexture.unloadTexture();
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        mBackgroundTexture.onPreDraw(viewMatrix, projectionMatrix);
        mTextTexture.onPreDraw(viewMatrix, projectionMatrix);
        mCaretTexture.onPreDraw(viewMatrix, projectionMatrix);
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Folds the pill's model matrix into the view matrix, so each child's own transform is
        // applied relative to the pill.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        // Background goes first so the label and caret are drawn over it.
        mBackgroundTexture.draw(mMvpMatrix, projectionMatrix);
        mTextTexture.draw(mMvpMatrix, projectionMatrix);
        mCaretTexture.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public float getScaledWidth() {
        // The background spans the whole pill, so its size is the pill's size.
        return mBackgroundTexture.getScaledWidth();
    }

    @Override
    public float getScaledHeight() {
        return mBackgroundTexture.getScaledHeight();
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);

        // Children get the value stored by super.setAlpha, so the whole pill fades as one.
        mBackgroundTexture.setAlpha(mAlpha);
        mTextTexture.setAlpha(mAlpha);
        mCaretTexture.setAlpha(mAlpha);
    }

    /**
     * Updates carousel's state, as it moves.
     *
     * @param carouselState animation state.
     */
    public void setCarouselState(float carouselState) {
        mCarouselState = carouselState;
        layout();
    }

    /**
     * Changes pill's label text.
     *
     * @param text to be displayed.
     */
    public void setText(String text) {
        mTextTexture.setText(text);
        layout();
    }

    @Override
    protected void updateDrawableState() {
        if (isPressed()) {
            mBackgroundTexture.setColor(BACKGROUND_PRESSED);
            mTextTexture.setTextColor(TEXT_PRESSED);
            // Pressed labels have no shadow; the unpressed branch restores the shadow set up in
            // the field initializer.
            mTextTexture.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        } else {
            mBackgroundTexture.setColor(BACKGROUND_UNPRESSED);
            mTextTexture.setTextColor(TEXT_UNPRESSED);
            mTextTexture.setShadowLayer(2.0f, 2.0f, 2.0f, SHADOW_COLOR);
        }

        mCaretTexture.setResource(55);
    }

    @Override
    protected void onSingleTap(PointF tapCoord, long downTime, long eventTime) {
        mOnTapListener.onTap();
    }

    /**
     * Distributes elements within the pill area.
     */
    private void layout() {
        // Order left to right: left padding, text, right padding, caret, caret spacing. Example at
        // density 2 with 100-pixel text: 32 + 100 + 8 + 48 + 8 gives a total width of 196 and a
        // height of 64.
        final float leftPaddingScaled = LEFT_PADDING * mDensity;
        final float textWidth = mTextTexture.getLayoutSize().x;
        final float rightPaddingScaled = RIGHT_PADDING * mDensity;
        final float carouselWidthScaled = CARET_WIDTH * mDensity;
        final float carouselSpacingScaled = CARET_SPACING * mDensity;
        final float totalWidth = leftPaddingScaled + textWidth + rightPaddingScaled
            + carouselWidthScaled + carouselSpacingScaled;
        final float totalHeight = HEIGHT * mDensity;

        // Half-extents: 98 by 32 in the example.
        mBackgroundTexture.setPreScale(totalWidth / 2.0f, totalHeight / 2.0f, 1.0f);
        // Centers the label just after the left padding: -98 + 32 + 50 = -16.
        mTextTexture.setPostTranslation(-totalWidth / 2.0f + leftPaddingScaled + textWidth / 2.0f, 0.0f, 0.0f);

        // Maps carousel state 0..1 to a vertical scale of -1..1: 0 flips the caret, 0.5 collapses
        // it to a line, and 1 leaves it upright.
        mCaretTexture.setScale(1.0f, 2.0f * mCarouselState - 1.0f, 1.0f);
        // Centers the caret one spacing in from the right edge: 98 - 8 - 24 = 66.
        mCaretTexture.setPostTranslation(totalWidth / 2.0f - carouselSpacingScaled - carouselWidthScaled / 2.0f, 0.0f, 0.0f);
    }
}
