package com.motorola.camera.ui.widgets.gl.textures.modes;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.LinkedList;

/**
 * A horizontal row of table cells. It records its gravity, an optional fixed height and an RTL
 * flag, and tracks the tallest cell height.
 */
public class TableRow {
    public static final int GRAVITY_LEFT = 1;
    public static final int GRAVITY_CENTER = 2;
    public static final int GRAVITY_RIGHT = 3;

    private iRenderer mRenderer;
    private LinkedList<TableCell> mCols = new LinkedList<TableCell>();
    private FrameTexture mBackgroundTex;
    private float mMaxFixedHeight = 0;
    private int mFixedHeight = -1;
    private int mGravity = GRAVITY_LEFT;
    private boolean isRtl = false;

    public TableRow(iRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Add cell to the row
     *
     * @param column To be added column
     */
    public void addCell(TableCell column) {
        // Left gravity appends the cell. Any other gravity prepends it, so those rows hold cells
        // in reverse call order. Changing gravity later does not reorder cells already added.
        if (mGravity == GRAVITY_LEFT) {
            mCols.addLast(column);
        } else {
            mCols.addFirst(column);
        }
    }

    public TableCell col(TableCell cell) {
        addCell(cell);
        return cell;
    }

    public TableCell col(Texture tex) {
        TextureCell cell = new TextureCell(mRenderer, tex);
        addCell(cell);
        return cell;
    }

    /**
     * @return All columns in the row
     */
    public LinkedList<TableCell> getCols() {
        // This is the row's own list, so changes made through it change the row.
        return mCols;
    }

    /**
     * @param color background color of the row (currently not applied)
     * @return current row instance
     */
    public TableRow bg(GlToolBox.Color color) {
        return this;
    }

    /**
     * @param gravity how the row aligned within the table
     * @return current row instance
     */
    public TableRow gravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public int getGravity() {
        return mGravity;
    }

    public TableRow setRtl(boolean rtl) {
        isRtl = rtl;
        return this;
    }

    boolean getRtl() {
        return isRtl;
    }

    /**
     * @return Background texture
     */
    public FrameTexture getBackgroundTex() {
        return mBackgroundTex;
    }

    /**
     * @param fixedHeight The default height of the row
     * @return current row instance
     */
    public TableRow height(int fixedHeight) {
        mFixedHeight = fixedHeight;
        return this;
    }

    public float getMaxFixedHeight() {
        return mMaxFixedHeight;
    }

    /**
     * Called by table or any other instance to update row information.
     */
    public void updateCell() {
        // Track the tallest cell including its padding
        for (TableCell cell : mCols) {
            float height = cell.getContentSize().y
                           + cell.getPaddingTop()
                           + cell.getPaddingBottom();
            // The measured height only ever grows, because updateCell never resets it.
            mMaxFixedHeight = mMaxFixedHeight < height ? height : mMaxFixedHeight;
        }

        // Any fixed height of zero or more replaces the measured height, scaled by density:
        // height(48) at density 2 gives 96. The default of -1 leaves the measured value in place.
        if (mFixedHeight >= 0) {
            mMaxFixedHeight = mFixedHeight * mRenderer.getSurfaceDensity();
        }
    }

    /**
     * Clear all the columns
     */
    public void clear() {
        mCols.clear();
    }
}
