/*
 * Places the adapter's textures in a grid with a fixed column count, filling each row left to
 * right from the top, with the grid centered on the origin. The cell size is either the fixed size
 * or the largest layout size among the elements. The row count is cached and recomputed only by
 * setColumns and onChanged.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

public class GridLayoutTexture extends ListTexture {
    private static final int MIN_ROWS = 1;
    private static final int MIN_COLS = 1;
    /**
     * -1 means no fixed size; setElementFixedSize maps anything at or below -1 to it, so 0 is a
     * valid fixed size.
     */
    private static float INITIAL = -1;

    private float mElementFixedWidth = INITIAL;
    private float mElementFixedHeight = INITIAL;

    private int mRows = MIN_ROWS;
    private int mCols = MIN_COLS;

    public GridLayoutTexture(iTextureManager texMngr, iRenderer renderer,
            iGlComponent component) {
        super(texMngr, renderer, component);
    }

    public void setColumns(int columns) {
        // Clamped to at least 1, so the divisions in updateRows and layout never see zero.
        mCols = Math.max(MIN_COLS, columns);
        if (getAdapter() != null) {
            updateRows();
        }
    }

    public void setElementFixedSize(float elementWidth, float elementHeight) {
        mElementFixedWidth = elementWidth > INITIAL ? elementWidth : INITIAL;
        mElementFixedHeight = elementHeight > INITIAL ? elementHeight : INITIAL;
    }

    @Override
    protected synchronized void layout() {
        float elementWidth = 0;
        float elementHeight = 0;
        PointF size;
        // Pre-load element size
        for (Texture t : getAdapter()) {
            t.clearTranslation();
            size = t.getLayoutSize();
            elementWidth = mElementFixedWidth > INITIAL ? mElementFixedWidth
                    : size == null ? elementWidth : Math.max(elementWidth,
                            size.x);
            elementHeight = mElementFixedHeight > INITIAL ? mElementFixedHeight
                    : size == null ? elementHeight : Math.max(elementHeight,
                            size.y);
        }

        // mRows is recomputed in onChanged and setColumns, so the row count can be stale until
        // onChanged runs after the adapter's size changes.
        mSize.x = mCols * elementWidth;
        // The total size is cells times columns and rows, so a partly filled last row still counts
        // as full.
        mSize.y = mRows * elementHeight;

        for (int i = 0; i < getAdapter().size(); i++) {
            // E.g. with 3 columns, index 4 goes to row 1, column 1.
            int r = i / mCols;
            int c = i % mCols;

            getAdapter().get(i).setPostTranslation(getItemPos(r, c, elementWidth, elementHeight));
        }
    }

    @Override
    public void onChanged() {
        updateRows();
        super.onChanged();
    }

    private void updateRows() {
        // Rounds up, e.g. 7 elements in 3 columns give 3 rows; an empty adapter still counts as 1
        // row.
        mRows = Math.max(MIN_ROWS, (int) Math.ceil((float) getAdapter().size()
                / (float) mCols));
    }

    Vector3F getItemPos(int row, int col, float elemWidth, float elemHeight) {
        PointF pos = new PointF();

        // Example: 3 columns of width 100 give mSize.x = 300, so column 0 sits at x = -100 and
        // column 2 at 100; row 0 gets the largest y because y grows upward.
        pos.x = -mSize.x / 2f + elemWidth / 2f + col * elemWidth;
        pos.y = mSize.y / 2f - elemHeight / 2f - row * elemHeight;
        return new Vector3F(pos.x, pos.y, 0f);
    }
}
