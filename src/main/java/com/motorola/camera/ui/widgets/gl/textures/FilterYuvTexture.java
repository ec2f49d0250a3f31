package com.motorola.camera.ui.widgets.gl.textures;

import androidx.annotation.Nullable;

import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * {@link Texture} for drawing the camera preview, plus a LUT-based filter on top.
 */
public class FilterYuvTexture extends YuvTexture {
    /* Tag for debug logs. */
    private static final String TAG = FilterYuvTexture.class.getSimpleName();

    /* The currently applied filter. */
    @Nullable
    private PhotosFiltersManager.Filter mFilter = null;

    /**
     * Constructor
     *
     * @param renderer The renderer to be used with this texture.
     */
    public FilterYuvTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * Copy constructor.
     *
     * @param toCopy object to be copied.
     */
    public FilterYuvTexture(FilterYuvTexture toCopy) {
        super(toCopy);
        // The copy shares the same Filter instance as the source rather than duplicating it.
        mFilter = toCopy.mFilter;
    }

    /**
     * Sets the filter.
     *
     * @param filter to be applied
     */
    public synchronized void setFilter(@Nullable PhotosFiltersManager.Filter filter) {
        // Passing null switches drawing back to the unfiltered preview on the next frame.
        mFilter = filter;
    }

    @Override
    protected Shader getShader() {
        // This null check must match the one in configureShader, so the filter uniforms are only
        // ever set on the YUV_FILTER shader.
        if (mFilter == null) {
            return super.getShader();
        }

        return mRenderer.getShader(ShaderFactory.Shaders.YUV_FILTER);
    }

    @Override
    protected void configureShader(Shader shader) {
        super.configureShader(shader);

        if (mFilter == null) {
            return;
        }

        // the lookup table lives in texture unit 6
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE_LOOKUP_TABLE, 6);
        // Count and index are sent as floats. They locate this filter's strip only if
        // FiltersLookupTexture was loaded from the same filter list in the same order.
        shader.setUniformValue(ProgramUniform.UniformKey.LOOKS_COUNT, (float)PhotosFiltersManager.getFilters().size());
        shader.setUniformValue(ProgramUniform.UniformKey.LOOK_INDEX, (float)mFilter.getIndex());
        shader.setUniformValue(ProgramUniform.UniformKey.LOOK_IS_GRAYSCALE, mFilter.isGrayscale() ? 1.0f : 0.0f);
    }
}
