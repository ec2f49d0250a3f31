/*
 * Draws a soft black shadow as five stacked translucent quads. The constructor precomputes one
 * RGBA colour array per band. drawDropShadow copies the caller's MVP matrix, and for each band
 * applies one more goldWidth by goldHeight scale, uploads the matrix and that band's colours, and
 * draws a 4-vertex triangle strip. Only the MVP matrix and the COLOR attribute are set here.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;

import java.util.Arrays;

public class DropShadow {
    // Constants used to help establish the drop shadow. Note that each
    // drop shadow band is a quad of 4 vertices (one per corner)
    private static final int COLOR_POSITION_SIZE = 4;
    private static final int DROP_SHADOW_BANDS = 5;
    /**
     * 16 floats per band: four vertices, each with four RGBA components.
     */
    private static final int COLOR_DATA_LENGTH = 4 * COLOR_POSITION_SIZE;
    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * A stride of 16 bytes, so each vertex's colour follows the previous one tightly.
     */
    private static final int COLOR_DATA_STRIDE_BYTES = FLOAT_SIZE_BYTES * COLOR_POSITION_SIZE;

    // Colour data for each drop shadow band.
    private float[][] mDropShadowBuffers;

    public DropShadow() {
        loadColours();
    }

    void drawDropShadow(Shader shader, float[] mvpMatrix, float goldWidth, float goldHeight) {
        // The matrix is cloned so that the cumulative scaling below does not change the caller's
        // matrix.
        float[] localMVPMatrix = mvpMatrix.clone();

        for (int i = 0; i < DROP_SHADOW_BANDS; i++) {
            // The scale compounds across iterations, so band i is scaled by goldWidth to the power
            // i+1. With 1.1, the bands get 1.1, 1.21, 1.331 and so on, each one larger than the
            // last.
            Matrix.scaleM(localMVPMatrix, 0, goldWidth, goldHeight, 1.0f);
            shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, localMVPMatrix);

            shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR).set(COLOR_POSITION_SIZE,
                    GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mDropShadowBuffers[i]);

            shader.pushAttributes();

            GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    private void loadColours() {
        // This is packed as: RGBA,RGBA,RGBA,RGBA for triangle strip layout
        // NOTE: alpha is set later in method:
        float[] initialData = {
                0f, 0f, 0f, 1f,
                0f, 0f, 0f, 1f,
                0f, 0f, 0f, 1f,
                0f, 0f, 0f, 1f
        };

        mDropShadowBuffers = new float[DROP_SHADOW_BANDS][];
        for (int i = 0; i < DROP_SHADOW_BANDS; i++) {
            float alpha = getAlpha(i);

            // set the Asset Alpha
            float[] cropShadow = Arrays.copyOf(initialData, COLOR_DATA_LENGTH);
            // Alpha sits at indices 3, 7, 11 and 15, the last component of each vertex's RGBA
            // group.
            cropShadow[3] = alpha;
            cropShadow[COLOR_POSITION_SIZE * 2 - 1] = alpha;
            cropShadow[COLOR_POSITION_SIZE * 3 - 1] = alpha;
            cropShadow[COLOR_POSITION_SIZE * 4 - 1] = alpha;
            mDropShadowBuffers[i] = cropShadow;
        }
    }

    private float getAlpha(int index) {
        // Alpha falls linearly from 0.1 to 0.02 across the bands: index 0 gives 0.1, 2 gives 0.06
        // and 4 gives 0.02. The larger outer bands are therefore the faintest.
        float alpha = (1f - (index / (float) DROP_SHADOW_BANDS));
        alpha = alpha * 0.1f;
        return alpha;
    }

    static float calculateScale(float width) {
        // Width 50 gives 1.02, a scale that grows a span by about one unit. Width 0 gives
        // Infinity.
        return ((1 / width) + 1);
    }
}
