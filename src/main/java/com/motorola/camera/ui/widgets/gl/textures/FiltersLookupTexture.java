package com.motorola.camera.ui.widgets.gl.textures;

import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;

/**
 * Class that hold the filter LUT packed.
 */
public class FiltersLookupTexture extends Texture {
    /* Tag for debug logs. */
    private static final String TAG = FiltersLookupTexture.class.getSimpleName();

    /* The unique id for this texture. */
    private int mTextureId = -1;

    /**
     * Constructor
     *
     * @param renderer The renderer to be used with this texture.
     */
    public FiltersLookupTexture(@NonNull iRenderer renderer) {
        super(renderer);
    }

    @Override
    public void loadTexture() {
        // create the texture
        GlToolBox.activeTexture(GLES20.GL_TEXTURE6);
        // Unit 6 must match the TEXTURE_LOOKUP_TABLE uniform set in FilterYuvTexture. Only the
        // texture name is created here; loadFiltersIntoGpu allocates the storage.
        mTextureId = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
    }

    @Override
    public void unloadTexture() {
        // -1 marks "no texture", and resetting it makes a second unload a no-op.
        if (mTextureId != -1) {
            GlToolBox.deleteTexture(mTextureId);
            mTextureId = -1;
        }
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] projMatrix) {
        // intentionally empty
    }

    /**
     * Loads a list of filters into the GPU.
     *
     * @param filters the list of available filters.
     */
    public void loadFiltersIntoGpu(@NonNull List<PhotosFiltersManager.Filter> filters) {
        final long now = SystemClock.uptimeMillis();

        // An empty list leaves the texture exactly as it was.
        if (filters.isEmpty()) {
            if (Util.DEBUG) {
                Log.d(TAG, "loadFiltersIntoGpu called with no filters");
            }

            return;
        }

        // Filters are packed side by side: the width is the sum and the height is the tallest.
        // Three 512x512 bitmaps give 1536x512. Rows below a shorter bitmap stay uninitialized.
        int lutWidth = 0;
        int lutHeight = 0;

        for (PhotosFiltersManager.Filter filter : filters) {
            lutWidth = lutWidth + filter.getBitmap().getWidth();
            lutHeight = Math.max(lutHeight, filter.getBitmap().getHeight());
        }

        if (Util.DEBUG) {
            Log.d(TAG, "loadFiltersIntoGpu " + lutWidth + "x" + lutHeight);
        }

        // select and bind the texture
        GlToolBox.activeTexture(GLES20.GL_TEXTURE6);
        // Requires loadTexture to have run first, so mTextureId names a real texture.
        GlToolBox.bindTexture(GLES20.GL_TEXTURE_2D, mTextureId);

        // create the texture in the GPU
        GlToolBox.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, lutWidth, lutHeight,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // Filter i starts at the sum of the widths before it, in list order. The shader indexes
        // filters by that position.
        int xPos = 0;

        for (PhotosFiltersManager.Filter filter : filters) {
            GlToolBox.texSubImage2D(GLES20.GL_TEXTURE_2D, 0,
                    xPos,
                    0,
                    filter.getBitmap());

            xPos = xPos + filter.getBitmap().getWidth();
        }

        if (Util.DEBUG) {
            long dur = SystemClock.uptimeMillis() - now;
            Log.d(TAG, "loadFiltersIntoGpu (dur:" + dur + "ms)");
        }
    }
}
