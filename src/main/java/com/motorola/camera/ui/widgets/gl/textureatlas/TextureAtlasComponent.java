/*
 * Loads a sprite atlas bitmap on a background thread, uploads it to an OpenGL texture on the GL
 * thread, and answers per-sprite lookups from the AtlasMap that came with that bitmap.
 * loadTextures starts an mdpi load. When that upload finishes, the texture manager is notified.
 * Once camera initialization leaves the mode-wait-loading state, a second load at the renderer's
 * surface DPI follows. mLoadState, mFinishedInit and mAtlasMap are shared between the loader
 * thread, the GL thread and state callbacks. The methods that change or read them together are
 * synchronized on the component.
 */
package com.motorola.camera.ui.widgets.gl.textureatlas;

import static android.opengl.GLES20.GL_TEXTURE2;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.os.SystemClock.elapsedRealtimeNanos;
import static com.motorola.camera.Util.DEBUG;
import static com.motorola.camera.Util.VERBOSE;
import static com.motorola.camera.ui.widgets.gl.GlToolBox.activeTexture;
import static com.motorola.camera.ui.widgets.gl.GlToolBox.generateTexture;
import static com.motorola.camera.ui.widgets.gl.GlToolBox.texImage2D;
import static com.motorola.camera.ui.widgets.gl.textures.ResourceTexture.DPI.*;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants.UseCase;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureAtlas;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture.DPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.NoSuchElementException;

/**
 * Component that loads the sprite texture atlas into OpenGL. Sprite data is
 * accessed via the {@link iTextureAtlas} interface.
 * @see iTextureAtlas
 * @see iTextureManager
 */
public class TextureAtlasComponent extends iGlComponent implements iTextureAtlas {
    private static final String TAG = "TextureAtlasComponent";

    /**
     * Flag for the loading strategy. When set 'true', mdpi resolution is
     * loaded first and higher resolution sprites are loaded once camera
     * initialization has finished.
     */
    private static final boolean LOAD_LOW_RES_FIRST = true;

    /**
     * Default interleaved cropped square texture coordinates and vertex data
     * used to adjust the dimension of a texture frame located within the atlas
     */
    private static final float[] VERTICES_DATA = new float[] {
        //centric position, z, texture position
        -1f, -1f, 0f,           0f, 1f,
         1f, -1f, 0f,           1f, 1f,
        -1f,  1f, 0f,           0f, 0f,
         1f,  1f, 0f,           1f, 0f
    };

    /**
     * Sentinel meaning no atlas texture has been generated; unloadTextures deletes textures only
     * when mId differs from it.
     */
    private static final int INVALID_TEX_ID = -1;

    /**
     * Moves UNINTIALIZED to LOADING_LOW_RES in loadTextures, to LOADED_LOW_RES after the first
     * upload, to LOADING_HIGH_RES in checkLoadHighRes and to LOADED_HIGH_RES after the second
     * upload; unloadTextures resets it.
     */
    private enum LoadState {
        UNINTIALIZED,
        LOADING_LOW_RES,
        LOADED_LOW_RES,
        LOADING_HIGH_RES,
        LOADED_HIGH_RES,
    }

    /**
     * Most recently generated texture name, while mAtlasIds keeps every name generated so
     * unloading deletes both the low- and high-resolution textures.
     */
    private int mId = INVALID_TEX_ID;
    private ArrayList<Integer> mAtlasIds;

    /**
     * Starts empty, so lookups before the first upload find no sprite; each upload replaces it
     * wholesale with the map decoded alongside the bitmap.
     */
    private AtlasMap mAtlasMap = new AtlasMap();
    /**
     * DPI requested for the next load: mdpi first, then the renderer's surface DPI.
     */
    private DPI mDisplayDpi;
    /**
     * DPI the uploaded atlas actually has after getAtlasMap's mapping, e.g. HDPI300 becomes XHDPI;
     * null until the first upload.
     */
    private DPI mAtlasDpi;
    private LoadState mLoadState;
    /**
     * Set only when camera initialization has left the mode-wait-loading state, gating the
     * high-resolution load.
     */
    private boolean mFinishedInit;

    /**
     * In-flight loader; cleared after upload or abort and checked so a second decode is not
     * started while one runs.
     */
    private LoadAtlasImageRunnable mAtlasRunnable;


    /**
     * Construct with mandatory references
     *
     * @param textureManager
     * @param renderer
     */
    public TextureAtlasComponent(
        iTextureManager textureManager,
        iRenderer renderer) {
        super(textureManager, renderer);
        mAtlasIds = new ArrayList<Integer>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean loadTextures() {
        // Always begins at mdpi whatever the screen, and returns true while decoding is still
        // running in the background.
        mDisplayDpi = MDPI_SCALE;
        mLoadState = LoadState.LOADING_LOW_RES;
        mFinishedInit = false;
        loadAtlasImageIntoMemory();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void unloadTextures() {
        // Clearing the map makes later getSpriteData calls throw and getNormalizedAtlasRect return
        // an empty rect.
        mAtlasMap.clear();
        mFinishedInit = false;
        mLoadState = LoadState.UNINTIALIZED;
        if (INVALID_TEX_ID != mId) {
            // Deletes every generated texture, including the low-resolution one kept after the
            // high-resolution upload.
            for(int i = 0, size = mAtlasIds.size(); i < size; i++) {
                GlToolBox.deleteTexture(mAtlasIds.get(i));
            }
            mAtlasIds.clear();
            mId = INVALID_TEX_ID;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreDraw(float[] textureMatrix, float[] projectionMatrix, float[] modelViewMatrix) {
        // The component draws nothing itself; it only supplies the atlas texture and sprite data.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(float[] textureMatrix, float[] projectionMatrix, float[] modelViewMatrix) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSurfaceChanged(PreviewSize previousSize, PreviewSize newSize) {
    }

    /**
     * @return interleaved cropped square texture coordinates and vertex
     * data used to adjust the dimension of a texture frame located within the
     * atlas
     */
    private float[] getVerticeData(int spriteId) {
        // Returns null for unknown ids; getSpriteData checks the map first, so it never gets null
        // here.
        if (false == mAtlasMap.containsKey(spriteId)) {
            return null;
        }

        // Each of the four vertices holds five floats (x, y, z, u, v), so u sits at indices 3, 8,
        // 13, 18 and v at 4, 9, 14, 19. Vertex (-1,-1) gets (left,bottom), (1,-1) gets
        // (right,bottom), (-1,1) gets (left,top) and (1,1) gets (right,top).
        RectF normalizedAtlasRect = getNormalizedAtlasRect(spriteId);
        float[] vertices = new float[VERTICES_DATA.length];
        // Works on a copy so the shared template keeps its default coordinates for the next
        // sprite.
        System.arraycopy(VERTICES_DATA, 0, vertices, 0, VERTICES_DATA.length);

        //assign texture coordinates
        vertices[ 3] = vertices[13] = normalizedAtlasRect.left;
        vertices[ 4] = vertices[ 9] = normalizedAtlasRect.bottom;
        vertices[ 8] = vertices[18] = normalizedAtlasRect.right;
        vertices[14] = vertices[19] = normalizedAtlasRect.top;
        if (VERBOSE) {
            Log.v(TAG, "getVerticeData -> res:" + spriteId + " vertices:" + Arrays.toString(vertices));
        }
        return vertices;
    }

    //////////////////////////////////////////////////////////////////////////
    //                                                          iTextureAtlas
    @NonNull
    @Override
    public RectF getNormalizedAtlasRect(int resId) {
        // An unknown id yields an empty RectF rather than null, keeping the NonNull contract.
        return (mAtlasMap.containsKey(resId)
            ? mAtlasMap.get(resId).mFrameRel
            : new RectF());
    }

    /**
     * Synchronized with loadAtlasImageIntoGpu so the map and mAtlasDpi read here come from the
     * same upload. Point and Rect are copied so callers cannot alter the stored atlas data.
     */
    @Override
    public synchronized SpriteData getSpriteData(int resId)
        throws NoSuchElementException {

        if (false == mAtlasMap.containsKey(resId)) {
            throw new NoSuchElementException("Sprite not found");
        }

        SpriteData result = new SpriteData();
        AtlasData atlasData = mAtlasMap.get(resId);
        result.mSourceSize = new Point(atlasData.mSourceSize);
        result.mSpriteSize = new Rect(atlasData.mSpriteSourceSize);
        result.mAtlasDpi = mAtlasDpi;
        result.mVerticeData = getVerticeData(resId);
        return result;
    }

    @Override
    public Point getAtlasSize() {
        // Before the first upload this comes from the initial empty AtlasMap.
        return mAtlasMap.getAtlasSize();
    }

    @Override
    public DPI getAtlasDpi() {
        return mAtlasDpi;
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // The only state watched is the one whose exit stateChanged checks.
        return Collections.singletonList(CameraModeSwitch.MODE_WAIT_LOADING_KEY);

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Either order works: if the low-res upload is not done yet, checkLoadHighRes waits, and
        // the upload calls checkLoadHighRes itself once mFinishedInit is set.
        if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY) &&
            CameraModeSwitch.isUseCase(event.getContext(), UseCase.CAMERA_INIT)) {
            mFinishedInit = true;
            checkLoadHighRes();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //                                                           Internal APIs

    /**
     * Loads the selected sprite atlas DPI scaled bitmap resource into memory
     * for future use by OpenGL. Call this again when the current DPI doesn't
     * match the ideal DPI of {@link iRenderer}.
     */
    private void loadAtlasImageIntoMemory() {
        if (DEBUG) Log.d(TAG, "loadAtlasImageIntoMemory");

        // isDone turns true once the bitmap is decoded, before the GPU upload, so this only blocks
        // a second decode, e.g. on a resume, pause, resume sequence.
        if ((null != mAtlasRunnable) && (false == mAtlasRunnable.isDone())) {
            if (DEBUG) Log.d(TAG, "Atlas loading has already been started. Probably from resume/pause/resume condition");
            return;
        }

        // The runnable captures mDisplayDpi now, so later changes to it do not affect this load.
        mAtlasRunnable = new LoadAtlasImageRunnable(R.drawable.drawable_atlas_texture, mDisplayDpi);
        new Thread(mAtlasRunnable).start();
    }

    /**
     * Loads the atlas image into the GPU.
     * Note: this method must execute on the GL thread since we're touching
     * glTexImage2D
     * @param holder {@link AtlasHolder}
     */
    private synchronized void loadAtlasImageIntoGpu(@NonNull AtlasHolder holder) {
        // If the texture was torn down while decoding, the result is dropped and state is left
        // untouched.
        if (false == isTexInitialized()) {
            if (DEBUG) Log.d(TAG, "loadAtlasImageIntoGpu -> uninitialized texture");
            mAtlasRunnable = null;
            return;
        }
        mAtlasDpi = holder.mAtlasDpi;
        mAtlasMap = holder.mAtlasMap;
        if (DEBUG) Log.d(TAG, "loadAtlasImageIntoGpu -> load GPU");

        long startTime = elapsedRealtimeNanos();
        // The atlas is generated and uploaded while texture unit 2 is active.
        activeTexture(GL_TEXTURE2);
        mId = generateTexture(GL_TEXTURE_2D);
        // Each upload is added, not replaced, so unloadTextures can delete all of them.
        mAtlasIds.add(mId);
        texImage2D(GL_TEXTURE_2D, 0, holder.mAtlas, 0);
        mAtlasRunnable = null;
        if (DEBUG) Log.d(TAG, "loadAtlasImageIntoGpu -> loaded (dur:"+(elapsedRealtimeNanos() - startTime)/1000f/1000f+"ms)");

        /* To handle the DPI change with the texture atlas image */
        if (LoadState.LOADING_LOW_RES == mLoadState) {
            // After the mdpi upload the texture manager is told on the handler thread, then the
            // high-resolution load is started if init has already finished.
            mLoadState = LoadState.LOADED_LOW_RES;
            mHandler.post(mTextureManager::atlasLoaded);
            checkLoadHighRes();
        } else {
            // Any upload not made in LOADING_LOW_RES is treated as the high-resolution one.
            mLoadState = LoadState.LOADED_HIGH_RES;
        }
    }

    private synchronized void checkLoadHighRes() {
        // Runs the high-resolution load at most once per loadTextures cycle, because it leaves
        // LOADED_LOW_RES straight away.
        if (LoadState.LOADED_LOW_RES == mLoadState) {
            if (mFinishedInit) {
                mDisplayDpi = mRenderer.getSurfaceDpi();
                mLoadState = LoadState.LOADING_HIGH_RES;
                loadAtlasImageIntoMemory();
            }
        }
    }

    /**
     * {@link Runnable} for loading the atlas bitmap into memory
     *
     */
    class LoadAtlasImageRunnable implements Runnable {
        private final int mResource;
        private DPI mDpiToLoad;
        private AtlasHolder mAtlasHolder;
        private LoadAtlasImageRunnable(int resource, DPI dpiToLoad) {
            this.mResource = resource;
            mDpiToLoad = dpiToLoad;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            if (DEBUG) Log.d(TAG, "Loading atlas bitmap for DPI:" + mDisplayDpi);

            long startTime = elapsedRealtimeNanos();

            // If no bitmap can be obtained for the requested DPI, decoding retries once at XHDPI.
            AtlasHolder holder = getAtlasMap(mDpiToLoad);
            if (null == holder.mAtlas) {
                mDpiToLoad = XHDPI_SCALE;
                holder = getAtlasMap(mDpiToLoad);
            }
            if (DEBUG) Log.d(TAG, "Atlas image loaded (dur:"+(elapsedRealtimeNanos() - startTime)/1000f/1000f+"ms)");

            // Setting the holder marks the runnable done for loadAtlasImageIntoMemory's guard.
            mAtlasHolder = holder;
            if (false == isTexInitialized()) {
                if (DEBUG) Log.d(TAG, "LoadAtlasImageRunnable isTexInitialized=false mLoadState=" + mLoadState);
                mAtlasRunnable = null;
                return;
            }
            final AtlasHolder holderRef = holder;
            // glTexImage2D must run on the GL thread, so the upload is posted there with the
            // decoded holder.
            mRenderer.runOnGlThread(() -> loadAtlasImageIntoGpu(holderRef));
        }

        @NonNull
        private AtlasHolder getAtlasMap(DPI atlasDpi) {
            // Chooses the map class and, where needed, a normalized DPI so the bitmap decoded for
            // atlasDpi matches the map. For example, HDPI420 uses the xxhdpi map and XXHDPI
            // density. DPIs not listed get the xhdpi map but keep their own atlasDpi.
            AtlasMap atlasMap;
            if (LDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasmdpi();
                atlasDpi = MDPI_SCALE;
            } else if (MDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasmdpi();
            } else if (TVDPI_SCALE == atlasDpi){
                atlasMap = new Atlashdpi();
                atlasDpi = HDPI_SCALE;
            } else if ((HDPI_SCALE == atlasDpi) ||
                (HDPI260_SCALE == atlasDpi) ||
                (HDPI280_SCALE == atlasDpi)) {
                atlasMap = new Atlashdpi();
                atlasDpi = HDPI_SCALE;
            } else if (XHDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasxhdpi();
            } else if (HDPI300_SCALE == atlasDpi) {
                atlasMap = new Atlasxhdpi();
                atlasDpi = XHDPI_SCALE;
            } else if ((HDPI400_SCALE == atlasDpi) ||
                (HDPI340_SCALE == atlasDpi) ||
                (HDPI360_SCALE == atlasDpi) ||
                (HDPI440_SCALE == atlasDpi) ||
                (HDPI420_SCALE == atlasDpi)) {
                atlasMap = new Atlasxxhdpi();
                atlasDpi = XXHDPI_SCALE;
            } else if (XXHDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasxxhdpi();
            } else if (HDPI560_SCALE == atlasDpi) {
                atlasMap = new Atlasxxxhdpi();
                atlasDpi = XXXHDPI_SCALE;
            } else if (XXXHDPI_SCALE == atlasDpi) {
                atlasMap = new Atlasxxxhdpi();
            } else {
                atlasMap = new Atlasxhdpi();
            }
            AtlasHolder r = new AtlasHolder();
            r.mAtlasMap = atlasMap;
            r.mAtlasDpi = atlasDpi;
            r.mAtlas = getAtlasBitmapFor(atlasDpi);
            return r;
        }

        private Bitmap getAtlasBitmapFor(DPI atlasDpi) {
            Resources res = CameraApp.getInstance().getResources();
            Bitmap r = null;
            // Asks for the resource at that DPI's density; a result that is not a BitmapDrawable
            // leaves the bitmap null, which makes run fall back to XHDPI.
            Drawable d = res.getDrawableForDensity(mResource, atlasDpi.mDensity, null);
            if (d instanceof BitmapDrawable) {
                r = ((BitmapDrawable) d).getBitmap();
            } else {
                Log.w(TAG, "Unable to load atlas bitmap for " + atlasDpi);
            }
            return r;
        }

        public boolean isDone() {
            // Done means a decoded holder exists, not that it reached the GPU.
            return (null != mAtlasHolder);
        }
    }

    /**
     * Convenience storage class
     */
    private static class AtlasHolder {
        /**
         * Keeps the map, bitmap and DPI together so they pass from the loader thread to the GL
         * thread as one unit.
         */
        AtlasMap mAtlasMap;
        Bitmap mAtlas;
        DPI mAtlasDpi;
    }
}
