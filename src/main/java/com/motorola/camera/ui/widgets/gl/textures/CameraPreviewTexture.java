package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.DefaultViewfinder;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.MinimapViewfinder;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.SphericalViewfinder;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.SplitScreenViewfinder;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.UltraWideViewfinder;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.ViewfinderTexture;

/**
 * Shows the camera preview through an external OES texture that a SurfaceTexture fills. Frame
 * callbacks arrive on mHandler's thread and are handed to the GL thread, which latches the frame
 * in onDraw or updateTexImage. The active viewfinder does the actual drawing.
 */
public class CameraPreviewTexture extends Texture implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG =
            CameraPreviewTexture.class.getSimpleName();

    /**
     * Texture ID, -1 when no texture is loaded
     */
    private int mTextureID = -1;

    /**
     * Enable state
     */
    protected boolean mEnabled;
    /**
     * While true, initSurface is a no-op and no pending frame is latched.
     */
    protected boolean mClosing;

    /**
     * If updated data is available to load into the texture
     */
    protected volatile boolean mUpdateAvailable;

    /**
     * 0 picks the default viewfinder, or UltraWideViewfinder when the current mode is 5. 1 is
     * split screen, 2 minimap and 3 spherical. Any other value takes the 0 branch.
     */
    private int mViewfinderSetting;

    /**
     * If the camera is mono
     */
    boolean mMono;

    /**
     * If texture is master
     */
    private final boolean mIsMaster;

    /**
     * If fps should be reported for this texture
     */
    private boolean mFrameTimeEnable;

    /**
     * Surface texture
     */
    @Nullable
    protected SurfaceTexture mSurfaceTex = null;

    /**
     * Camera surface
     */
    protected Surface mSurface;

    /**
     * Size of the full view
     */
    protected PreviewSize mViewSize;

    /**
     * Size of the camera preview
     */
    protected PreviewSize mPreviewSize;

    /**
     * Handler for camera updates
     */
    protected Handler mHandler;

    /**
     * Background thread to perform the updates
     */
    protected HandlerThread mCameraUpdateThread;

    /**
     * SurfaceType
     */
    final SurfaceManager.SurfaceType mSurfaceType;

    /**
     * {@link iTextureManager}
     */
    protected iTextureManager mTextureManager;

    /**
     * Id of the camera
     */
    String mCameraId;

    /**
     * Id of the physical camera stream (null if logical)
     */
    @Nullable
    String mPhysicalCameraId;

    /**
     * Callback invoked when the first frame is available
     */
    private FirstFrameCallback mFirstFrameCallback;

    private ViewfinderTexture mViewfinderTexture;
    protected iGlComponent mComponent;
    /**
     * A replaced viewfinder is held here until the next onDraw, so its textures are deleted during
     * a draw and not on the setter's thread.
     */
    private ViewfinderTexture mViewfinderTextureToUnload;

    @Nullable
    private PhotosFiltersManager.Filter mFilter;

    /**
     * Used during {@link #onDraw(float[], float[])} to get the texture transform matrix for frame
     * generation.
     * For the master preview surface, it is also passed to the texture manager
     */
    protected float[] mSTMatrix = new float[16];

    /**
     * Frame counter for reporting FPS
     */
    private int mFrameCount = 0;
    /**
     * Start of the current FPS window; it is reset only when a report is sent.
     */
    private long mStartTime = System.nanoTime();

    /**
     * Visible frame timestamps
     */
    private long mVisibleTimestampUpdate;
    /**
     * [0] holds the timestamp of the latest drawn frame and [1] the one before. These are guarded
     * by the array's own lock, so readers do not wait on the instance lock held while drawing.
     */
    private final long[] mVisibleTimestamps = new long[2];

    /**
     * Texture constructor
     *
     * @param renderer       {@link iRenderer}
     * @param isMaster       if this instance provides global notifications
     * @param surfaceType    {@link SurfaceManager.SurfaceType}
     * @param textureManager {@link iTextureManager}
     * @param component      owning component, may be null
     */
    CameraPreviewTexture(@NonNull iRenderer renderer,
                         boolean isMaster,
                         @NonNull SurfaceManager.SurfaceType surfaceType,
                         @NonNull iTextureManager textureManager,
                         @Nullable iGlComponent component) {
        super(renderer);
        // With identity matrices, a draw before the first frame uses an untransformed texture.
        Matrix.setIdentityM(mSTMatrix, 0);
        Matrix.setIdentityM(mMMatrix, 0);
        mIsMaster = isMaster;
        mSurfaceType = surfaceType;
        mTextureManager = textureManager;
        mComponent = component;
        mViewfinderSetting = 0;
        mViewfinderTexture = new DefaultViewfinder(mRenderer, mComponent);
    }

    /**
     * Copies state but not the SurfaceTexture, Surface, thread or handler. The copy shares the
     * same GL texture ID as other, and gets its own viewfinder.
     */
    public CameraPreviewTexture(CameraPreviewTexture other, iGlComponent component) {
        super(other);
        mTextureID = other.mTextureID;
        mEnabled = other.mEnabled;
        mClosing = other.mClosing;
        mMono = other.mMono;
        mIsMaster = other.mIsMaster;
        mSurfaceType = other.mSurfaceType;
        System.arraycopy(other.mSTMatrix, 0, mSTMatrix, 0, other.mSTMatrix.length);
        mTextureManager = other.mTextureManager;
        mComponent = component;
        if (other.mViewSize != null) {
            mViewSize = new PreviewSize(other.mViewSize.width, other.mViewSize.height);
        }
        if (other.mPreviewSize != null) {
            mPreviewSize = new PreviewSize(other.mPreviewSize.width, other.mPreviewSize.height);
        }
        // Sizes are copied above so the new viewfinder can be sized here. Setting 0 never returns
        // early, so a viewfinder is always built.
        setViewfinderSetting(mViewfinderSetting);
    }

    /**
     * Initializes a new master {@link CameraPreviewTexture}
     *
     * @param renderer       {@link iRenderer}
     * @param surfaceType    {@link SurfaceManager.SurfaceType}
     * @param textureManager {@link iTextureManager}
     */
    public CameraPreviewTexture(@NonNull iRenderer renderer,
                                @NonNull SurfaceManager.SurfaceType surfaceType,
                                @NonNull iTextureManager textureManager) {
        this(renderer, true, surfaceType, textureManager, null);
    }

    /**
     * Sets enabled state
     *
     * @param enabled if should be enabled
     */
    public synchronized void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // onFrameAvailable does not request a render while disabled. A frame that arrived then is
        // rendered once enabled.
        if (mEnabled && mUpdateAvailable) {
            mRenderer.requestRenderSurface();
        }
        if (Util.DEBUG) {
            Log.d(TAG, "setEnabled " + this);
        }
    }

    /**
     * Check enabled state
     *
     * @return if enabled
     */
    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Sets closing state
     *
     * @param closing if should be closing
     */
    public synchronized void setClosing(boolean closing) {
        mClosing = closing;
    }

    /**
     * Checks closing state
     *
     * @return closing enabled state
     */
    public synchronized boolean isClosing() {
        return mClosing;
    }

    /**
     * Also applies the orientation to the current viewfinder
     *
     * @param degrees the display orientation
     */
    @Override
    public synchronized void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
        mViewfinderTexture.setDisplayOrientation(mDisplayOrientation);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mViewfinderTexture.setAlpha(mAlpha);
    }

    public synchronized void setVerticesData(float[] bufferData) {
        mViewfinderTexture.setVerticesData(bufferData);
    }

    public synchronized void setVbo(int vboId) {
        mViewfinderTexture.setVbo(vboId);
    }

    public synchronized void reportFps(boolean enable) {
        mFrameTimeEnable = enable;
    }

    @Override
    public synchronized void setSizes(PreviewSize viewSize, PreviewSize previewSize) {
        mViewSize = viewSize;
        mPreviewSize = previewSize;
        mViewfinderTexture.setSizes(mViewSize, mPreviewSize);
        // The post scale depends on the viewfinder, so it is recomputed whenever the sizes change.
        setPostScale(mViewfinderTexture.getPreviewScale());
    }

    /**
     * Latches the newest frame outside a draw; SurfaceTexture requires the GL context to be
     * current on the calling thread. The flag is cleared only after a frame was actually latched.
     */
    public synchronized void updateTexImage() {
        if (!mEnabled || mClosing) {
            return;
        }

        if (mUpdateAvailable) {
            if (mSurfaceTex != null) {
                mSurfaceTex.updateTexImage();
                getTransformMatrix();

                updateFrameCount();

                mUpdateAvailable = false;
            }
        }
    }

    /**
     * Load the texture
     */
    @Override
    public synchronized void loadTexture() {
        // Unit 1 matches the unit onDraw activates before latching or binding.
        GlToolBox.activeTexture(GLES20.GL_TEXTURE1);
        // initSurface builds the SurfaceTexture on this ID, so loadTexture must run first. Before
        // that the ID is -1.
        mTextureID = GlToolBox.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mViewfinderTexture.loadTexture();
    }

    /**
     * Deletes the texture.
     */
    @Override
    public synchronized void unloadTexture() {
        // The stream into the texture is torn down before the texture itself is deleted.
        releaseSurface();
        if (mTextureID != -1) {
            GlToolBox.deleteTexture(mTextureID);
            mTextureID = -1;
        }
        mViewfinderTexture.unloadTexture();
    }

    @Override
    public void onPreDraw(final float[] viewMatrix, final float[] projMatrix) {
        mViewfinderTexture.onPreDraw(viewMatrix, projMatrix);
    }

    /**
     * Draw the texture on the screen.
     *
     * @param viewMatrix view matrix
     * @see #onFrameAvailable(SurfaceTexture)
     * @see #onPreDraw(float[], float[])
     */
    @Override
    protected synchronized void onDraw(final float[] viewMatrix, final float[] projMatrix) {
        // Reset model matrix
        Matrix.setIdentityM(mMvpMatrix, 0);

        // Check for new frame
        GlToolBox.activeTexture(GLES20.GL_TEXTURE1);
        // Latching a new frame binds the external texture on the active unit. Otherwise it is
        // bound explicitly, except for mini preview surfaces.
        if (mEnabled && !mClosing && mUpdateAvailable && mSurfaceTex != null) {
            mSurfaceTex.updateTexImage();
            getTransformMatrix();

            updateFrameCount();

            mUpdateAvailable = false;
        } else if (mSurfaceType != SurfaceManager.SurfaceType.MINI_PREVIEW) {
            // Bind the texture only if this is not a mini preview surface
            GlToolBox.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
        }
        // Pending viewfinder unload and load happen here, inside the draw, where GL calls are
        // valid.
        checkViewfinderLoad();

        // Apply MVP matrix
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        // The image is mirrored vertically when isCurrentDisplayCli is true.
        if (SettingsHelper.isCurrentDisplayCli()) {
            Matrix.scaleM(mMvpMatrix, 0, 1.0f, -1.0f, 1.0f);
        }

        // Apply current viewfinder
        mViewfinderTexture.setSTMatrix(mSTMatrix);
        mViewfinderTexture.draw(mMvpMatrix, projMatrix);
        if (null != mSurfaceTex) {
            // This runs even when no new frame was latched, so the same timestamp can end up in
            // both slots.
            updateVisibleTimestamp(mSurfaceTex.getTimestamp());
        }
    }

    /**
     * Called on preview frame available.
     * This will flag that there is a new frame to generate the texture from
     * and will schedule a texture update call.
     *
     * @param surfaceTexture {@link SurfaceTexture} with new texture
     * @see #onDraw(float[], float[])
     */
    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // Called on mHandler's thread. The flag is set under the lock before the render request,
        // so the requested draw sees it.
        mRenderer.runOnGlThread(() -> {
            /**
             * Flag the new frame before requesting render
             */
            boolean localEnabled;
            synchronized (CameraPreviewTexture.this) {
                // Set new frame state
                mUpdateAvailable = true;
                localEnabled = mEnabled;
            }

            // The callback runs on the GL thread and is cleared afterwards, so it fires once per
            // set. A callback set from inside onFirstFrame is cleared too.
            FirstFrameCallback callback = getFirstFrameCallback();
            if (callback != null) {
                callback.onFirstFrame();
                setFirstFrameCallback(null);
            }

            // A disabled texture keeps the flag; setEnabled requests the render later.
            if (localEnabled) {
                /**
                 * Re render the output
                 */
                mRenderer.requestRenderSurface();
            }
        });
    }

    /**
     * Initializes a camera update thread, and creates a new {@link Surface}
     * from a {@link SurfaceTexture} to send in to camera service
     *
     * @param cameraId         Id of the camera
     * @param physicalCameraId Id of the physical camera stream, null if logical
     * @param mono             if the camera is mono
     */
    public synchronized void initSurface(@NonNull String cameraId,
                                         @Nullable String physicalCameraId,
                                         boolean mono) {
        if (mClosing) {
            return;
        }
        // Re-initialising releases the previous surface, texture and thread first.
        if (mCameraUpdateThread != null) {
            releaseSurface();
        }

        // The buffer size comes from the PREVIEW_SIZE setting, not from mPreviewSize.
        Size previewSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
        if (Util.DEBUG) {
            Log.d(TAG, "initSurface " + previewSize + " for " + this);
        }
        mCameraId = cameraId;
        mPhysicalCameraId = physicalCameraId;
        mMono = mono;
        mCameraUpdateThread = new HandlerThread(TAG + mSurfaceType);
        mCameraUpdateThread.start();
        mHandler = new Handler(mCameraUpdateThread.getLooper());

        // This needs mTextureID from loadTexture.
        mSurfaceTex = new SurfaceTexture(mTextureID);
        mSurfaceTex.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        // Frame callbacks are delivered on the update thread, not the GL thread.
        mSurfaceTex.setOnFrameAvailableListener(this, mHandler);
        mSurface = new Surface(mSurfaceTex);
        // A frame flagged for the previous surface is not latched from the new one.
        mUpdateAvailable = false;
        onSurfaceReady(previewSize, mSurface, ImageFormat.PRIVATE);
    }

    protected synchronized void releaseSurface() {
        if (Util.DEBUG) {
            Log.d(TAG, "enter releaseSurface");
        }
        if (mSurfaceTex != null) {
            // The listener is detached before release so no callback reaches a released texture.
            mSurfaceTex.setOnFrameAvailableListener(null, null);
            mSurfaceTex.release();
            mSurfaceTex = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mCameraUpdateThread != null) {
            // quitSafely still runs messages already queued, so a callback already queued can
            // still post to the GL thread.
            mCameraUpdateThread.quitSafely();
            mCameraUpdateThread = null;
            mHandler = null;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "leave releaseSurface");
        }
    }

    protected void checkViewfinderLoad() {
        // The previous viewfinder's resources are freed before the new one is loaded.
        if (mViewfinderTextureToUnload != null) {
            mViewfinderTextureToUnload.unloadTexture();
            mViewfinderTextureToUnload = null;
        }
        if (!mViewfinderTexture.isLoaded()) {
            mViewfinderTexture.loadTexture();
        }
    }

    public synchronized void setViewfinderSetting(int setting) {
        // A repeated nonzero setting is ignored. Setting 0 always rebuilds because its viewfinder
        // depends on the current mode.
        if ((mViewfinderSetting == setting) && (setting != 0)) {
            return;
        }
        mViewfinderTextureToUnload = mViewfinderTexture;

        mViewfinderSetting = setting;
        switch (setting) {
            default:
            case 0:
                switch (SettingsHelper.getCurrentMode()) {
                    default:
                        mViewfinderTexture = new DefaultViewfinder(mRenderer, mComponent);
                        break;
                    case SettingsManager.MODE_PHOTO_ULTRA_WIDE:
                        mViewfinderTexture = new UltraWideViewfinder(mRenderer, mComponent);
                        break;
                }
                break;
            case 1:
                mViewfinderTexture = new SplitScreenViewfinder(mRenderer, mComponent);
                break;
            case 2:
                mViewfinderTexture = new MinimapViewfinder(mRenderer, mComponent);
                break;
            case 3:
                mViewfinderTexture = new SphericalViewfinder(mRenderer, mComponent);
                break;
        }
        // If sizes are not known yet, a later setSizes applies them.
        if (mViewSize != null && mPreviewSize != null) {
            mViewfinderTexture.setSizes(mViewSize, mPreviewSize);
            setPostScale(mViewfinderTexture.getPreviewScale());
        }
        // The new viewfinder inherits alpha, orientation and filter so switching keeps the look.
        mViewfinderTexture.setAlpha(mAlpha);
        mViewfinderTexture.setDisplayOrientation(mDisplayOrientation);
        mViewfinderTexture.setFilter(mFilter);
    }

    public synchronized float getPreviewOffset() {
        return mViewfinderTexture.getPreviewOffset();
    }

    public synchronized boolean canTakeUiEvent() {
        return mViewfinderTexture.canTakeUiEvent();
    }

    public synchronized boolean shouldProcessUiEventStream(float x, float y) {
        return mViewfinderTexture.shouldProcessUiEventStream(x, y);
    }

    public synchronized boolean onScroll(float distance, float axis) {
        return mViewfinderTexture.onScroll(distance, axis);
    }

    public synchronized boolean onFling(float velocityY, float velocityX) {
        return mViewfinderTexture.onFling(velocityY, velocityX);
    }

    public synchronized boolean onDoubleTap() {
        return mViewfinderTexture.onDoubleTap();
    }

    public synchronized boolean onScale(float scale) {
        return mViewfinderTexture.onScale(scale);
    }

    public synchronized void resetPosition() {
        mViewfinderTexture.resetPosition();
    }

    public void onInitStartPreviewEnter() {
        mViewfinderTexture.onInitStartPreviewEnter();
    }

    public void onInitStartPreviewExit() {
        mViewfinderTexture.onInitStartPreviewExit();
    }

    public void onViewfinderTooltipShow() {
        mViewfinderTexture.onViewfinderTooltipShow();
    }

    public void onViewfinderTooltipHide() {
        mViewfinderTexture.onViewfinderTooltipHide();
    }

    /**
     * Get current frames' texture transform matrix values.
     * For the master preview surface, also passes them to the texture manager.
     */
    protected void getTransformMatrix() {
        if (null == mSurfaceTex) {
            return;
        }
        mSurfaceTex.getTransformMatrix(mSTMatrix);
        // Only the master PREVIEW surface publishes its matrix.
        if (mSurfaceType == SurfaceManager.SurfaceType.PREVIEW && mIsMaster) {
            mTextureManager.setCameraPreviewSTMatrix(mSTMatrix);
        }
    }

    void onSurfaceReady(final Size previewSize, final Surface surface, int format) {
        // Pass the preview surface
        mRenderer.setSurface(new SurfaceManager.SurfaceHolder(
                mCameraId, mPhysicalCameraId, mSurfaceType, surface, previewSize, format));
    }

    public synchronized void setFirstFrameCallback(FirstFrameCallback callback) {
        mFirstFrameCallback = callback;
    }

    public synchronized FirstFrameCallback getFirstFrameCallback() {
        return mFirstFrameCallback;
    }

    /**
     * Gets the visible frame timestamp at a given uptime.
     *
     * @param currentTimestamp uptime in milliseconds
     * @return the latest visible timestamp if the given time is after the last update,
     * otherwise the previous one
     */
    public long getVisibleTimestampAt(long currentTimestamp) {
        synchronized (mVisibleTimestamps) {
            // Compares against the uptime of the last update. With an update at 1000 ms, a query
            // at 1001 returns [0] and a query at 1000 returns [1].
            if (currentTimestamp > mVisibleTimestampUpdate) {
                return mVisibleTimestamps[0];
            } else {
                return mVisibleTimestamps[1];
            }
        }
    }

    /**
     * Updates the visible timestamp: the current one becomes the previous one and the new one
     * becomes the current one.
     *
     * @param timestamp the new timestamp that is visible
     */
    void updateVisibleTimestamp(long timestamp) {
        synchronized (mVisibleTimestamps) {
            mVisibleTimestamps[1] = mVisibleTimestamps[0];
            mVisibleTimestamps[0] = timestamp;
            mVisibleTimestampUpdate = SystemClock.uptimeMillis();
        }
    }

    /**
     * Update preview frame count
     */
    protected void updateFrameCount() {
        //Count Preview Updates
        if (mFrameTimeEnable && SurfaceManager.SurfaceType.PREVIEW == mSurfaceType && mIsMaster) {
            mFrameCount += 1;
            long endTime = System.nanoTime();
            // Example: 45 frames in 1.5 s gives 1500 / 45 = 33.3 ms per frame, which is reported
            // as round(1000 / 33.3) = 30 fps.
            double elapsedTime = (double) (endTime - mStartTime) / 1000000000.0;
            if (elapsedTime >= 1.0) {
                // Despite its name, this variable holds milliseconds per frame.
                double framesPerMillisecond = (double) (elapsedTime * 1000.0) / (double) mFrameCount;
                if (Util.VERBOSE) {
                    Log.v(TAG, "ms / frame: " + framesPerMillisecond
                            + " - fps: " + (double) 1000.0 / framesPerMillisecond);
                }
                Notifier.getInstance().notify(Notifier.TYPE.VIEWFINDER_FRAME_RATE, Math.round((float) 1000 / (float) framesPerMillisecond));
                mFrameCount = 0;
                mStartTime = endTime;
            }
        }
    }

    @Override
    public String toString() {
        return CameraPreviewTexture.class.getSimpleName()
                + "(TexID:" + mTextureID
                + " Enabled:" + mEnabled
                + " Type: " + mSurfaceType
                + " " + super.toString()
                + ")";
    }

    /**
     * Notifies when the first frame of a surface is received
     */
    public interface FirstFrameCallback {
        void onFirstFrame();
    }

    public Bundle get360ViewPointBundle() {
        return mViewfinderTexture.get360ViewPointBundle();
    }

    public void setFilter(@Nullable PhotosFiltersManager.Filter filter) {
        mFilter = filter;
        // Stored so viewfinder swaps keep the filter.
        mViewfinderTexture.setFilter(mFilter);
    }
}
