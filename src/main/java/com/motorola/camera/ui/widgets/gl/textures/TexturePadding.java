/*
 * Builds vertex data for a quad with a padded border, laid out as a 4×4 grid of points, each
 * holding x, y, z, u and v. createVerticesTexCoordMap places the grid from the image size, the
 * density-scaled padding and the resource's normalized rectangle in the renderer's texture atlas.
 * createVerticesTexCoord then copies grid vertices into the 28-entry sequence that VERTEX_ORDER
 * lists.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.motorola.camera.ui.widgets.gl.iRenderer;

public class TexturePadding {

    private static final String TAG = "TexturePadding";
    private static final boolean LOCAL_LOGV = false;

    private static final int ELEMENTS_PER_SIDE = 4;

    /**
     * Five floats per grid vertex, written in the order x, y, z, u, v by the loop in
     * createVerticesTexCoordMap.
     */
    private static final int POSITION_SIZE_IN_ELEMENTS = 5;
    private static final int VERTEX_SIZE_IN_ELEMENTS = 3;
    private static final int NORMAL_SIZE_IN_ELEMENTS = 2;
    /**
     * Grid indices are row * 4 + column. Each band of eight alternates between one row and the
     * next, and the doubled pairs 7,4 and 11,8 join consecutive bands.
     */
    private static final int VERTEX_ORDER[] = {
        0,  4,  1,  5,  2,  6, 3,  7,
        7,  4,  4,  8,  5,  9, 6, 10,
        7, 11, 11,  8,  8, 12, 9, 13,
       10, 14, 11, 15
    };

    /*
     * 12    13    14    15
     *
     *
     *
     *  8     9    10    11
     *
     *
     *
     *  4     5     6     7
     *
     *
     *
     *  0     1     2     3
     */

    protected static float[] createVerticesTexCoord(int resource, PointF imageSize,
                                                    Region padding, float texturePadding,
                                                    iRenderer renderer) {
        // 28 indices times 5 floats gives 140. The literal 5 must stay equal to
        // POSITION_SIZE_IN_ELEMENTS or the copies misalign.
        float tempArray[] = new float [TexturePadding.VERTEX_ORDER.length * 5];
        float[] allVertices = TexturePadding.createVerticesTexCoordMap(resource,
                                                                       imageSize, padding,
                                                                       texturePadding,
                                                                       renderer);
        for(int i =0; i < TexturePadding.VERTEX_ORDER.length; i++) {
            System.arraycopy(allVertices, TexturePadding.VERTEX_ORDER[i] * 5,
                             tempArray, i * 5, 5);
        }

        return tempArray;
    }

    protected static float[] createVerticesTexCoordMap(int resource, PointF imageSize,
                                                       Region padding, float texturePadding,
                                                       iRenderer renderer) {

        final float[] vertices = new float[ELEMENTS_PER_SIDE * ELEMENTS_PER_SIDE *
                                           POSITION_SIZE_IN_ELEMENTS];

        Region scaledRegion = padding.adjustForDensity(renderer.getSurfaceDensity());

        // The grid is centered on the origin: width 100 with left and right padding 10 gives
        // half_width 60 and columns -60, -50, 50, 60.
        final float half_width = ((scaledRegion.mLeft + scaledRegion.mRight + imageSize.x) / 2.0f);
        final float half_height = ((scaledRegion.mTop + scaledRegion.mBottom + imageSize.y) / 2.0f);

        final float[] x = new float[ELEMENTS_PER_SIDE];
        x[0] = -half_width;
        x[1] = x[0] + scaledRegion.mLeft;
        x[2] = half_width - scaledRegion.mRight;
        x[3] = half_width;

        final float[] y = new float[ELEMENTS_PER_SIDE];
        y[0] = half_height;
        y[1] = half_height - scaledRegion.mTop;
        y[2] = -half_height + scaledRegion.mBottom;
        y[3] = -half_height;

        /* Inset the atlas rect by the texture padding for the texture mapping */
        final RectF normalizedRect = new RectF(renderer.getTextureAtlas().getNormalizedAtlasRect(resource));
        final Point atlasWidth = renderer.getTextureAtlas().getAtlasSize();
        // Converts pixel padding to normalized atlas units, e.g. 2 px on a 1024-wide atlas insets
        // each side by about 0.002. This is skipped when the atlas size is unknown.
        if(texturePadding != 0 && atlasWidth != null) {
            normalizedRect.inset(texturePadding / atlasWidth.x, texturePadding / atlasWidth.y);
        }
        
        // Columns 0 and 1 share left and columns 2 and 3 share right, with rows likewise for v, so
        // the padding strips repeat the image's edge texels.
        final float[] u = {
            normalizedRect.left,  normalizedRect.left,
            normalizedRect.right, normalizedRect.right
        };
        final float[] v = {
            normalizedRect.top,  normalizedRect.top,
            normalizedRect.bottom, normalizedRect.bottom
        };

        int index = 0;
        for (int j = 0; j < ELEMENTS_PER_SIDE; j++) {
            for (int i = 0; i < ELEMENTS_PER_SIDE; i++) {
                vertices[index++] = x[i];
                vertices[index++] = y[j];
                vertices[index++] = 0.0f;
                vertices[index++] = u[i];
                vertices[index++] = v[j];
            }
        }

        return vertices;
    }
}
