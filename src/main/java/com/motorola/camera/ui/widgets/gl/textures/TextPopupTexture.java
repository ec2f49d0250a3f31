/*
 * Extends the popup bubble with a word-wrapped text texture pinned inside the bubble's top-left
 * corner, behind a small padding. setContent replaces the text and reruns layout. layout first
 * lets the parent place the background and arrow, then sets the wrap width to the padded view
 * width and positions the text from its measured size. setTextSize can grow the view through
 * adjustHeight and adjustWidth, which call setViewSize and so run layout again. The text draws
 * after the parent's children with the same combined matrix, and only while the bubble is visible.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.text.Layout.Alignment;

import androidx.annotation.StringRes;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class TextPopupTexture extends SimplePopupTexture {
    private static final int DEFAULT_BACKGROUND_COLOR = 0xffffffff;
    private static final float DEFAULT_TEXT_SIZE = 11.0f;
    private static final int DEFAULT_TEXT_COLOR = 0xff000000;
    private static final float DEFAULT_RADIUS = 4.0f;
    private static final float DEFAULT_ARROW_THICKNESS = 4.0f;
    /**
     * Both paddings are in density-independent units and are multiplied by the surface density
     * wherever they are used.
     */
    private static final float TEXT_PADDING_X = 2.0f;
    private static final float TEXT_PADDING_Y = 1.0f;
    private static final String EMPTY = "";
    private final TextTexture mTextTexture;
    private final Alignment mTextAlign;

    public TextPopupTexture(iRenderer renderer) {
        this(renderer, DEFAULT_BACKGROUND_COLOR, DEFAULT_TEXT_COLOR, DEFAULT_TEXT_SIZE,
                Alignment.ALIGN_CENTER, DEFAULT_RADIUS, DEFAULT_ARROW_THICKNESS);
    }

    public TextPopupTexture(iRenderer renderer, float textSize) {
        this(renderer, DEFAULT_BACKGROUND_COLOR, DEFAULT_TEXT_COLOR, textSize,
                Alignment.ALIGN_CENTER, DEFAULT_RADIUS, DEFAULT_ARROW_THICKNESS);
    }

    public TextPopupTexture(iRenderer renderer, int backgroundColor,
                            float textSize) {
        this(renderer, backgroundColor, DEFAULT_TEXT_COLOR, textSize,
                Alignment.ALIGN_CENTER, DEFAULT_RADIUS, DEFAULT_ARROW_THICKNESS);
    }

    public TextPopupTexture(iRenderer renderer,
                            int backgroundColor,
                            int textColor,
                            float textSize,
                            Alignment textAlign,
                            float radius,
                            float arrowThickness) {
        super(renderer, backgroundColor, radius, arrowThickness);
        mTextAlign = textAlign;
        mTextTexture = new TextTexture(mRenderer, EMPTY, textSize,
                textColor, 0);
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
        mTextTexture.loadTexture();
        // Typeface and alignment are applied again on each load. The text texture's setters mark
        // it dirty only when the value actually changes.
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        mTextTexture.setTextAlign(mTextAlign);
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mTextTexture.unloadTexture();
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        setPreRotation(orientation, 0, 0, 1);
    }

    @Override
    protected void layout() {
        super.layout();

        float rectHalfWidth = mViewSize.width / 2.0f;
        float rectHalfHeight = mViewSize.height / 2.0f;
        float paddingX = TEXT_PADDING_X * mDensity;
        float paddingY = TEXT_PADDING_Y * mDensity;
        // The wrap width must be set before getLayoutSize, because a changed width marks the text
        // dirty and getLayoutSize then re-measures it. For a 200x100 view at density 2, the
        // padding is 4 by 2 and the wrap width is 192; a 150x30 text is centered at (-21, 33),
        // which puts its top-left at (-96, 48).
        mTextTexture.setWordWrapWidth(mViewSize.width - (int) (paddingX * 2f));
        mTextTexture.setPostTranslation(-rectHalfWidth + paddingX + mTextTexture.getLayoutSize().x
                / 2f, rectHalfHeight - paddingY - mTextTexture.getLayoutSize().y / 2f, 0);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mTextTexture.setAlpha(mAlpha);
    }

    @Override
    protected void onDraw(float[] viewProjectionMatrix, float[] transformationMatrix) {
        // super.onDraw fills mMvpMatrix, which the text reuses, so it must run first.
        super.onDraw(viewProjectionMatrix, transformationMatrix);
        if (mIsBubbleVisible) {
            mTextTexture.draw(mMvpMatrix, transformationMatrix);
        }
    }

    public void setTextSize(float textSize) {
        mTextTexture.setTextSize(textSize);
        // Height is adjusted before width. Each adjustment reruns layout only when it grows the
        // view.
        adjustHeight();
        adjustWidth();
    }

    public void adjustHeight() {
        int rect = mViewSize.height;
        float paddingX = TEXT_PADDING_X * mDensity;

        // Uses the horizontal padding as the vertical margin and measures the current text at the
        // current wrap width. For example, with height 20, density 2 and text 30 pixels tall,
        // textHeight is 34 and the view grows by 14.
        int textHeight = (int) (paddingX + mTextTexture.getLayoutSize(mTextTexture.getText()).y);
        if (textHeight > rect) {
            int height = textHeight - rect;
            setViewSize(new PreviewSize(mViewSize.width, mViewSize.height + height));
            // The view grows evenly about its center, so the popup shifts by half the growth to
            // keep the arrow edge still: down for TOP, up for BOTTOM. A growth of 14 shifts it by
            // 7.
            if (mArrowDirection == ArrowDirection.TOP) {
                Vector3F vector = getPostTranslation();
                vector.subtract(0, height / 2.0f, 0);
                setPostTranslation(vector);
            } else if (mArrowDirection == ArrowDirection.BOTTOM) {
                Vector3F vector = getPostTranslation();
                vector.add(0, height / 2.0f, 0);
                setPostTranslation(vector);
            }
        }
    }

    public void adjustWidth() {
        int rect = mViewSize.width;
        float paddingX = TEXT_PADDING_X * mDensity;

        // Only makes sure the view is at least two paddings wide, without looking at the text. For
        // example, at density 2 a width of 5 grows to 8.
        int newWidth = (int) (paddingX * 2.0f);
        if (newWidth > rect) {
            newWidth = newWidth - rect;
            setViewSize(new PreviewSize(mViewSize.width + newWidth, mViewSize.height));
        }
    }

    public void setContent(@StringRes int stringId) {
        setContent(CameraApp.getInstance().getResources().getString(stringId));
    }

    public void setContent(String text) {
        mTextTexture.setText(text);
        // layout re-measures the new text and repositions it, but the view size is not changed
        // here.
        layout();
    }
}
