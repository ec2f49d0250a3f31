/*
 * Lets the camera preview either use the parent texture's path or pass frames through a YUV
 * ImageReader and draw them with a FilterYuvTexture. With processing on, initSurface starts a
 * handler thread and a YUV_420_888 reader; the reader's listener hands each frame to the
 * subclass's processPreview, uploads it to the YUV texture, stores its timestamp and requests a
 * render, and onDraw then draws that texture. mProcessingEnable is read each time initSurface,
 * setSizes, updateTexImage and onDraw run, so changing it later leaves the surface and sizes set
 * up for the other path. The object monitor guards state shared between the listener thread and
 * the drawing thread.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.mcf.McfAuxFrameData;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.CinemagraphComponent;
import com.motorola.camera.ui.widgets.gl.DrawOrder;
import com.motorola.camera.ui.widgets.gl.HistogramComponent;
import com.motorola.camera.ui.widgets.gl.MotionPhotosComponent;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.InstaPrintViewfinder;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.UltraWideViewfinder;
import com.motorola.camera.utility.AndroidImageUtils;

/**
 * Camera preview texture with optional post processing step.
 */
public abstract class CameraPreviewProcessingTexture extends CameraPreviewTexture {
    /**
     * Also names the handler thread created in initSurface.
     */
    private static final String TAG = "CameraPreviewProcessingTexture";

    /** The number of image buffers that can be used internally */
    private static final int NUM_BUFFERS = 2;

    /** Add intermediate render pass */
    private static final boolean USE_FBO = false;

    /**
     * Filled with the identity matrix by the renderer-based constructor only.
     */
    private final float[] mIdentityMtx = new float[16];

    //-- GL
    private OffScreenTexture mFbo;
    /**
     * Built by setupFbo as an orthographic projection over half the preview size, with width and
     * height swapped.
     */
    private float[] mOffScreenProjection;
    //-- GL
    private ImageReader mImageReader;
    /**
     * Read in initSurface; when true, each acquired image is corrected with
     * correctHasselbladBufferWrap before the subclass sees it.
     */
    private boolean mIsHasselblad;
    /**
     * Draw target in processing mode, fed by the reader listener and by setFrameData.
     */
    private FilterYuvTexture mYuvTex;
    //-- GL - end

    private long mTimestamp;
    /**
     * Cleared at the end of setupFbo.
     */
    private boolean mSetupFbo;
    /** True to do post processing on preview frames, false to forward through */
    private boolean mProcessingEnable;
    /**
     * When true, frames are processed and rendered even while the texture is closing, disabled or
     * not visible.
     */
    private boolean mRefreshForCameraPreview = false;



    /**
     * Creates a new CameraPreviewProcessingTexture instance.
     * @param renderer GL renderer
     * @param surfaceType surface type
     */
    protected CameraPreviewProcessingTexture(@NonNull iRenderer renderer, boolean is3D, @NonNull
            SurfaceManager.SurfaceType surfaceType, @NonNull iTextureManager textureManager, @Nullable
            iGlComponent parent) {
        super(renderer, is3D, surfaceType, textureManager, parent);

        // Loaded, unloaded and given alpha and filter alongside the parent texture, so either path
        // can draw.
        mYuvTex = new FilterYuvTexture(mRenderer);
        Matrix.setIdentityM(mIdentityMtx, 0);
    }

    /**
     * Creates a new instance of CameraPreviewProcessingTexture.
     * @param other instance to mirror
     * @param parent parent gl component
     */
    public CameraPreviewProcessingTexture(CameraPreviewProcessingTexture other, iGlComponent
            parent) {

        // The reader, handler and Hasselblad flag are not copied, so the mirror receives no reader
        // frames until its own initSurface runs.
        super(other, parent);

        mProcessingEnable = other.mProcessingEnable;
        // The YUV texture is duplicated through its own copy constructor rather than shared.
        mYuvTex = new FilterYuvTexture(other.mYuvTex);
        mTimestamp = other.mTimestamp;
    }

    /**
     * Sets whether post processing is enabled
     *
     * @param enable true to enable postprocessing, false to forward through
     */
    public void setProcessingEnable(boolean enable){
        mProcessingEnable = enable;
    }

    @Override
    protected void getTransformMatrix() {
        // With processing on, the sampling matrix is reset to identity instead of being taken from
        // the parent.
        if (!mProcessingEnable) {
            super.getTransformMatrix();
        }
        else {
            Matrix.setIdentityM(mSTMatrix, 0);
        }
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
        mYuvTex.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        super.unloadTexture();
        mYuvTex.unloadTexture();
    }

    @Override
    public synchronized void updateTexImage() {
        // Only the active path latches new image data.
        if (mProcessingEnable){
            mYuvTex.updateTexImage();
        }
        else {
            super.updateTexImage();
        }
    }

    @Override
    protected synchronized void onDrawFbo(float[] viewMatrix, float[] texMatrix) {
        super.onDrawFbo(viewMatrix, texMatrix);
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] texMatrix){
        if (!mProcessingEnable){
            super.onDraw(viewMatrix, texMatrix);
            return;
        }

        // The MVP starts as identity and is then combined from the model matrix and the caller's
        // view matrix before drawing the YUV texture.
        Matrix.setIdentityM(mMvpMatrix,
                0);

        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        mYuvTex.draw(mMvpMatrix, texMatrix);

        // Set by the listener or setFrameData and cleared here, so the frame count advances once
        // per new frame, not once per redraw.
        if (mUpdateAvailable) {
            mUpdateAvailable = false;
            updateFrameCount();
        }

        // Reports the timestamp of the frame just drawn.
        updateVisibleTimestamp(mTimestamp);
    }

    @Override
    public synchronized float getPreviewOffset() {
        return mRenderer.getYOffsetIfNotWideScreen();
    }


    @Override
    public synchronized void setSizes(PreviewSize viewSize, PreviewSize sizeWithoutPadding) {
        if (!mProcessingEnable) {
            super.setSizes(viewSize, sizeWithoutPadding);
            return;
        }
        // In processing mode the sizes are stored and scaled by the static helper instead of the
        // parent's logic.
        mViewSize = viewSize;
        mPreviewSize = sizeWithoutPadding;
        setPreviewTexturePostScale(this, mViewSize, mPreviewSize);
    }

    public static void setPreviewTexturePostScale(Texture texture, PreviewSize viewSize, PreviewSize sizeWithoutPadding) {

        // A sensor at 90 or 270 delivers buffers rotated against the view, so width and height are
        // swapped; a 1920x1080 preview at 90 becomes 1080 wide and 1920 tall.
        int sensorOrientation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
        PreviewSize sizePreview = new PreviewSize(
                sensorOrientation == 90 || sensorOrientation == 270 ? sizeWithoutPadding.height : sizeWithoutPadding.width ,
                sensorOrientation == 90 || sensorOrientation == 270 ? sizeWithoutPadding.width : sizeWithoutPadding.height
        );

        // Both ratios are height over width.
        float viewRatio = 1f * viewSize.height / viewSize.width;
        float previewRatio = 1f * sizePreview.height / sizePreview.width;
        float hScale = 1.0f;

        // Vertical scale shrinks only when the preview is shorter than the view by more than 0.06;
        // view 1080x2400 gives 2.222, preview 1080x1920 gives 1.778, below 2.162, so hScale is
        // 1.778/2.222 = 0.8.
        if (previewRatio < viewRatio - 0.06f) {
            hScale = previewRatio / viewRatio;
        }

        if (Util.DEBUG){
            Log.d(TAG, "viewSize:" + viewSize + " previewSize:" + sizeWithoutPadding + " pSize:" + sizePreview + " viewRatio:" + viewRatio + " previewRatio:" + previewRatio + " hAspect:" + hScale);
        }

        // X uses half the view width, Y half the view height times hScale; in the example Y is
        // 2400/2*0.8 = 960.
        texture.setPostScale(1.0f * viewSize.width / 2 * 1.0f, 1.0f * viewSize.height / 2 * hScale, 1);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mYuvTex.setAlpha(alpha);
    }

    @Override
    public synchronized void initSurface(@NonNull String cameraId, @Nullable String
            physicalCameraId,
                                         boolean isMono) {
        if (mClosing){
            return;
        }
        if (!mProcessingEnable) {
            super.initSurface(cameraId, physicalCameraId,isMono);
            return;
        }

        if (Util.DEBUG){
            Log.d(TAG, "initSurface " + this);
        }

        // The previous surface is released before a new thread and reader replace it.
        releaseSurface();

        mCameraId = cameraId;
        mPhysicalCameraId = physicalCameraId;
        mMono = isMono;

        // The reader is sized from the configured preview size setting, not from the camera ids
        // passed in.
        Size targetDim = (Size)SettingsManager.get(SettingsManager
                .PREVIEW_SIZE).getValue();
        // Reader callbacks run on this thread, apart from the GL thread, which is why the listener
        // locks this object.
        mCameraUpdateThread = new HandlerThread(TAG + mSurfaceType);
        mCameraUpdateThread.start();
        mHandler = new Handler(mCameraUpdateThread.getLooper());

        int width = targetDim.getWidth();
        int height = targetDim.getHeight();
        if (mImageReader != null){
            mImageReader.close();
        }
        // acquireLatestImage in the listener discards older queued images, so with two buffers
        // only the newest frame is processed.
        mImageReader = ImageReader.newInstance(width,
                height, ImageFormat.YUV_420_888, NUM_BUFFERS);

        mImageReader.setOnImageAvailableListener(mOnImageAvailable, mHandler);

        mIsHasselblad = SettingsHelper.isHasselblad();

        // The reader's surface is handed on as the camera output target, with the same format.
        onSurfaceReady(targetDim, mImageReader.getSurface(), ImageFormat.YUV_420_888);
    }

    /**
     * Called just before each render request, on the listener thread or on the thread calling
     * setFrameData.
     */
    protected void onFrameUpdate() {
        // optional override
    }

    @SuppressWarnings({"PMD.EmptyCatchBlock", "PMD.ConfusingTernary"})
    private ImageReader.OnImageAvailableListener mOnImageAvailable = reader -> {
        // Captured under the lock but acted on after it is released, so the callbacks run outside
        // this object's monitor.
        FirstFrameCallback firstFrameCb = null;
        boolean requestRender = false;

        synchronized (CameraPreviewProcessingTexture.this) {
            // Null when no new image is queued.
            Image image = reader.acquireLatestImage();
            if (image == null){
                return;
            }

            // Frames are dropped while closing or disabled unless the refresh flag forces them
            // through.
            if (!mRefreshForCameraPreview && (isClosing() || !isEnabled())) {
                image.close();
                return;
            }

            boolean imageHandled = false;

            try {
                if (mIsHasselblad) {
                    AndroidImageUtils.correctHasselbladBufferWrap(image);
                }

                // A one-element array lets processPreview return both success and the frame
                // timestamp.
                long[] imageTimestamp = new long[1];

                //let sub class handle image
                boolean imageCompatible = processPreview(image, mMono, imageTimestamp);

                // skip the frame if image processing failed.
                if ((isVisible() || mRefreshForCameraPreview) && imageCompatible){
                    int facing = SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
                    int sensorOrientation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);

                    mYuvTex.setYuvData(image, Util.correctOrientationRelativeToSensor(Surface.ROTATION_0, facing, sensorOrientation), facing);
                    mTimestamp = imageTimestamp[0];

                    // The first-frame callback is taken only once a frame has actually been
                    // uploaded.
                    firstFrameCb = getFirstFrameCallback();

                    if (isEnabled() || mRefreshForCameraPreview) {
                        requestRender = true;
                    }

                    // Marks the uploaded frame for onDraw.
                    mUpdateAvailable = true;

                    // Let histogram do frame processing in GL space...
                    if (SettingsHelper.isNewProModeSupported() && SettingsHelper.isProFamilyMode()) {
                        ((HistogramComponent)mTextureManager.getComponent(DrawOrder.HISTOGRAM)).processFrame(image);
                    }

                    // Let MotionPhotosComponent or CinemagraphComponent do frame processing in GL space;
                    // the image is then not closed here.
                    if (SettingsHelper.isMotionPhotoEnabled() || SettingsHelper.isCinemagraphMode()) {
                        // Only one component gets the image, motion photos first; it then owns the
                        // image.
                        imageHandled = true;
                        if (SettingsHelper.isMotionPhotoEnabled()) {
                            ((MotionPhotosComponent)mTextureManager.getComponent(DrawOrder.MOTION_PHOTOS)).processFrame(image);
                        } else {
                            ((CinemagraphComponent)mTextureManager.getComponent(DrawOrder.CINEMAGRAPH)).processFrame(image);
                        }
                    }
                }
            }
            catch(IllegalStateException e){
                // image is no longer accessible
            }

            // Every image not passed to a component is closed here, including after an
            // IllegalStateException.
            if (!imageHandled) {
                image.close();
            }
        }
        if (firstFrameCb != null) {
            firstFrameCb.onFirstFrame();
            // Cleared after firing so the callback runs once.
            setFirstFrameCallback(null);
        }

        if (requestRender) {
            onFrameUpdate();
            mRenderer.requestRenderSurface();
        }
    };

    /**
     * Handles new camera frame
     * @param image the new camera frame
     * @param mono true if camera is mono camera; false otherwise
     * @param outTimestamp The timestamp of the frame
     * @return true if processing was successful; false otherwise
     */
    protected abstract boolean processPreview(Image image, boolean mono, long[]
            outTimestamp);

    /**
     * Feeds the YUV texture from aux frame data instead of the reader; unlike the listener, it
     * checks only mEnabled and never fires the first-frame callback.
     */
    public synchronized void setFrameData(SequenceIdentifier nextCaptureIdentifier, McfAuxFrameData frameData) {
        if (Util.DEBUG){
            Log.d(TAG, "setFrameData " + nextCaptureIdentifier + " " + frameData);
        }

        int facing = SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
        int sensorOrientation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);

        mYuvTex.setYuvData(frameData, Util.correctOrientationRelativeToSensor(Surface.ROTATION_0, facing, sensorOrientation), facing);
        // The timestamp comes from the capture's sequence identifier, not from an image.
        mTimestamp = nextCaptureIdentifier.mMcfInstanceId.mTimeStamp;

        mUpdateAvailable = true;
        if (mEnabled) {
            onFrameUpdate();
            mRenderer.requestRenderSurface();
        }
    }

    private void setupFbo() {
        // Sizes the offscreen buffer as height by width; a 1920x1080 preview gives X from -540 to
        // 540 and Y from -960 to 960.
        Size targetDim = SettingsManager
                .get(SettingsManager.PREVIEW_SIZE)
                .getValue();
        float oneHalfHeight = targetDim.getHeight() / 2f;
        float oneHalfWidth = targetDim.getWidth() / 2f;

        // fbo is same rotation as preview tex
        mFbo.setSize(targetDim.getHeight(), targetDim.getWidth());
        mOffScreenProjection = new float[16];
        Matrix.setIdentityM(mOffScreenProjection, 0);
        Matrix.orthoM(mOffScreenProjection, 0, -oneHalfHeight, oneHalfHeight, -oneHalfWidth,
            oneHalfWidth, -1, 1);

        mSetupFbo = false;
    }

    /**
     * Returns the last timestamp stored by either frame source, without taking the lock.
     */
    public long getTimestamp(){
        return mTimestamp;
    }

    public void setDefaultVerticesData() {
        mYuvTex.setDefaultVerticesData();
    }

    public void setUltraWideVerticesData(boolean isFrontCamera) {
        // Vertex layout for each viewfinder is supplied by its own class; the front-camera flag
        // selects the variant.
        mYuvTex.setVerticesData(UltraWideViewfinder.getVerticesData(isFrontCamera));
    }

    public void setInstaPrintVerticesData(boolean isFrontCamera) {

        int sensorOrientation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
        int deviceOrientation = Util.correctOrientationRelativeToSensor(Surface.ROTATION_0,
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING),
                sensorOrientation);

        // Device orientation 0 or 180 counts as portrait when picking the print layout.
        boolean isPortrait = (deviceOrientation == 0) || (deviceOrientation == 180);

        mYuvTex.setVerticesData(InstaPrintViewfinder.getVerticesData(isPortrait, isFrontCamera));
    }

    @Override
    public void setFilter(@Nullable PhotosFiltersManager.Filter filter) {
        super.setFilter(filter);
        // The filter is applied to both textures so it survives a mode switch.
        mYuvTex.setFilter(filter);

    }

    public void setRefreshForCameraPreview(boolean value) {
        // Read by the listener on its own thread without locking.
        mRefreshForCameraPreview = value;
    }
}
