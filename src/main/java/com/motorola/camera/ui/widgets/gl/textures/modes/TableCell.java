package com.motorola.camera.ui.widgets.gl.textures.modes;

import android.graphics.PointF;
import android.graphics.RectF;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;

/**
 * Base class for cell in an new Table layout
 *
 * Has knowledge of how to quickly convert from DP to px
 */
public abstract class TableCell extends FrameTexture {
    /**
     * This cell self-aligned
     * Used in conjunction with Row alignment
     */
    public static final int CENTER = 1;
    /**
     * This cell self-aligned
     * Used in conjunction with Row alignment
     */
    public static final int TOP = 2;
    /**
     * This cell self-aligned
     * Used in conjunction with Row alignment
     */
    public static final int BOTTOM = 4;
    /**
     * This cell self-aligned
     * Used in conjunction with Row alignment
     */
    public static final int LEFT = 8;
    /**
     * This cell self-aligned
     * Used in conjunction with Row alignment
     */
    public static final int RIGHT = 16;

    /**
     * A bit mask of the constants. CENTER has no branch of its own, so a mask with none of the
     * other bits stays centered.
     */
    private int mAlign = CENTER;
    private float mPaddingLeft = 0;
    private float mPaddingRight = 0;
    private float mPaddingTop = 0;
    private float mPaddingBottom = 0;

    protected float mCellWidth = 0;
    protected float mCellHeight = 0;

    protected PointF mContentFixed;

    /**
     * Origin comes from layout and offset from moveCell. The content box uses their sum.
     */
    protected float mCellOriginX = 0;
    protected float mCellOriginY = 0;

    protected float mCellOffsetX = 0;
    protected float mCellOffsetY = 0;

    protected RectF mContentBox = new RectF();
    protected boolean mSelected = false;
    protected boolean mEnabled = true;
    private int mTag;
    private boolean isRtl = false;

    public static final float BG_ALPHA = 0.6f;

    /**
     * @param renderer The renderer used to rasterize the image
     */
    public TableCell(final iRenderer renderer) {
        this(renderer, -1);
    }

    public void setRtl(boolean rtl) {
        isRtl = rtl;
    }

    /**
     * @param renderer The renderer used to rasterize the image
     * @param tag custom integer associated with the cell
     */
    public TableCell(final iRenderer renderer, int tag) {
        // Calls setAlpha while subclass fields are still unassigned, so overrides must handle null
        // fields.
        super(renderer, GlToolBox.Color.GREEN, false);
        mTag = tag;
        // set default background alpha
        setAlpha(BG_ALPHA);
    }

    @Override
    synchronized public RectWrapper getRect() {
        // A new wrapper is made on each call.
        return new RectWrapper(mContentBox);
    }

    /**
     * @param x x-origin of the bounds of this cell
     * @param y y-origin of the bounds of this cell
     */
    public void updateContentBox(final float x, final float y) {
        // Order matters because the last assignment wins: RIGHT over LEFT, BOTTOM over TOP, any
        // padding over alignment, right padding over left. Example with cell width 100, content
        // 60, orgX 0: centered 20, LEFT 0, RIGHT 40, left padding 8 gives 8.
        mCellOriginX = x;
        mCellOriginY = y;

        final float orgX = mCellOriginX + mCellOffsetX;
        final float orgY = mCellOriginY + mCellOffsetY;

        final PointF lt = getContentSize();
        float rlayout_w = lt.x;
        float rlayout_h = lt.y;

        // center
        float ox = (mCellWidth - rlayout_w) / 2.0f + orgX;
        float oy = (mCellHeight - rlayout_h) / 2.0f + orgY;

        if ((mAlign & LEFT) != 0) {
            ox = orgX;
        }
        if ((mAlign & RIGHT) != 0) {
            ox = (mCellWidth + orgX) - rlayout_w;
        }
        if ((mAlign & TOP) != 0) {
            oy = (mCellHeight + orgY) - rlayout_h;
        }
        if ((mAlign & BOTTOM) != 0) {
            oy = orgY;
        }

        // Be explicit on padding that was set.
        if (mPaddingLeft != 0) {
            ox = orgX + mPaddingLeft;
        }
        if (isRtl && mPaddingLeft != 0) {
            ox = (mCellWidth + orgX) - rlayout_w - mPaddingLeft;
        }

        if (mPaddingRight != 0) {
            ox = (mCellWidth + orgX) - rlayout_w - mPaddingRight;
        }
        if (isRtl && mPaddingRight != 0) {
            ox = orgX + mPaddingRight;
        }

        if (mPaddingTop != 0) {
            oy = (mCellHeight + orgY) - rlayout_h - mPaddingTop;
        }
        if (mPaddingBottom != 0) {
            oy = orgY + mPaddingBottom;
        }

        // In px, with top above bottom.
        mContentBox.left = ox;
        mContentBox.bottom = oy;
        mContentBox.top = mContentBox.bottom + rlayout_h;
        mContentBox.right = mContentBox.left + rlayout_w;
    }

    /**
     * Converts a DP value to pixels based on the screens density
     *
     * @param dp The DP value to be converted to pixels
     * @return Corresponding the DP in pixels
     */
    public float DP(final float dp) {
        // Example: 40 dp at density 2.75 is 110 px.
        return dp * mRenderer.getSurfaceDensity();
    }

    /**
     * Chain
     *
     * @param tag Custom integer to associate with this cell
     * @return This to allow call chaining
     */
    public TableCell tag(int tag) {
        mTag = tag;
        return this;
    }

    /**
     * Allows you to associate a custom integer with the Cell (e.g. for Identification)
     *
     * @return The integer set using {@link #tag}
     */
    public int getTag() {
        return mTag;
    }

    /**
     * Chain
     *
     * @param pad The padding on the left of the cell's content
     * @return This to allow call chaining
     */
    public TableCell left(float pad) {
        // Stored in px at call time, so a later density change does not apply.
        mPaddingLeft = DP(pad);
        return this;
    }

    /**
     * Chain
     *
     * @param pad The padding on the top of the cell's content
     * @return This to allow call chaining
     */
    public TableCell top(float pad) {
        mPaddingTop = DP(pad);
        return this;
    }

    /**
     * Chain
     *
     * @param pad The padding on the right of the cell's content
     * @return This to allow call chaining
     */
    public TableCell right(float pad) {
        mPaddingRight = DP(pad);
        return this;
    }

    /**
     * Chain
     *
     * @param pad The padding on the bottom of the cell's content
     * @return This to allow call chaining
     */
    public TableCell bottom(float pad) {
        mPaddingBottom = DP(pad);
        return this;
    }

    /**
     * Chain
     *
     * @param squareSize fixed width and height of the cell's content
     * @return This to allow call chaining
     */
    public TableCell fixed(float squareSize) {
        // Overrides the content size reported by subclasses that check mContentFixed.
        mContentFixed = new PointF(DP(squareSize), DP(squareSize));
        return this;
    }

    /**
     * Chain
     *
     * @param width  set fixed width
     * @param height set fixed height
     * @return This to allow call chaining
     */
    public TableCell fixed(float width, float height) {
        mContentFixed = new PointF(DP(width), DP(height));
        return this;
    }

    public TableCell align(int alignment) {
        mAlign = alignment;
        return this;
    }

    public float getPaddingLeft() {
        return mPaddingLeft;
    }

    public float getPaddingTop() {
        return mPaddingTop;
    }

    public float getPaddingRight() {
        return mPaddingRight;
    }

    public float getPaddingBottom() {
        return mPaddingBottom;
    }

    public void setCellWidth(final float totalWidth) {
        mCellWidth = totalWidth;
    }

    public float getCellWidth() {
        return mCellWidth;
    }

    /**
     * Set by layout to the row's maximum fixed height.
     */
    public void setCellHeight(final float totalHeight) {
        mCellHeight = totalHeight;
    }

    /**
     * @param selected If selected, the cell will be highlighted
     */
    public void setSelected(final boolean selected) {
        mSelected = selected;
    }

    /**
     * @return true if the cell is currently selected
     */
    public boolean isSelected() {
        return mSelected;
    }

    public void setEnabled(final boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * No-op so that subclasses can always call super first.
     */
    @Override
    public void loadTexture() {
    }

    @Override
    public void onDraw(float[] textureMatrix, float[] modelviewMatrix) {
    }

    @Override
    public void unloadTexture() {
    }

    /**
     * Returns the size of the content for this cell. Expected to be px
     */
    public abstract PointF getContentSize();
}
