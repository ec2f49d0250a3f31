package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureAtlas;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * This class draws a resource packed in the renderer's texture atlas. The
 * atlas can be generated for different pixel densities and the resource is
 * scaled from the atlas DPI to the display DPI.
 * <p>
 * Technically this class resembles {@code BitmapTexture} hierarchically as it
 * extends {@code BitmapTexture} and overrides {@code BitmapTexture's}
 * {@code setBitmap} method. Unlike {@code BitmapTexture} there is no extra work
 * associated with creating and passing a bitmap in case of Resource. As soon as
 * id is provided, its sprite data is looked up in the texture atlas.
 */
public class ResourceTexture extends BitmapTexture {

    /**
     * Standard screen width in dp
     */
    public static final int STANDARD_WIDTH_DP = 360;

    @SuppressWarnings("javadoc")
    public static final int INVALID_RES = -1;

    @SuppressWarnings("unused")
    private static final String TAG = "ResourceTexture";

    private boolean mLazyLoad;
    private int mResource = INVALID_RES;
    private boolean mLargeDpi;
    private DPI mDisplayDpi;
    private DPI mResourceDpi;

    /**
     * Supported display densities with their scale relative to MDPI. We try
     * to load the "closest" match from the display density for the better
     * resource management.
     *
     */
    public enum DPI {
        @SuppressWarnings("javadoc")
        LDPI_SCALE (0.75f, 120),
        @SuppressWarnings("javadoc")
        MDPI_SCALE (1.0f, 160),
        @SuppressWarnings("javadoc")
        TVDPI_SCALE (1.33125f, 213),
        @SuppressWarnings("javadoc")
        HDPI_SCALE (1.5f, 240),
        @SuppressWarnings("javadoc")
        HDPI260_SCALE (1.625f, 260),
        @SuppressWarnings("javadoc")
        HDPI280_SCALE (1.75f, 280),
        @SuppressWarnings("javadoc")
        HDPI300_SCALE (1.875f, 300),
        @SuppressWarnings("javadoc")
        XHDPI_SCALE (2.0f, 320),
        @SuppressWarnings("javadoc")
        HDPI340_SCALE (2.125f, 340),
        @SuppressWarnings("javadoc")
        HDPI360_SCALE (2.25f, 360),
        @SuppressWarnings("javadoc")
        HDPI400_SCALE (2.5f, 400),
        @SuppressWarnings("javadoc")
        HDPI420_SCALE (2.625f, 420),
        @SuppressWarnings("javadoc")
        HDPI440_SCALE (2.75f, 440),
        @SuppressWarnings("javadoc")
        XXHDPI_SCALE (3.0f, 480),
        @SuppressWarnings("javadoc")
        HDPI560_SCALE (3.5f, 560),
        @SuppressWarnings("javadoc")
        XXXHDPI_SCALE (4.0f, 640);

        /**
         * Scale factor for given DPI considering MDPI as base scale of 1.0f
         */
        public final float mScale;

        /** pixel density */
        public final int mDensity;

        /**
         * Keyed by density, which differs for every constant, so no entry overwrites another even
         * where scales repeat. It is declared above the static block because static initializers
         * run in source order after the constants are built.
         */
        private static final TreeMap<Integer, DPI> DPI_MAP = new TreeMap<Integer, DPI>();

        private DPI(float scale, int densityDpi) {
            mScale = scale;
            mDensity = densityDpi;
        }

        static {
            for (DPI item : DPI.values()) {
                DPI_MAP.put(item.mDensity, item);
            }
        }

        /**
         * @param fromDPI the source DPI
         * @param toDPI the destination DPI
         * @return scale factor from the source DPI to destination DPI
         */
        public static float getScale(DPI fromDPI, DPI toDPI) {
            // Ratio of target scale to source scale. For example, XHDPI_SCALE to XXHDPI_SCALE
            // gives 3.0/2.0 = 1.5.
            return toDPI.mScale/fromDPI.mScale;
        }

        /**
         * Get the best suitable DPI for given dp: the largest DPI whose scale
         * still maps the dp to more than STANDARD_WIDTH_DP.
         *
         * @param dp dp for which suitability needs to be determined
         * @return the best suitable DPI, or the smallest one if none fits
         */
        public static DPI getOptimumDpi(int dp) {
            DPI[] dpiArray = values();
            for (int i = dpiArray.length-1; i >=0 ; i--) {
                // Walks from the densest DPI down and returns the first whose scale still maps dp
                // to at least STANDARD_WIDTH_DP. The 0.001 lets an exact match count. For dp 1080,
                // 1080/4.0 = 270 and 1080/3.5 ≈ 308.6 fail, and 1080/3.0 = 360 passes, so the
                // result is XXHDPI_SCALE.
                if (dp/dpiArray[i].mScale - STANDARD_WIDTH_DP + 0.001f > 0){
                    return dpiArray[i];
                }
            }
            // Reached only when even LDPI_SCALE maps dp below STANDARD_WIDTH_DP, which means dp
            // below 270 (360 × 0.75).
            return dpiArray[0];
        }

        /**
         * Returns DPI with largest mDensity that is closest and not greater
         * than given {@code density}. However, it checks the mapped pixel
         * length with STANDARD_WIDTH_DP, to double check it's validity.
         * <p>
         * If the mapped length is below STANDARD_WIDTH_DP, we choose best
         * suitable resource for the given {@code dp} and returns the DPI for
         * it.
         *
         * @param density pixel density of the screen
         * @param dp width dp of screen
         * @return Best suitable DPI
         */
        public static DPI getDpi(int density, int dp) {
            // floorEntry picks the largest listed density not above the screen's, and returns null
            // below 120. For density 450 and dp 720, HDPI440_SCALE maps 720/2.75 ≈ 262, which is
            // below 360, so getOptimumDpi(720) returns XHDPI_SCALE (720/2.0 = 360).
            Map.Entry<Integer, DPI> nearestDpi = DPI_MAP.floorEntry(density);
            if (nearestDpi != null && (dp / nearestDpi.getValue().mScale) < STANDARD_WIDTH_DP) {
                return getOptimumDpi(dp);
            }
            // A density below the smallest key falls back to LDPI_SCALE whatever dp is.
            return (nearestDpi == null) ? DPI_MAP.firstEntry().getValue() : nearestDpi.getValue();
        }

    }

    /**
     * @param resource resource id in the texture atlas for this texture. It
     *            can be INVALID_RES for the texture not associated with
     *            resource yet. For such texture use
     *            {@code ResourceTexture#setResource()} to associate resource
     *            later
     * @param renderer {@code Renderer} for this texture
     */
    public ResourceTexture(iRenderer renderer, int resource) {
        super(renderer);
        // Display DPI and the large-display flag must be set before setResource, which may load at
        // once and needs both for the scale. The resource DPI equals the display DPI until a
        // sprite is loaded.
        mDisplayDpi = mRenderer.getSurfaceDpi();
        mResourceDpi = mDisplayDpi;
        mLargeDpi = mRenderer.isLargeDisplay();
        setResource(resource);
    }

    /**
     * Creates {@code ResourceTexture} without resource association, this object
     * can be associated to resource later by using
     * {@code ResourceTexture#setResource}
     *
     * @param renderer {@code Renderer} for this texture
     */
    public ResourceTexture(iRenderer renderer) {
        this(renderer, INVALID_RES);
    }

    /**
     * @param isLargeDpi {@code true} if this texture is to be loaded for large
     *            display. This results in scaling of resource to adjust for
     *            large displays.
     */
    public void setLargeDisplay(boolean isLargeDpi) {
        // Read only when the scale is computed in loadResource, so an already loaded sprite keeps
        // its size until the next load.
        mLargeDpi = isLargeDpi;
    }

    /**
     * Ignored, because the pixels come from the atlas sprite and not from a bitmap.
     */
    @Override
    synchronized public void setBitmap(Bitmap bitmap) {
    }

    /**
     * Set the resource for this texture. If resource is valid (not
     * {@code INVALID_RES}) it is loaded right away when the texture atlas is
     * ready, otherwise on next draw. If the {@code resource} is same as
     * existing one, it is ignored. To change resource by force use
     * {@link #setResource(int, boolean)}
     *
     * @param resource resource to be loaded for this texture
     */
    synchronized public void setResource(int resource) {
        setResource(resource, false);
    }

    /**
     * Set the resource for this texture. If resource is valid (not
     * {@code INVALID_RES}) it is loaded right away when the texture atlas is
     * ready, otherwise on next draw. If the {@code resource} is same as
     * existing one and {@code redraw} is {@code false}, it is ignored.
     *
     * @param resource resource to be loaded for this texture
     * @param redraw {@code true} to force redraw the resource even if resource
     *            is same as existing resource.
     */
    synchronized public void setResource(int resource, boolean redraw) {
        if (Util.VERBOSE) {
            Log.v(TAG, "setResource -> to:"
                    + ((resource == INVALID_RES) ? "INVALID_RES" : resource) + " for: " + this);
        }
        // INVALID_RES never replaces the current id, so passing it does nothing rather than
        // clearing the resource.
        if (redraw || mResource != resource) {
            if (INVALID_RES != resource) {
                mResource = resource;
                if (mRenderer.getTextureAtlas() == null) {
                    // TextureAtlas is not ready, defer the loading
                    mLazyLoad = true;
                } else {
                    loadResource();
                }
            }
        }
    }

    /**
     * @return resource id loaded for this texture
     */
    synchronized public int getResource() {
        return mResource;
    }

    @Override
    synchronized public boolean onPreDraw() {
        if (INVALID_RES == mResource) {
            if (!mDirty) {
                return false;
            }
            loadTexture();
        }

        if (mDeleteTex){
            deleteTexture();
            return false;
        } else if (!mTextureLoaded) {
            return false;
        } else {
            // Load resource if pending or if TextureAtlas is regenerated after
            // resource is loaded last time.
            if (mLazyLoad
                    || (mRenderer.getTextureAtlas().getAtlasDpi() != mResourceDpi)) {
                loadResource();
            }
            if (mUpdateVertices) {
                updateVerticesVbo();
            }
            // A zero VBO id means no vertex buffer exists, so nothing is drawn.
            if (mVbo == 0) {
                Log.w(TAG, "Invalid vbo id -> " + this.toString());
                return false;
            }
            return true;
        }
    }

    @Override
    protected boolean shouldBindTexture() {
        return false;
    }

    @Override
    protected void generateTexture() {
        // do nothing
    }

    @Override
    protected void setViewScale() {
        // do nothing
    }

    /**
     * No texture of its own is generated, so draws use unit GL_TEXTURE2 instead.
     */
    @Override
    protected int getActiveTexture() {
        return GLES20.GL_TEXTURE2;
    }

    @Override
    synchronized public void deleteTexture() {
        if (Util.VERBOSE) {
            Log.v(TAG, "deleteTexture -> " + this);
        }
        // Only the VBO is released, since no GL texture is owned here. The flag makes a repeated
        // call do nothing.
        if (mDeleteTex) {
            mRenderer.getVboManager().deleteVbo(mVbo);
            mVbo = 0;
            mDeleteTex = false;
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", res:" + mResource + ", lazyLoad:" + mLazyLoad
                + ", dpi:" + mResourceDpi;
    }

    /**
     * Get the scale to be applied on this resource before loading to scale it
     * to the display DPI. Views and layouts in android are adjusted by this
     * factor, so resource needs to be scaled by this factor before applying
     * pre-transformation
     *
     * @return scale factor for this resource
     */
    protected float getResourceToDisplayScale() {
        // Large displays get an extra 1.25x scale
        return DPI.getScale(mResourceDpi, mDisplayDpi) * (mLargeDpi ? 1.25f : 1f);
    }

    /**
     * This method loads the resource for this texture and applies the
     * transformation after tweaking them for displays with larger pixel
     * density.
     */
    protected void loadResource(){
        if (mResource == INVALID_RES) {
            return;
        }
        try {
            iTextureAtlas.SpriteData spriteData = mRenderer.getTextureAtlas().getSpriteData(mResource);

            mSourceSize = spriteData.mSourceSize;
            // Assigned before the scale below is computed, because getResourceToDisplayScale
            // scales from this DPI.
            mResourceDpi = spriteData.mAtlasDpi;
            // set original size reported by TextureAtlas
            mScaledSize.set(spriteData.mSpriteSize.width() * getResourceToDisplayScale(),
                    spriteData.mSpriteSize.height() * getResourceToDisplayScale());

            // Example: source 100x80 and a 40x30 sprite at left 10, top 20 give center (30, 35).
            // After the offsets below, x = 30 - 50 = -20 and y = 40 - 35 = 5, with an atlas scale
            // of (20, 15).
            float x = spriteData.mSpriteSize.left +
                    (spriteData.mSpriteSize.width() / 2f);
            float y = spriteData.mSpriteSize.top +
                    (spriteData.mSpriteSize.height() / 2f);

            // Offset the center so that it is aligned with layouts centers in
            // opengl orientation.
            x += -0.5f*mSourceSize.x;
            y = (mSourceSize.y / 2f) - y;

            // x and y are now offset from center of the source compensating for
            // the sprite origin from top left corner, with the y axis flipped

            setAtlasScale(
                    0.5f * spriteData.mSpriteSize.width(),
                    0.5f * spriteData.mSpriteSize.height(), 1f);

            // So we point pre translation with respect to this center on atlas
            setAtlasTranslation(x, y, 0f);
            // Same factor as for mScaledSize. For an XHDPI_SCALE atlas on an XXHDPI_SCALE large
            // display it is 1.5 × 1.25 = 1.875.
            setPreScale(getResourceToDisplayScale(), getResourceToDisplayScale(), 1f);
            setVerticesData(spriteData.mVerticeData);

            // Cleared only on success. If the lookup throws, every field keeps its previous value.
            mLazyLoad = false;
            if (Util.VERBOSE) {
                Log.v(TAG, "loadResource -> " + this);
            }
        } catch (NoSuchElementException e) {
            // resource not found in this atlas, loading is retried on next draw
            Log.w(TAG, "Resource not found in atlas " + mResource);
        }
    }
}
