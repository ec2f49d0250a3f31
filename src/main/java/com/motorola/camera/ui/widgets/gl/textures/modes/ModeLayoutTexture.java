package com.motorola.camera.ui.widgets.gl.textures.modes;

import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.widgets.gl.textures.ScrollableListExTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;

/**
 * Table layout of rows and cells on a scrollable list.
 */
public class ModeLayoutTexture extends ScrollableListExTexture {
    /**
     * Null until loadTexture. clearRowAndAdapter, updateAdapter and unloadTexture need loadTexture
     * to have run first.
     */
    private ListAdapter mTableAdapter = null;
    private ArrayList<TableRow> mRows = new ArrayList<TableRow>(); // all the rows

    public static final boolean DEBUG_LAYOUT = false;

    private TableRow mLastRow = null; // row added most recently

    public ModeLayoutTexture(iTextureManager textureManager, iRenderer renderer,
            iGlComponent view, boolean horizontal) {
        super(view, textureManager, renderer, horizontal);
    }

    /**
     * Create a new row and add it to the table.
     *
     * @return TableRow The new row to which we may now add TableCells.
     */
    public TableRow row() {
        // Rows are stacked from the top in the order they are added.
        mRows.add((mLastRow = new TableRow(mRenderer)));
        return mLastRow;
    }

    /**
     * Clears the adapter and all cells in provided rows
     *
     * @param rows rows to clear
     */
    public synchronized void clearRowAndAdapter(TableRow... rows) {
        // clear previous cells from the adapter
        for(TableRow r : rows) {
            // The row stays in the table with no cells. Its background texture is not removed from
            // the adapter.
            mTableAdapter.removeAll(r.getCols());
            r.clear();
        }
    }

    /**
     * Adds all cells of the given rows to the adapter.
     * @param rows the rows to add to the adapter
     */
    public synchronized void updateAdapter(TableRow... rows) {
        // dished up by rows
        for(TableRow r : rows) {
            // Only cells are added. Row backgrounds are added only by loadTexture.
            mTableAdapter.addAll(r.getCols());
        }
    }

    /**
     * Simple iteration through all rows and cells marking them deselected
     */
    public void clearSelected() {
        // clear all selected
        for(TableRow r : mRows) {
            for(TableCell c : r.getCols()) {
                c.setSelected(false);
            }
        }
    }

    /**
     * Takes effect at the next layout, which pushes each row's flag to its cells.
     */
    public void setRtl(boolean rtl) {
        for(TableRow r : mRows) {
            r.setRtl(rtl);
        }
    }

    /**
     * Just bubbles this up to the LayoutBounds of the ScrollableListExTexture.
     *
     * @param w in px
     * @param h in px
     */
    public void setSize(float w, float h) {
        // Fractional pixels are truncated.
        setLayoutBounds(new LayoutBounds((int) w, (int) h));
    }

    /**
     * Just bubbles this up to the OffscreenTexture of the ScrollableListExTexture.
     *
     * @param opacity 0..1
     * @param duration passed on to the offscreen texture
     */
    public void setOpacity(float opacity, float duration) {
        mOffScreenTexture.setOpacity(opacity, duration);
    }

    /**
     * Just bubbles this up to the OffscreenTexture of the ScrollableListExTexture.
     *
     * @param opacity 0..1
     */
    public void setOpacity(float opacity) {
        mOffScreenTexture.setOpacity(opacity);
    }

    /**
     * Layout
     * 1. Determine bounds of all cells to find width of the widest row and the total
     * height of the table
     * 2. Position all the cells of every row respecting its gravity
     */
    @Override
    protected synchronized void layout() {
        // Coordinates are centered on the table with y up. Width is the larger of the given width
        // and the widest row. Height is the larger of the summed row heights and the given height.
        LayoutBounds boundsInPx = getLayoutBounds();
        final float bounds_x = boundsInPx.getWidth();  // given width
        final float bounds_y = boundsInPx.getHeight(); // ... height
        mSize.x = (float) bounds_x; // default to width given as min
        mSize.y = 0;

        // determine cell widths and heights
        for (final TableRow row : mRows) {
            // Runs again in the second pass, so updateCell must give the same result when
            // repeated.
            row.updateCell(); // give TableRow and TableCell subclasses chance to update themselves
            final float max_cell_height = row.getMaxFixedHeight();
            float w = 0; // width is determined by the total width of all cells in a row.
            for (final TableCell col : row.getCols()) {
                // getContentSize must not be null here. Padding is already in px.
                final float cellWidth = col.getContentSize().x + col.getPaddingLeft() + col
                        .getPaddingRight();
                col.setCellWidth(cellWidth);
                // Every cell in a row takes the row's height.
                col.setCellHeight(max_cell_height);
                w += cellWidth;
            }
            // determine simplest bounds of the whole table
            if (mSize.x < w) {
                mSize.x = w;
            }
            mSize.y += max_cell_height;
        }

        // for vertically (de)centered tables.
        if (mSize.y < bounds_y) {
            mSize.y = (float) bounds_y;
        }

        // layout cell x-position and y-position for all visible cells in all rows
        float offset_y = mSize.y / 2.f;
        for (final TableRow row : mRows) {
            row.updateCell(); // give TableRow and TableCell subclasses chance to update themselves
            final int row_alignment = row.getGravity();
            final float max_cell_height = row.getMaxFixedHeight();
            final Texture row_bg = row.getBackgroundTex();
            final boolean rtl = row.getRtl();
            offset_y -= max_cell_height;

            // Width not used by the cells, used to center gravity-2 rows.
            float remaining_width = mSize.x;
            for (final TableCell col : row.getCols()) {
                remaining_width -= col.getCellWidth();
            }
            // gravity 3 starts at the right edge, all others at the left edge
            float offset_x = mSize.x / 2.f;

            if (row_alignment != 3) {
                offset_x = -offset_x;
            }

            // swap layout x direction
            if (rtl && row_alignment != 2) {
                offset_x *= -1;
            }

            // layout the single background image full-width for the full row
            if (row_bg != null) {
                // The scale is half the row size and the translation is the row's center, so the
                // background covers the full row.
                row_bg.setPostScale(mSize.x / 2, max_cell_height / 2, 0);
                row_bg.setPostTranslation(0, max_cell_height / 2 + offset_y, 0);
            }

            // gravity 1 lays cells out from the left edge, gravity 3 from the right edge,
            // mirrored for RTL; gravity 2 centers them
            final boolean layout_left = ((row_alignment == 1) && !rtl) || (
                    (row_alignment == 3) && rtl);
            final boolean layout_right = ((row_alignment == 3) && !rtl) || (
                    (row_alignment == 1) && rtl);

            // With any gravity other than 1, 2 or 3, no cell in the row is positioned.
            for (final TableCell col : row.getCols()) {
                col.setRtl(rtl);
                if (layout_left) {
                    col.updateContentBox(offset_x, offset_y);
                    offset_x += col.getCellWidth(); // get position for next cell.
                } else if (layout_right) {
                    // offset_x is the cell's left edge, so it moves before the cell is placed.
                    offset_x = offset_x - col.getCellWidth();  // adjust to enable xpos for this cell
                    col.updateContentBox(offset_x, offset_y);
                } else if (row_alignment == 2) {
                    // Example: width 300 with cells of 100 and 80 leaves 120. The cells start at
                    // -150 + 60 = -90 and -50 + 60 = 10, spanning -90..90.
                    col.updateContentBox(offset_x + (remaining_width / 2), offset_y);
                    offset_x += col.getCellWidth(); // get position for next cell.
                }
            }
        }
    }

    @Override
    public void onChanged() {
    }

    /**
     * The adapter is rebuilt on every load, with each row's background before its cells. Cells
     * load before the superclass.
     */
    @Override
    public void loadTexture() {
        // add everything to the adapter
        mTableAdapter = new ListAdapter();
        // dished up by rows
        for (TableRow r : mRows) {
            // get the row bg
            if (r.getBackgroundTex() != null) {
                mTableAdapter.add(r.getBackgroundTex());
            }
            // add all cells
            mTableAdapter.addAll(r.getCols());
        }

        // now "give" it to the scrollableListEx
        setAdapter(mTableAdapter);

        // Load textures for all the cells
        for (Texture t : getAdapter()) {
            t.loadTexture();
        }

        super.loadTexture();
    }

    @Override
    public void unloadTexture() {
        // Unload textures for all the cells
        for (Texture t : getAdapter()) {
            t.unloadTexture();
        }
        super.unloadTexture();
    }

    @Override
    protected ListAdapter getAdapter() {
        return mTableAdapter;
    }
}
