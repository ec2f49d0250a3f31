/*
 * Draws the camera preview as a textured quad whose scale is fitted to the view's aspect ratio.
 * setSizes works out mPreviewScale and may replace the quad's vertex data. setVerticesData keeps a
 * copy and flags the VBO for rebuilding, and loadTexture or the next onDraw rebuilds it through
 * updateVbo. onDraw picks the plain or the filter shader depending on whether a filter is set,
 * binds the VBO's position and texture data and draws a four-vertex triangle strip, while setVbo
 * lets a caller supply a ready VBO instead.
 */
package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import android.hardware.camera2.CameraCharacteristics;
import android.opengl.GLES20;
import android.util.Log;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.VboManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class DefaultViewfinder extends ViewfinderTexture {
    private static final String TAG = DefaultViewfinder.class.getSimpleName();
    /**
     * Index of the texture V coordinate of the second vertex: each vertex holds 5 floats (x, y, z,
     * u, v), as the stride in onDraw shows, so vertex 1 spans indices 5 to 9.
     */
    private static final int BOTTOM_RIGHT_V_IDX = 9;
    /**
     * Zero until a VBO is made; updateVbo deletes the current one before making the next.
     */
    private int mVbo = 0;
    /**
     * Set when new vertex data arrives, so the next onDraw rebuilds the VBO before drawing.
     */
    private boolean mUpdateVbo;
    /**
     * Custom quad data; while it is null, updateVbo uses the shared FBO_VERTICES_NORMALS buffer
     * instead.
     */
    private float[] mVerticesData;
    /**
     * Index of the V coordinate of the first vertex, which spans floats 0 to 4.
     */
    private static final int BOTTOM_LEFT_V_IDX = 4;

    public DefaultViewfinder(iRenderer renderer, iGlComponent component) {
        super(renderer, component);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        updateVbo();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mRenderer.getVboManager().deleteVbo(mVbo);
        mVbo = 0;
    }

    @Override
    public float getPreviewOffset() {
        return mRenderer.getYOffsetIfNotWideScreen();
    }

    @Override
    public void setVerticesData(float[] verticesData) {
        // Copies the array so later edits by the caller do not reach the stored vertex data.
        mVerticesData = new float[verticesData.length];
        System.arraycopy(verticesData, 0, mVerticesData, 0, mVerticesData.length);
        mUpdateVbo = true;
    }

    @Override
    public void setVbo(int vbo) {
        // Adopts a VBO built elsewhere and drops any pending rebuild, so onDraw does not replace
        // it.
        mVbo = vbo;
        mUpdateVbo = false;
        mIsLoaded = true;
    }

    @Override
    public void setSizes(PreviewSize frameSize, PreviewSize viewSize) {
        float previewAspectRatio = frameSize.getTrueAspectRatio();
        float viewAspectRatio = viewSize.getTrueAspectRatio();

        float xScale = 1, yScale = 1;

        boolean invertTargetRatio = !SettingsHelper.isSensorOrientationSameAsScreen() ;
        // Video-switch path: the view size is turned to the sensor orientation and only the height
        // can shrink. Example: a 1920x1080 frame gives sourceRatio 0.5625; a 1080x2340 view with
        // the sensor at 90 becomes 2340x1080 with targetRatio 0.4615, which is below 0.5025, so
        // yScale is about 0.82.
        if (!invertTargetRatio && SettingsHelper.isBackVideoSwitchAllowed()) {
            if (Util.DEBUG) {
                Log.d(TAG, "deal with video action preview");
            }
            int sensorOrientation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
            PreviewSize viewSizeNew = new PreviewSize(
                    (sensorOrientation == 90 || sensorOrientation == 270) ? viewSize.height : viewSize.width,
                    (sensorOrientation == 90 || sensorOrientation == 270) ? viewSize.width : viewSize.height
                    );

            float sourceRatio = (float)frameSize.height/(float)frameSize.width;
            float targetRatio = (float)viewSizeNew.height/(float)viewSizeNew.width;
            float difference = 0.06F;
            if(targetRatio < sourceRatio - difference) {
                yScale = targetRatio / sourceRatio;
            }
        } else {
            if (invertTargetRatio) {
                // Flips the preview ratio so that both ratios are compared in the screen's
                // orientation.
                previewAspectRatio = 1 / previewAspectRatio;
            }
            if (previewAspectRatio < viewAspectRatio && !SettingsHelper.isAnamorphicVideoSize()) {
                // Example: a preview ratio of 1.33 against a view ratio of 1.78 gives xSpace 0.25,
                // which is written into the V coordinate of the first two vertices.
                float xSpace = 1 - previewAspectRatio / viewAspectRatio;
                float[] data = VboManager.VboType.FBO_VERTICES_NORMALS.getData();
                data[BOTTOM_LEFT_V_IDX] = xSpace;
                data[BOTTOM_RIGHT_V_IDX] = xSpace;
                setVerticesData(data);
            }

            // Tolerated difference between view and preview ratios
            float difference = 0.06F;
            // Ratios within 0.06 of each other keep a scale of 1; in the example above, 1.33 is
            // below 1.72, so xScale becomes about 0.75.
            if (previewAspectRatio < viewAspectRatio - difference) {
                xScale = previewAspectRatio / viewAspectRatio;
            }

            if (viewAspectRatio < previewAspectRatio - difference) {
                yScale = viewAspectRatio / previewAspectRatio;
            }
        }

        // The 360 mode overrides both earlier results: yScale becomes the view's height-to-width
        // ratio divided by the frame's.
        if (SettingsHelper.isMod360()) {
            xScale = 1;
            yScale = ((float) frameSize.width / (float) viewSize.width)
                     * ((float) viewSize.height / (float) frameSize.height);
        }

        mPreviewScale = new Vector3F(frameSize.width / 2f * xScale,
                frameSize.height / 2f * yScale, 1);
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        if (mUpdateVbo) {
            updateVbo();
        }

        // Reads mFilter once, so the shader choice and the filter uniforms below use the same
        // value even if the field changes during the draw.
        PhotosFiltersManager.Filter currentFilter = mFilter;
        Shader shader = mRenderer.getShader(currentFilter == null ? ShaderFactory.Shaders.CAMERA_PREVIEW
                : ShaderFactory.Shaders.CAMERA_PREVIEW_FILTER);

        shader.use();
        // Interleaved layout: 3 position floats, then 2 texture floats, making 20 bytes per vertex
        // with the texture data at byte 12.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3, GLES20.GL_FLOAT, false, 5 * 4,
                0, mVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(2, GLES20.GL_FLOAT, false,
                5 * 4, 3 * 4, mVbo);
        shader.pushAttributes();

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        // The sampler uniforms name texture units: the preview is on unit 1 and, when a filter is
        // set, the lookup table is on unit 6.
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        if (currentFilter != null) {
            shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE_LOOKUP_TABLE, 6);
            // The filter count and this filter's index are passed to the shader as floats.
            shader.setUniformValue(ProgramUniform.UniformKey.LOOKS_COUNT,
                    (float) PhotosFiltersManager.getFilters().size());
            shader.setUniformValue(ProgramUniform.UniformKey.LOOK_INDEX, (float) currentFilter.getIndex());
            shader.setUniformValue(ProgramUniform.UniformKey.LOOK_IS_GRAYSCALE,
                    currentFilter.isGrayscale() ? 1F : 0F);
        }

        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Unbinds the array buffer so that later GL calls do not use this VBO.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void updateVbo() {
        // Deletes the old buffer first, so a rebuild does not leave the previous one allocated.
        mRenderer.getVboManager().deleteVbo(mVbo);
        if (mVerticesData != null) {
            mVbo = mRenderer.getVboManager().getCustomVbo(mVerticesData);
        } else {
            mVbo = mRenderer.getVboManager().getVboId(VboManager.VboType.FBO_VERTICES_NORMALS);
        }
        mUpdateVbo = false;
    }
}
