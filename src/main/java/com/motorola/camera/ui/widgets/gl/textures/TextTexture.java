/*
 * Renders a string into a bitmap through an Android StaticLayout and uploads it as a texture,
 * lazily. Setters record a change and mark the state UNINITIALIZED. Size queries then rebuild only
 * the layout and move the state to LAYOUT_ONLY. onPreDraw builds the bitmap, reusing that layout,
 * and moves the state to INITIALIZED. loadTexture and unloadTexture also reset the state, and
 * sizes passed in are scaled by the renderer's surface density.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class TextTexture extends BitmapTexture {
    private static final float EPSILON = 0.03f;
    private static final char ELLIPSIS = '\u2026';
    private static final String TAG = "TextTexture";

    private static final Align TEXT_PAINT_ALIGN = Align.LEFT;
    private Layout.Alignment mLayoutAlign;

    /**
     * getLayout copies this paint for each layout, so per-layout changes such as the outline
     * strokes leave it untouched.
     */
    TextPaint mTextPaint;
    float mLineSpaceMultiplier;
    String mValue;
    private Bitmap mFixedBitmap;
    private StaticLayout mLayout;
    private TextureState mTextureState;

    public static final int NO_WORD_WRAP_WIDTH = -1;
    /**
     * NO_WORD_WRAP_WIDTH makes getLayout fit the layout to the single-line text width instead of
     * wrapping.
     */
    int mWordWrapWidth;
    protected float mWordWidth;
    private float mOutlineWidth;
    private boolean mVerticalCenter;
    private int mOutlineColor;
    /**
     * A value of 0 also switches setBlendFunc to blending by the text color.
     */
    int mBColor;
    private float mShadowDx;

    public TextTexture(iRenderer renderer, String value, float textSize, int foreground,
            int background) {
        this(renderer, value, textSize, foreground, background, null, 0, 0, 0, 0);
    }

    public TextTexture(iRenderer renderer, String value, float textSize, int foreground,
            int background, Typeface typeface, float shadowRadius, float dx, float dy, int color) {
        super(renderer);

        mLayoutAlign = Alignment.ALIGN_CENTER;

        mLineSpaceMultiplier = 1.0f;
        mWordWrapWidth = NO_WORD_WRAP_WIDTH;
        mOutlineWidth = 0f;
        mVerticalCenter = false;
        mTextPaint = new TextPaint();

        mTextPaint.setStyle(Style.FILL);
        mTextPaint.setTextAlign(TEXT_PAINT_ALIGN);
        mTextPaint.setTextSize(textSize * mRenderer.getSurfaceDensity());
        mTextPaint.setAntiAlias(true);

        if (typeface != null) {
            mTextPaint.setTypeface(typeface);
        }

        // The shadow is applied only for a radius of at least 0.001, but dx is kept either way.
        // Even without a shadow, dx still widens the layout and shifts the drawing.
        if (shadowRadius >= 0.001f) {
            mTextPaint.setShadowLayer(shadowRadius, dx, dy, color);
        }
        mShadowDx = dx;
        mValue = value;
        mBColor = background;
        mTextPaint.setColor(foreground);
        mTextureState = TextureState.UNINITIALIZED;
    }

    @Override
    public void setBackgroundColor(int color) {
        if (mBColor != color) {
            mBColor = color;
            mTextureState = TextureState.UNINITIALIZED;
        }
    }

    public String getText() {
        return mValue;
    }

    public void setTextColor(int color) {
        if (mTextPaint.getColor() != color) {
            mTextPaint.setColor(color);
            mTextureState = TextureState.UNINITIALIZED;
        }
    }

    public void setTextSize(float size) {
        float fsize = size * mRenderer.getSurfaceDensity();
        // The comparison is in pixels after density scaling. For example, 11 at density 2 is 22
        // px, so a request that gives 22.02 px is ignored.
        if (Math.abs(mTextPaint.getTextSize() - fsize) > EPSILON) {
            mTextPaint.setTextSize(fsize);
            mTextureState = TextureState.UNINITIALIZED;
        }
    }

    public void setText(String value) {
        // A null current value always takes the new one. A null argument replaces a non-null value
        // too, because equals(null) is false.
        if (mValue == null || !mValue.equals(value)) {
            mValue = value;
            mTextureState = TextureState.UNINITIALIZED;
        }
    }

    /**
     * Shortens the text "s" with a trailing ellipsis until it fits the given
     * bounds, then sets it as the text.
     *
     * @param s The text to be fit into the view
     * @param boundWidth The boundary width of the view
     * @param boundHeight The boundary height of the view
     */
    void setTextEllipsized(String s, float boundWidth, float boundHeight) {
        // Each failed check drops one more original character and keeps a single ellipsis:
        // "abcdef" becomes "abcde…", then "abcd…", and so on down to "a…". That last candidate is
        // set without being checked, and strings of length 0 or 1 are set unchanged. With a wrap
        // width set, the measured width equals that width.
        for (int length = s.length() - 1; length >= 1; length--) {
            if (getLayoutSize(s).y <= boundHeight && getLayoutSize(s).x <= boundWidth) {
                break;
            } else {
                s = s.substring(0, length) + ELLIPSIS;
            }
        }
        setText(s);
    }

    void setTextDownsized(String s, float boundWidth, float boundHeight, float desiredTextSize) {
        // Only the text size changes here; the text itself is not set. The height and the width
        // are both measured for s.
        if (getLayoutSize(s).y > boundHeight || getLayoutSize(s).x > boundWidth) {
            setTextSize(desiredTextSize);
        }
    }

    public void setTypeface(Typeface typeface) {
        if (mTextPaint.getTypeface() != typeface) {
            mTextPaint.setTypeface(typeface);
            mTextureState = TextureState.UNINITIALIZED;
        }
    }

    public void setTextAlign(Alignment align) {
        if (mLayoutAlign != align) {
            mLayoutAlign = align;
            mTextureState = TextureState.UNINITIALIZED;
        }
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        mTextPaint.setShadowLayer(radius, dx, dy, color);
        mShadowDx = dx;
        mTextureState = TextureState.UNINITIALIZED;
    }

    public void setOutline(float width, int color) {
        mOutlineWidth = width;
        mOutlineColor = color;
        mTextureState = TextureState.UNINITIALIZED;
    }

    public void setVerticalCenter(boolean verticalCenter) {
        // This does not mark the state dirty, so it takes effect the next time the bitmap is
        // rebuilt.
        mVerticalCenter = verticalCenter;
    }

    public void setFixedBoundarySize(Point size) {
        // updateTexture draws into this bitmap instead of a new one until unloadTexture recycles
        // it. The state is not marked dirty here.
        mFixedBitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
    }

    public void setWordWrapWidth(int width) {
        if (mWordWrapWidth != width) {
            mWordWrapWidth = width;
            mTextureState = TextureState.UNINITIALIZED;
        }
    }

    public int getWordWrapWidth() {
        return mWordWrapWidth;
    }

    public float getWordWidth() {
        return mWordWidth;
    }

    public void setLineSpacingMultiplier(float lineSpaceMult) {
        mLineSpaceMultiplier = lineSpaceMult;
        mTextureState = TextureState.UNINITIALIZED;
    }

    public Point getLayoutSize(String v) {
        // Builds a throwaway layout for v and leaves mLayout and the state alone, but getLayout
        // still overwrites mWordWidth.
        StaticLayout layout = getLayout(v);
        return new Point(layout.getWidth(), layout.getHeight());
    }

    public Point getTextSize(String v) {
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(v, 0, v.length(), bounds);

        // The width comes from measureText, the height from the text bounds;
        // a small margin is added to both.
        float width = mTextPaint.measureText(v);
        return new Point((int) width + 2, bounds.height() + 4);
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
        mTextureState = TextureState.UNINITIALIZED;
    }

    @Override
    public synchronized void unloadTexture() {
        super.unloadTexture();
        if (mFixedBitmap != null) {
            mFixedBitmap.recycle();
            mFixedBitmap = null;
        }
        mTextureState = TextureState.UNINITIALIZED;
    }

    @Override
    protected void setBlendFunc() {
        // A non-zero background gets ordinary alpha blending. With a background of 0, the source
        // is weighted by a constant equal to the text color, whose channels are passed as 0..255
        // ints.
        if (mBColor != 0) {
            GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            int c = mTextPaint.getColor();
            GlToolBox.blendColor(Color.red(c), Color.green(c), Color.blue(c), Color.alpha(c));
            GlToolBox.blendFunc(GLES20.GL_CONSTANT_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    @Override
    protected void resetBlendFunc() {
        mRenderer.resetBlendFunc();
    }

    @Override
    public synchronized boolean onPreDraw() {
        // Any state short of INITIALIZED, including LAYOUT_ONLY after a size query, rebuilds the
        // bitmap before the base class draws.
        if (mTextureState != TextureState.INITIALIZED) {
            updateTexture();
        }
        return super.onPreDraw();
    }

    @Override
    public float getScaledWidth() {
        // Check whether the texture is ready to be rendered.
        // If there is no texture, or this texture has been marked
        // dirty, the text should be re-evaluated.
        if (mTextureState == TextureState.UNINITIALIZED) {
            updateLayout();
        }
        return super.getScaledWidth();
    }

    @Override
    public float getScaledHeight() {
        // Check whether the texture is ready to be rendered.
        // If there is no texture, or this texture has been marked
        // dirty, the text should be re-evaluated.
        if (mTextureState == TextureState.UNINITIALIZED) {
            updateLayout();
        }
        return super.getScaledHeight();
    }

    @Override
    public PointF getLayoutSize() {
        // Check whether the texture is ready to be rendered.
        // If there is no texture, or this texture has been marked
        // dirty, the text should be re-evaluated.
        if (mTextureState == TextureState.UNINITIALIZED) {
            updateLayout();
        }
        return super.getLayoutSize();
    }

    @Override
    public String toString() {
        return super.toString() + ", textureState:" + mTextureState + ", value:" + mValue
                + ", wordWrapWidth:" + mWordWrapWidth + ", lineSpacingMult:" + mLineSpaceMultiplier
                + ", fixedBitmap:" + (mFixedBitmap == null ? "no" : mFixedBitmap.getWidth() + "x"
                        + mFixedBitmap.getHeight());
    }

    private void updateLayout() {
        // For null or empty text nothing is measured. The state stays UNINITIALIZED and the
        // previous scaled size is kept, so each later size query tries again.
        if (mValue != null && !mValue.isEmpty()) {
            mLayout = getLayout(mValue);
            mScaledSize.set(mLayout.getWidth(), mLayout.getHeight());
            setViewScale();
            mTextureState = TextureState.LAYOUT_ONLY;
        }
    }

    protected void updateTexture() {
        // Empty text leaves the previous bitmap and the state untouched, so every onPreDraw calls
        // this again.
        if (mValue == null || mValue.isEmpty()) {
            return;
        }
        // Prepare layout for the text before using it.
        if (mTextureState == TextureState.UNINITIALIZED) {
            mLayout = getLayout(mValue);
        }
        // Create a new Bitmap to fit this canvas
        boolean hasFixedSize = mFixedBitmap != null;
        Bitmap bitmap;
        if (hasFixedSize) {
            bitmap = mFixedBitmap;
        } else {
            // A fixed bitmap can be smaller than the layout; drawing outside it is clipped by the
            // canvas.
            bitmap = Bitmap.createBitmap(mLayout.getWidth(), mLayout.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // SRC replaces every pixel, alpha included, which also wipes earlier text from a reused
        // fixed bitmap.
        canvas.drawColor(mBColor, PorterDuff.Mode.SRC);
        FontMetrics metrics = mTextPaint.getFontMetrics();
        float dy = 0;
        if (mVerticalCenter) {
            float headerHeight = -metrics.top / 2f;
            float fontHeight = metrics.bottom; // Extent below the baseline
            // For example, with layout height 40, top -30 and bottom 8, headerHeight is 15 and dy
            // = (20 - 15 - 8) / 2 = -1.5.
            dy = (mLayout.getHeight() / 2f - headerHeight - fontHeight) / 2f;
        }
        if (mOutlineWidth > 0.0f) {
            // Moving left by half the outline width balances the extra width getLayout added for
            // the outline.
            canvas.translate(-mOutlineWidth / 2f, dy);

            // Draw the outline with a doubled stroke, then the fill on top
            Paint paint = mLayout.getPaint();
            paint.setColor(mOutlineColor);
            paint.setStrokeWidth(mOutlineWidth * 2.0f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            mLayout.draw(canvas);

            paint.setColor(mTextPaint.getColor());
            paint.setStrokeWidth(mOutlineWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.FILL);
            mLayout.draw(canvas);
        } else {
            // Moves left by half the shadow dx that getLayout added to the width.
            canvas.translate(-mShadowDx / 2f, dy);
            // No outline drawn
            mLayout.draw(canvas);
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "updateTexture -> bitmap:" + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " " + this);
        }
        // The second argument is false only when the fixed bitmap is used.
        setBitmap(bitmap, !hasFixedSize);
        mTextureState = TextureState.INITIALIZED;
    }

    protected StaticLayout getLayout(String text) {
        TextPaint tp = new TextPaint(mTextPaint);
        // Takes the ceiling of the single-line width plus shadow dx and outline width; for
        // example, 97.3 + 2 + 0 gives 100. The result is also kept for getWordWidth.
        mWordWidth = (float)Math.ceil(Layout.getDesiredWidth(text, tp) + mShadowDx + mOutlineWidth);
        int w = mWordWrapWidth;
        if (w == NO_WORD_WRAP_WIDTH) {
            w = (int) mWordWidth;
        }
        // With spacingAdd 0 and includePad true, the height includes the font's extra top and
        // bottom padding.
        return new StaticLayout(text, tp, w, mLayoutAlign, mLineSpaceMultiplier, 0.0f,true);
    }

    /**
     * UNINITIALIZED means the layout and bitmap are stale. LAYOUT_ONLY means mLayout and the
     * scaled size match the settings, with no bitmap yet. INITIALIZED means the bitmap matches.
     */
    private enum TextureState {
        UNINITIALIZED, LAYOUT_ONLY, INITIALIZED,
    }

    /**
     * These typefaces are created once, when the class loads, and are shared by all instances.
     */
    public static final Typeface SANS_SERIF_LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);

    public static final Typeface SANS_SERIF_MEDIUM = Typeface.create("sans-serif-medium",
            Typeface.NORMAL);

    public static final Typeface SANS_SERIF_BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    public static final Typeface SANS_SERIF = Typeface.create("sans-serif", Typeface.NORMAL);
    
    public static final Typeface SANS_SERIF_CONDENSED = Typeface.create("sans-serif-condensed", 
            Typeface.NORMAL);
}
