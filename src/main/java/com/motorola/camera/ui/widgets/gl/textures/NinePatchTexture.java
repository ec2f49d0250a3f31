/*
 * Builds the geometry for a stretchable nine-patch image taken from the shared texture atlas. The
 * expandable region gives, as fractions of the source image, where the stretchable middle begins
 * and ends. The outer bands keep their scaled size while the middle grows to fit the content size
 * plus density-scaled layout padding. A 4 by 4 grid of position and texture-coordinate vertices is
 * built, then reordered through VERTEX_ORDER before upload. The setters only store values;
 * relayoutTexture uploads new vertices once loadResource has run.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class NinePatchTexture extends ResourceTexture {
    private static final String TAG = "NinePatchTexture";

    private static final boolean LOCAL_LOGV = false;

    private static final int VERTEX_SIZE_IN_ELEMENTS = 3;

    private static final int ELEMENTS_PER_SIDE = 4;

    private static final int NORMAL_SIZE_IN_ELEMENTS = 2;

    /**
     * Each vertex holds five floats: x, y and z, then u and v in the atlas.
     */
    private static final int POSITION_SIZE_IN_ELEMENTS = VERTEX_SIZE_IN_ELEMENTS
            + NORMAL_SIZE_IN_ELEMENTS;

    /**
     * Indices into the 4 by 4 grid, numbered row by row. Each row pair is walked in a zigzag
     * (0,4,1,5,...), and 7,7,4,4 and 11,11,8,8 repeat vertices between bands, the usual way to
     * chain rows into one triangle strip. The 28 entries produce 140 floats.
     */
    private static final int[] VERTEX_ORDER = new int[] {

            0, 4, 1, 5, 2, 6, 3, 7, 7, 4, 4, 8, 5, 9, 6, 10, 7, 11, 11, 8, 8, 12, 9, 13, 10, 14, 11, 15
    };

    /**
     * Fractions in 0 to 1 of the source image; mLeft/mRight bound the stretchable columns and
     * mTop/mBottom the stretchable rows.
     */
    private Region mExpandableRegion;

    private Region mLayoutPadding;

    private PointF mContentSize;

    private PointF mNinePatchSize;

    /**
     * Set only at the end of loadResource, so relayoutTexture does nothing before the atlas rect
     * and scaled size exist.
     */
    private boolean mLoaded;

    public NinePatchTexture(iRenderer renderer) {
        this(renderer, -1, new Region());
    }

    public NinePatchTexture(iRenderer renderer, int resourceId, Region expandableRegion) {
        super(renderer);

        mExpandableRegion = expandableRegion;
        mContentSize = new PointF();
        mLayoutPadding = new Region();
        mNinePatchSize = new PointF();

        setResource(resourceId);
    }

    /**
     * Set the expandable region.
     * 
     * @param expandableRegion
     */
    public synchronized void setExpandableRegion(Region expandableRegion) {
        mExpandableRegion = new Region(expandableRegion);
    }

    /**
     * Set the content size.
     * 
     * @param contentSize
     */
    public synchronized void setContentSize(PointF contentSize) {
        mContentSize = contentSize;
    }

    /**
     * Set the layout padding.
     * 
     * @param layoutPadding
     */
    public synchronized void setLayoutPadding(Region layoutPadding) {
        mLayoutPadding = new Region(layoutPadding);
    }

    /**
     * Call after changing the expandable region, content size or padding. Before loading, the new
     * values are picked up by loadResource instead.
     */
    public synchronized void relayoutTexture() {
        // Just update the vertices in video memory for a relayout.
        if (mLoaded) {
            setVerticesData(createVerticesTexCoord());
        }
    }

    /**
     * @see com.motorola.camera.ui.widgets.gl.textures.ResourceTexture#loadResource()
     */
    @Override
    protected synchronized void loadResource() {
        // The superclass runs first because the vertex build reads the resource's atlas rect and
        // mScaledSize.
        super.loadResource();

        setVerticesData(createVerticesTexCoord());

        setViewScale();

        mLoaded = true;
    }

    /**
     * @see com.motorola.camera.ui.widgets.gl.textures.ResourceTexture#setViewScale()
     */
    @Override
    protected void setViewScale() {
        // The vertices already carry the final on-screen size and atlas-normalized UVs, so scale
        // and atlas offset are reset to identity here.
        setPreScale(1.0f, 1.0f, 1.0f);
        setAtlasScale(1.0f, 1.0f, 1.0f);
        setAtlasTranslation(0.0f, 0.0f, 0.0f);
    }

    /**
     * @see com.motorola.camera.ui.widgets.gl.textures.ResourceTexture#getLayoutSize()
     */
    @Override
    public PointF getLayoutSize() {
        // Full width and height from the last vertex build; (0, 0) until the first build.
        return mNinePatchSize;
    }

    /**
     * @see com.motorola.camera.ui.widgets.gl.textures.Texture#getScaledWidth()
     */
    @Override
    public float getScaledWidth() {
        return mNinePatchSize.x;
    }

    /**
     * @see com.motorola.camera.ui.widgets.gl.textures.Texture#getScaledHeight()
     */
    @Override
    public float getScaledHeight() {
        return mNinePatchSize.y;
    }

    /**
     * Create vertices.
     */
    private float[] createVerticesTexCoord() {
        // Create map (as if loaded from file) and remap it in order of polygon faces.
        float[] vertexMap = createVerticesTexCoordMap();
        // Gathers the five floats of each grid vertex named in VERTEX_ORDER into draw order, so
        // grid vertices appear more than once.
        float[] finalVertices = new float[VERTEX_ORDER.length * POSITION_SIZE_IN_ELEMENTS];
        for (int i = 0; i < VERTEX_ORDER.length; i++) {
            System.arraycopy(vertexMap, VERTEX_ORDER[i] * POSITION_SIZE_IN_ELEMENTS,
                    finalVertices, i * POSITION_SIZE_IN_ELEMENTS, POSITION_SIZE_IN_ELEMENTS);
        }

        // Logs only when both flags are set. The number in parentheses is the float offset, not
        // the vertex number.
        if (Util.VERBOSE && LOCAL_LOGV) {
            for (int j = 0; j < finalVertices.length / POSITION_SIZE_IN_ELEMENTS; j++) {
                float[] v = new float[] {
                        0.0f, 0.0f, 0.0f, 0.0f, 0.0f
                };
                System.arraycopy(finalVertices, j * POSITION_SIZE_IN_ELEMENTS, v, 0,
                        POSITION_SIZE_IN_ELEMENTS);
                Log.d(TAG, "vertex: (" + j * POSITION_SIZE_IN_ELEMENTS + ") " + v[0] + ", " + v[1]
                        + ", " + v[2] + ", " + v[3] + ", " + v[4]);
            }
        }
        return finalVertices;
    }

    /**
     * Create vertices map.
     */
    private float[] createVerticesTexCoordMap() {
        float[] vertices = new float[ELEMENTS_PER_SIDE * ELEMENTS_PER_SIDE
                * POSITION_SIZE_IN_ELEMENTS];
        // Padding is given in density-independent units and scaled here, while the content size is
        // used as given.
        float surfaceDensity = mRenderer.getSurfaceDensity();

        Region layoutPad = new Region(mLayoutPadding.mLeft * surfaceDensity, mLayoutPadding.mTop
                * surfaceDensity, mLayoutPadding.mRight * surfaceDensity, mLayoutPadding.mBottom
                * surfaceDensity);

        // Half of the fixed left band, padding, content, and fixed right band. For example,
        // mScaledSize.x = 40, mLeft = 0.25, mRight = 0.75, content 100 and no padding gives 10 +
        // 100 + 10 = 120, so width is 60.
        float width = (mScaledSize.x * mExpandableRegion.mLeft + layoutPad.mLeft + mContentSize.x
                + layoutPad.mRight + mScaledSize.x * (1.0f - mExpandableRegion.mRight)) / 2.0f;
        float height = (mScaledSize.y * mExpandableRegion.mTop + layoutPad.mTop + mContentSize.y
                + layoutPad.mBottom + mScaledSize.y * (1.0f - mExpandableRegion.mBottom)) / 2.0f;

        mNinePatchSize.set(width * 2.0f, height * 2.0f);

        float[] xCoord = new float[ELEMENTS_PER_SIDE];
        float[] yCoord = new float[ELEMENTS_PER_SIDE];
        // Centred on the origin. The example gives xCoord = -60, -50, 50, 60, so the outer bands
        // stay 10 wide and the middle stretches to 100.
        xCoord[0] = -width;
        xCoord[1] = xCoord[0] + mExpandableRegion.mLeft * mScaledSize.x;
        xCoord[2] = width - (1.0f - mExpandableRegion.mRight) * mScaledSize.x;
        xCoord[3] = width;
        // Rows run from top (+height) to bottom (-height), so grid row 0 is the top edge and pairs
        // with texRect.top.
        yCoord[0] = height;
        yCoord[1] = height - mExpandableRegion.mTop * mScaledSize.y;
        yCoord[2] = -height + (1.0f - mExpandableRegion.mBottom) * mScaledSize.y;
        yCoord[3] = -height;

        RectF texRect = mRenderer.getTextureAtlas().getNormalizedAtlasRect(getResource());

        // The same fractions map into the atlas rect. With left 0.1 and width 0.2, mLeft 0.25 and
        // mRight 0.75 give u values 0.1, 0.15, 0.25 and 0.3.
        float uLeft = texRect.left + texRect.width() * mExpandableRegion.mLeft;
        float uRight = texRect.left + texRect.width() * mExpandableRegion.mRight;
        float vTop = texRect.top + texRect.height() * mExpandableRegion.mTop;
        float vBottom = texRect.top + texRect.height() * mExpandableRegion.mBottom;
        float[] uCoord = new float[] {
                texRect.left, uLeft, uRight, texRect.right
        };
        float[] vCoord = new float[] {
                texRect.top, vTop, vBottom, texRect.bottom
        };

        // Fills the grid row by row, with x varying fastest, which is the numbering VERTEX_ORDER
        // relies on.
        for (int y = 0, i = 0; y < ELEMENTS_PER_SIDE; ++y) {
            for (int x = 0; x < ELEMENTS_PER_SIDE; ++x) {
                vertices[i++] = xCoord[x];
                vertices[i++] = yCoord[y];
                vertices[i++] = 0.0f;
                vertices[i++] = uCoord[x];
                vertices[i++] = vCoord[y];
            }
        }

        if (Util.VERBOSE && LOCAL_LOGV) {
            for (int j = 0; j < vertices.length / POSITION_SIZE_IN_ELEMENTS; j++) {
                Log.d(TAG, "map vertex: (" + j * POSITION_SIZE_IN_ELEMENTS + ") "
                        + vertices[j * POSITION_SIZE_IN_ELEMENTS] + ", "
                        + vertices[j * POSITION_SIZE_IN_ELEMENTS + 1] + ", "
                        + vertices[j * POSITION_SIZE_IN_ELEMENTS + 2] + ", "
                        + vertices[j * POSITION_SIZE_IN_ELEMENTS + 3] + ", "
                        + vertices[j * POSITION_SIZE_IN_ELEMENTS + 4]);
            }
        }

        return vertices;
    }
}
