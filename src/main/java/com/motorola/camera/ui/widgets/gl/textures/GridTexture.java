/*
 * Draws composition guide lines over a rectangle as a batch of line textures that are drawn
 * together on each frame. Each layout setter (type, rect, padding) stores its value and calls
 * buildGrid, which throws away the current lines and makes new ones for the chosen layout. Color,
 * width and alpha setters change the existing lines in place instead. Coordinates assume a y-up
 * space where mRect.top is greater than mRect.bottom, so vertical offsets are subtracted from top
 * and added to bottom. A rectangle with zero width or height builds nothing and leaves any earlier
 * lines in place.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.RectF;

import com.motorola.camera.ui.widgets.gl.BatchDraw;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.ArrayList;
import java.util.List;

public class GridTexture extends Texture {
    /**
     * Grid type codes for setGridType. buildGrid's switch has no default branch, so any other
     * value keeps the current lines unchanged.
     */
    public static final int NONE = 0;
    public static final int HALF = 1;
    public static final int THIRDS = 2;
    public static final int PHI = 3;
    public static final int QUARTERS = 4;
    public static final int TE42 = 5;

    /**
     * About 1.618. PHI places lines at size - size/phi from each edge, which is about 38.2% in.
     */
    private static final float GOLDEN_RATIO = (float) (Math.sqrt(5) + 1) / 2f;
    /**
     * Default width in density-independent units. The constructor multiplies it by the surface
     * density, so density 3 gives 15.
     */
    private static final int LINE_WIDTH = 5;

    //TE42
    private static final float TE42_HORI_RATIO = 0.18981482f;
    private static final float TE42_VERT_RATIO = 0.14756945f;

    /**
     * Trims each line by this amount at both of its ends. It does not move where the lines sit,
     * except in TE42, where the ratios are applied to the padded size.
     */
    private float mPadding;
    private BatchDraw mBatch = new BatchDraw();
    private int mGridType = NONE;
    private float mLineWidth;

    /**
     * Starts empty, so nothing is built until setRect gives it a non-zero size. setRect stores the
     * caller's object itself.
     */
    private RectF mRect = new RectF();
    private GlToolBox.Color mColor = GlToolBox.Color.WHITE;

    public GridTexture(iRenderer renderer) {
        super(renderer);
        // The line width is fixed here before any line exists. Later changes go through
        // setLineWidth, which also updates lines that already exist.
        mLineWidth = mRenderer.getSurfaceDensity() * LINE_WIDTH;
        setGridType(mGridType);
    }

    @Override
    protected void onDraw(float[]MVP, float []offset) {
        mBatch.batchDraw(MVP, offset);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // super.setAlpha runs first so that mAlpha holds the new value before it is copied to
        // every line. Lines built later take mAlpha when they are created.
        super.setAlpha(alpha);
        List<BatchDrawTexture> batchList = mBatch.getDrawList();
        for (BatchDrawTexture batchDrawtexture : batchList) {
            batchDrawtexture.setAlpha(mAlpha);
        }
    }

    @Override
    public void loadTexture() {}

    @Override
    public void unloadTexture() {
        // Drops every line. Nothing is drawn until a later layout setter calls buildGrid again.
        mBatch.clearDrawList();
    }

    public void setGridType(int gridType) {
        // Not synchronized. Locking happens in the builder methods it calls, except for NONE,
        // which clears the list directly.
        mGridType = gridType;
        buildGrid();
    }

    public synchronized void setRect(RectF rect) {
        // Passing the same RectF again after changing it in place does not rebuild the grid. A new
        // object must be passed.
        if (rect == null || rect == mRect) {
            return;
        }
        mRect = rect;
        buildGrid();
    }

    public synchronized void setPadding(float padding) {
        mPadding = padding;
        buildGrid();
    }

    public synchronized void setColor(GlToolBox.Color color) {
        mColor = color;
        List<BatchDrawTexture> list = mBatch.getDrawList();
        for (BatchDrawTexture b : list) {
            // The cast holds because every builder fills the list only with LineTexture objects.
            LineTexture l = (LineTexture) b;
            l.setColor(color);
        }
    }

    public synchronized void setLineWidth(float width) {
        mLineWidth = width;
        List<BatchDrawTexture> list = mBatch.getDrawList();
        for (BatchDrawTexture b : list) {
            LineTexture l = (LineTexture) b;
            l.setLineWidth(width);
        }
    }

    /**
     * HALF, THIRDS and QUARTERS split into equal parts, PHI uses golden-ratio offsets, TE42 builds
     * six lines, and NONE clears the list.
     */
    private void buildGrid() {
        switch (mGridType) {
        case HALF:
            createGrid(2);
            break;
        case THIRDS:
            createGrid(3);
            break;
        case PHI:
            // Example: width 1000 gives a horizontal offset of 1000 - 618.03 = 381.97, so the
            // vertical lines sit near x = left+382 and right-382. The same rule applies to the
            // height.
            createThirdsGridWithOffset((mRect.width() - mRect.width()/GOLDEN_RATIO), (getHeight(mRect) - getHeight(mRect)/GOLDEN_RATIO));
            break;
        case QUARTERS:
            createGrid(4);
            break;
        case TE42:
            createTE42Grid();
            break;
        case NONE:
            mBatch.clearDrawList();
            break;
        }
    }

    /**
     * Positive only when top is above bottom in a y-up space. A flipped rect gives negative
     * offsets, which mirror the lines.
     */
    private float getHeight(RectF rect) {
        return (rect.top - rect.bottom);
    }

    private synchronized void createThirdsGridWithOffset(float horiOffset, float veriOffset) {
        // Returns before the clear, so the previous grid stays on screen for an empty rect.
        if (mRect.width() == 0 || getHeight(mRect) == 0) {
            return;
        }

        mBatch.clearDrawList();
        List<BatchDrawTexture> list = new ArrayList<BatchDrawTexture>();

        LineTexture hori1 = new LineTexture(mRenderer, mColor);
        hori1.loadTexture();
        hori1.setLineWidth(mLineWidth);
        hori1.setAlpha(mAlpha);
        // The two horizontal lines are mirrored: one sits veriOffset below top and the other
        // veriOffset above bottom.
        Vector3F from = new Vector3F(mRect.left + mPadding,mRect.top - veriOffset, 0);
        Vector3F to = new Vector3F(mRect.right - mPadding, mRect.top - veriOffset, 0);
        hori1.setVerts(from, to);
        list.add(hori1);

        LineTexture hori2 = new LineTexture(mRenderer, mColor);
        hori2.loadTexture();
        hori2.setLineWidth(mLineWidth);
        hori2.setAlpha(mAlpha);
        Vector3F from2 = new Vector3F(mRect.left + mPadding,mRect.bottom + veriOffset, 0);
        Vector3F to2 = new Vector3F(mRect.right - mPadding, mRect.bottom + veriOffset, 0);
        hori2.setVerts(from2,to2);
        list.add(hori2);

        LineTexture vert1 = new LineTexture(mRenderer, mColor);
        vert1.loadTexture();
        vert1.setLineWidth(mLineWidth);
        vert1.setAlpha(mAlpha);
        // The vertical lines mirror the same way using horiOffset from left and from right.
        // Padding only trims their ends.
        Vector3F from3 = new Vector3F(mRect.left + horiOffset, mRect.top - mPadding,0);
        Vector3F to3 = new Vector3F(mRect.left + horiOffset, mRect.bottom + mPadding,0);
        vert1.setVerts(from3, to3);
        list.add(vert1);

        LineTexture vert2 = new LineTexture(mRenderer, mColor);
        vert2.loadTexture();
        vert2.setLineWidth(mLineWidth);
        vert2.setAlpha(mAlpha);
        Vector3F from4 = new Vector3F(mRect.right - horiOffset, mRect.top - mPadding,0);
        Vector3F to4 = new Vector3F(mRect.right - horiOffset, mRect.bottom + mPadding,0);
        vert2.setVerts(from4, to4);
        list.add(vert2);

        mBatch.setDrawList(list);
    }

    private synchronized void createGrid(int split) {
        // split below 2 would make no lines, so it is rejected like an empty rect.
        if (mRect.width() == 0 || getHeight(mRect) == 0 || split < 2) {
            return;
        }

        mBatch.clearDrawList();
        List<BatchDrawTexture> list = new ArrayList<BatchDrawTexture>();
        // Example: split 3 on left 0, right 900, top 600, bottom 0 gives steps of 300 and 200.
        // Lines are drawn at x = 300 and 600, and at y = 400 and 200.
        float horiWidth = mRect.width()/split;
        float veriWidth = getHeight(mRect)/split;

        // Runs from 1 to split-1, so the outer edges are never drawn. Each pass adds one
        // horizontal and one vertical line, giving 2*(split-1) lines.
        for (int i = 1; i < split; i++) {
            LineTexture hori = new LineTexture(mRenderer, mColor);
            hori.loadTexture();
            hori.setLineWidth(mLineWidth);
            hori.setAlpha(mAlpha);
            Vector3F from = new Vector3F(mRect.left + mPadding,mRect.top - (i * veriWidth), 0);
            Vector3F to = new Vector3F(mRect.right - mPadding, mRect.top - (i * veriWidth), 0);
            hori.setVerts(from, to);
            list.add(hori);

            LineTexture vert = new LineTexture(mRenderer, mColor);
            vert.loadTexture();
            vert.setLineWidth(mLineWidth);
            vert.setAlpha(mAlpha);
            Vector3F from2 = new Vector3F(mRect.left + (i * horiWidth), mRect.top - mPadding,0);
            Vector3F to2 = new Vector3F(mRect.left + (i * horiWidth), mRect.bottom + mPadding,0);
            vert.setVerts(from2,to2);
            list.add(vert);
        }
        mBatch.setDrawList(list);
    }

    private synchronized void createTE42Grid() {
        if (mRect.width() == 0 || getHeight(mRect) == 0) {
            return;
        }

        mBatch.clearDrawList();
        List<BatchDrawTexture> list = new ArrayList<BatchDrawTexture>();

        // The centre lines use the full, unpadded size, just as createGrid does for split 2.
        float horiHalf = mRect.width()/2;
        float vertHalf = getHeight(mRect)/2;
        // Horizontal center line
        LineTexture hori1 = new LineTexture(mRenderer, mColor);
        hori1.loadTexture();
        hori1.setLineWidth(mLineWidth);
        hori1.setAlpha(mAlpha);
        Vector3F from = new Vector3F(mRect.left + mPadding, mRect.top - vertHalf, 0);
        Vector3F to = new Vector3F(mRect.right - mPadding, mRect.top - vertHalf, 0);
        hori1.setVerts(from, to);
        list.add(hori1);

        // Vertical center line
        LineTexture vert1 = new LineTexture(mRenderer, mColor);
        vert1.loadTexture();
        vert1.setLineWidth(mLineWidth);
        vert1.setAlpha(mAlpha);
        Vector3F from2 = new Vector3F(mRect.left + horiHalf, mRect.top - mPadding, 0);
        Vector3F to2 = new Vector3F(mRect.left + horiHalf, mRect.bottom + mPadding, 0);
        vert1.setVerts(from2, to2);
        list.add(vert1);

        // Horizontal TE42 lines
        float te42Vert = (getHeight(mRect) - mPadding * 2) * TE42_VERT_RATIO;
        LineTexture hori2 = new LineTexture(mRenderer, mColor);
        hori2.loadTexture();
        hori2.setLineWidth(mLineWidth);
        hori2.setAlpha(mAlpha);
        Vector3F from3 = new Vector3F(mRect.left + mPadding, mRect.top - te42Vert, 0);
        Vector3F to3 = new Vector3F(mRect.right - mPadding, mRect.top - te42Vert, 0);
        hori2.setVerts(from3, to3);
        list.add(hori2);

        LineTexture hori3 = new LineTexture(mRenderer, mColor);
        hori3.loadTexture();
        hori3.setLineWidth(mLineWidth);
        hori3.setAlpha(mAlpha);
        Vector3F from4 = new Vector3F(mRect.left + mPadding,mRect.bottom + te42Vert, 0);
        Vector3F to4 = new Vector3F(mRect.right - mPadding, mRect.bottom + te42Vert, 0);
        hori3.setVerts(from4,to4);
        list.add(hori3);

        // Vertical TE42 lines
        float te42Hori = (mRect.width() - mPadding * 2) * TE42_HORI_RATIO;
        LineTexture vert2 = new LineTexture(mRenderer, mColor);
        vert2.loadTexture();
        vert2.setLineWidth(mLineWidth);
        vert2.setAlpha(mAlpha);
        Vector3F from5 = new Vector3F(mRect.left + te42Hori, mRect.top - mPadding, 0);
        Vector3F to5 = new Vector3F(mRect.left + te42Hori, mRect.bottom + mPadding, 0);
        vert2.setVerts(from5, to5);
        list.add(vert2);

        LineTexture vert3 = new LineTexture(mRenderer, mColor);
        vert3.loadTexture();
        vert3.setLineWidth(mLineWidth);
        vert3.setAlpha(mAlpha);
        Vector3F from6 = new Vector3F(mRect.right - te42Hori, mRect.top - mPadding, 0);
        Vector3F to6 = new Vector3F(mRect.right - te42Hori, mRect.bottom + mPadding, 0);
        vert3.setVerts(from6, to6);
        list.add(vert3);

        mBatch.setDrawList(list);
    }

}
