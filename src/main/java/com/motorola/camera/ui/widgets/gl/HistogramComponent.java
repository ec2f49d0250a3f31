/*
 * Turns camera preview frames into one 128-bin luma histogram, or into three 128-bin R, G and B
 * histograms when the RGB histogram setting is on, and passes the counts to a HistogramTexture.
 * processFrame runs on the caller's thread. It throttles frames, copies subsampled plane data into
 * a BufferHolder, and posts the counting job to a dedicated HandlerThread, which writes the result
 * into the texture. The volatile mInIdle flag is shared by both threads and keeps at most one job
 * in flight. stateChanged shows the texture on idle in pro modes and hides it on capture, mode
 * switches, settings, zoom and similar states.
 */
package com.motorola.camera.ui.widgets.gl;

import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.HistogramTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Class that manages the histogram that is seen in PRO mode.
 */
public class HistogramComponent extends iGlComponent {

    /** iGlComponent identifier. */
    public static final String TAG = "HistogramComponent";

    /**
     * Number of bins per channel. With BYTE_LENGTH 256, each bin spans 256 / 128 = 2 values, so 0
     * and 1 land in bin 0 and 255 lands in bin 127.
     */
    private static final int SEG_COUNT = 128; // Each segment's length is 2.
    private static final int BYTE_LENGTH = 256;
    /**
     * Subsampling step: only every 8th row is copied from the Y plane, and getHistogramData reads
     * every 8th byte of those rows, so about one pixel in 64 is counted.
     */
    private static final int DROP_ROW = 8;
    /**
     * Only one frame in three that reach the counter can start a histogram job.
     */
    private static final int DROP_FRAME = 3;
    private HistogramTexture mTexture;

    /**
     * True when no histogram job is queued or running. It is written both by the caller of
     * processFrame and by the histogram thread, hence volatile.
     */
    private volatile boolean mInIdle = true;
    /**
     * Frames counted since the last posted job; it is reset to zero only when a job is posted.
     */
    private volatile int mDropCount = 0;

    /**
     * Bound to the looper of the HandlerThread started in the constructor; every histogram
     * computation runs there.
     */
    private Handler mHistogramHandler;

    /**
     * Installed by loadTextures; it lets the collision logic fade the histogram through the
     * texture alpha and toggle its clickability.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {
        @Override
        protected Texture getTexture() {
            return mTexture;
        }

        @Override
        protected void applyAlpha(float alpha) {
            mTexture.setAlpha(alpha);
        }

        @Override
        protected void setClickEnable(boolean enable) {
            mTexture.setClickable(enable);
        }
    };

    /**
     * Initialised after the base constructor has assigned mRenderer; used to turn the pro-mode bar
     * offset into pixels.
     */
    private float mDensity = mRenderer.getSurfaceDensity();

    public HistogramComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // A dedicated thread keeps histogram counting off the thread that calls processFrame.
        final HandlerThread histogramThread = new HandlerThread(
                HistogramComponent.class.getSimpleName());
        histogramThread.start();
        mHistogramHandler = new Handler(histogramThread.getLooper());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean loadTextures() {
        mTexture = new HistogramTexture(mRenderer, this);
        setCollisionPolicy(mFadeCollisionPolicy);
        mTexture.loadTexture();
        mTexture.setDisplayOrientation(mOrientation);
        mTexture.setPostTranslation(getTexturePosition());
        // Reset because unloadTextures may have dropped a queued job before it set the flag back
        // to true, which would otherwise block every later frame.
        mInIdle = true;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void unloadTextures() {
        if (isTexInitialized()) {
            // Drops any pending histogram job so none writes into a texture that is being
            // unloaded.
            mHistogramHandler.removeCallbacksAndMessages(null);
            mTexture.unloadTexture();
        }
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
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(Main.EXIT_KEY, ErrorState.ERROR_KEY, GalleryStates.GALLERY_OPENING_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY, CameraModeSwitch.MODE_SHOW_UI_KEY,
                        PanoShotStates.PS_CAPTURE_KEY, PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY, ProWheelStates.PRO_WHEEL_IDLE_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY, SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                        SmartCameraStates.SMART_CAMERA_PROCESSING_KEY, TopBarStates.TOP_BAR_KEY,
                        MultiShotStates.MULTI_SHOT_KEY, SingleShotStates.SINGLE_SHOT_KEY,
                        VideoStates.VIDEO_START_CAPTURE_KEY, Zoom.ZOOM_KEY)
                .build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (!isTexInitialized()) {
            return;
        }
        // Idle and pro-wheel idle show the histogram only when the new pro mode is supported and a
        // pro-family mode is active; otherwise the same events hide it, as does every other
        // listened-for state below.
        if (StateHelper.isEnteringIdle(event) || event.isEntering(
                ProWheelStates.PRO_WHEEL_IDLE_KEY)) {
            if (SettingsHelper.isNewProModeSupported() && SettingsHelper.isProFamilyMode()) {
                mTexture.show();
            } else {
                mTexture.hide();
            }
        } else if (StateHelper.isEnteringAppClosing(event)
                || event.isEntering(StateHelper.getFirstUseKeys())
                || event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                || event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                || event.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || event.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                || event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(Main.EXIT_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || event.isEntering(VideoStates.VIDEO_START_CAPTURE_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                || event.isEntering(TopBarStates.TOP_BAR_KEY)
                || event.isEntering(Zoom.ZOOM_KEY)) {
            mTexture.hide();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreDraw(
            float[] previewMatrix, float[] projectionMatrix, float[] combinedMatrix) {
        // Returns the texture's visibility after the texture has taken the new matrices.
        mTexture.onPreDraw(previewMatrix, combinedMatrix);
        return mTexture.isVisible();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(float[] previewMatrix, float[] projectionMatrix, float[] combinedMatrix) {
        mTexture.draw(previewMatrix, combinedMatrix);
    }

    @Override
    public void onSurfaceChanged(
            PreviewSize previewSize, PreviewSize viewSize) {
        if (isTexInitialized()) {
            // The position depends on the view height, so it is recomputed here, and the
            // orientation is re-applied through onRotate.
            mTexture.setPostTranslation(getTexturePosition());
            onRotate(mOrientation);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRotate(int orientation) {
        // Orientation 180 is passed on as 0, so the histogram looks the same in both of those
        // positions.
        super.onRotate(orientation == 180 ? 0 : orientation);
        if (isTexInitialized()) {
            mTexture.setDisplayOrientation(mOrientation);
        }
    }

    /**
     * Process a frame and create a corresponding histogram.
     *
     * @param image - image input buffer.
     */
    public void processFrame(Image image) {
        // Frames arriving while unloaded, as null, or while hidden are ignored and do not advance
        // the drop counter.
        if (!isTexInitialized() || image == null || !mTexture.isVisible()) {
            return;
        }
        mDropCount++;
        /*
         * Only every DROP_FRAME-th frame is processed, and only when the previous one is done.
         */
        if (mDropCount % DROP_FRAME == 0 && mInIdle) {
            mInIdle = false;
            // The planes are copied into byte arrays here on the caller's thread, so the posted
            // job reads only those arrays and not the Image.
            final BufferHolder bufferHolder = new BufferHolder(image);
            mHistogramHandler.post(() -> {
                if (mTexture != null) {
                    int [] data = getHistogramData(bufferHolder);
                    // A null result still frees the flag, so later frames can post again.
                    if (data == null) {
                        mInIdle = true;
                        return;
                    }
                    mTexture.setDataList(data);
                }
                mInIdle = true;
            });
            mDropCount = 0;
        }
    }

    public boolean isVisible() {
        return mTexture.isVisible();
    }

    /**
     * Also re-applies the orientation as a side effect. y = -height / 2 + bar Y * density; e.g. a
     * 2000 px view, bar Y 120 and density 3 give -1000 + 360 = -640.
     */
    private Vector3F getTexturePosition() {
        mTexture.setDisplayOrientation(mOrientation);
        Vector3F vector3F = new Vector3F();
        vector3F.set(0,
                -mViewSize.height / 2.0f + LayoutManager.getProModeBarY() * mDensity,
                0);
        return vector3F;
    }

    private int[] getHistogramData(@NonNull BufferHolder bufferHolder) {
        byte[] yBuffer = bufferHolder.mYBuff;
        int width = bufferHolder.mWidth;
        // In RGB style, R, G and B are derived from the Y and the interleaved UV pannel.
        if (bufferHolder.handleUVBuffer()) {
            byte[] uBuffer = bufferHolder.mUVBuff;
            // The setting is read again on this thread. If it switched to RGB after the
            // BufferHolder was built, no UV copy exists and this frame is skipped.
            if (uBuffer == null) {
                Log.e(TAG, "uv buffer is null.");
                return null;
            }
            final int drop = DROP_ROW * DROP_ROW;
            // One slot per sampled pixel. The Y copy has height / 8 rows and every 8th byte is
            // read, e.g. 1920 x 1080 gives 1920 * 135 / 8 = 32400, which equals 1080 * 1920 / 64.
            int[] r = new int[bufferHolder.mHeight * width / drop];
            int[] g = new int[bufferHolder.mHeight * width / drop];
            int[] b = new int[bufferHolder.mHeight * width / drop];
            int after = -1;
            for (int j = 0; j < yBuffer.length; j += DROP_ROW) {
                int indexY = byte2int(yBuffer[j]);
                // Trimmed row j / width was original row (j / width) * 8, and the UV plane has
                // half as many rows, so the sample maps to UV row (j / width) * 4 at the same
                // column. E.g. width 1920 and j 1928 give row 4, column 8, index 7688.
                int index = (j / width * DROP_ROW / 2) * width + j % width;
                // U and V bytes are interleaved, so an odd column is moved back to the start of
                // its U,V pair.
                if (index % 2 == 1) {
                    index--;
                }
                int indexU = byte2int(uBuffer[index]);
                int indexV = byte2int(uBuffer[index + 1]);
                after++;
                // Fixed-point YUV to RGB with factors scaled by 256 (360/256 ≈ 1.41, 88/256 ≈
                // 0.34, 184/256 ≈ 0.72, 455/256 ≈ 1.78). Results can leave 0..255, e.g. Y 250 and
                // V 200 give R 250 + 101 = 351, which countPixel does not count.
                r[after] = ((360 * (indexV - 128)) >> 8) + indexY;
                g[after] = indexY - ((88 * (indexU - 128) + 184 * (indexV - 128)) >> 8);
                b[after] = indexY + ((455 * (indexU - 128)) >> 8);
            }
            // Layout: R counts in 0..127, G in 128..255 and B in 256..383, chosen by the offset
            // passed to countPixel.
            int[] data = new int[3 * SEG_COUNT];
            for (int h = 0; h < data.length; ++h) {
                data[h] = 0;
            }
            for (int y = 0; y < r.length; ++y) {
                countPixel(r[y], 0, BYTE_LENGTH / SEG_COUNT, data);
            }
            for (int y = 0; y < g.length; ++y) {
                countPixel(g[y], SEG_COUNT, BYTE_LENGTH / SEG_COUNT, data);
            }
            for (int y = 0; y < b.length; ++y) {
                countPixel(b[y], 2 * SEG_COUNT, BYTE_LENGTH / SEG_COUNT, data);
            }
            return data;
        } else {
            int[] data = new int[SEG_COUNT];
            for (int g = 0; g < data.length; ++g) {
                data[g] = 0;
            }
            for (int j = 0; j < yBuffer.length; j += DROP_ROW) {
                // Same signed-to-unsigned conversion as byte2int.
                int y = yBuffer[j];
                int value = y;
                value = value < 0 ? value + BYTE_LENGTH : value;
                countPixel(value, 0, BYTE_LENGTH / SEG_COUNT, data);
            }
            return data;
        }
    }

    /**
     * Scans linearly for the bin [i * c, i * c + c) that holds value and adds one at data[index +
     * i]; e.g. 201 with c 2 hits bin 100. Values below 0 or at least SEG_COUNT * c match no bin
     * and are dropped.
     */
    private void countPixel(int value, int index, int c, int[] data) {
        for (int i = 0; i < SEG_COUNT; ++i) {
            int tmpI = i * c;
            if (tmpI <= value && value < tmpI + c) {
                data[i + index]++;
                break;
            }
        }
    }

    /**
     * Snapshot of one frame: a subsampled Y copy and, in RGB mode, a UV copy, both with mWidth
     * bytes per row and no stride padding.
     */
    private class BufferHolder {
        private byte[] mYBuff;
        private byte[] mUVBuff;
        private final int mHeight;
        private final int mWidth;

        public BufferHolder(Image image) {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            int yRowStride = image.getPlanes()[0].getRowStride();
            mHeight = image.getHeight();
            mWidth = image.getWidth();
            // Both copies step through rows using the Y plane's row stride.
            mYBuff = trimYBuffer(yBuffer, yRowStride);
            if (handleUVBuffer()) {
                ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
                mUVBuff = trimUVBuffer(uBuffer, yRowStride);
            }
        }

        /**
         * Reads the RGB-histogram setting on every call, so the constructor and the histogram
         * thread can get different answers.
         */
        public boolean handleUVBuffer() {
            return (Boolean) SettingsManager.get(SettingsManager.HISTOGRAM_STYLE_RGB).
                    getValue();
        }

        /*
         * Get Y pannel, to reduce calculating, we drop some rows and columns.
         */
        private byte[] trimYBuffer(ByteBuffer yBuffer, int yRowStride) {
            // Keeps rows 0, 8, 16 and so on, copying mWidth bytes of each so any stride padding is
            // skipped; e.g. height 1080 keeps 135 rows.
            int rowTmpH =  mHeight / DROP_ROW;
            byte[] yBuff = new byte[mWidth * rowTmpH];

            int k = 0;
            for (int j = 0; j < rowTmpH; ++j) {
                ((Buffer) yBuffer).position(j * DROP_ROW * yRowStride);
                yBuffer.get(yBuff, k, mWidth);
                k += mWidth;
            }
            return yBuff;
        }

        /*
         * Get U & V buffer.
         */
        private byte[] trimUVBuffer(ByteBuffer uBuffer, int yRowStride) {
            // Holds all height / 2 chroma rows of mWidth interleaved bytes, although
            // getHistogramData reads only every 4th of them.
            byte[] uBuff = new byte[(mHeight / 2)
                    * mWidth];
            // U V pannel only exist every 2 rows and every 2 columns.
            // So uBuff = byte[(H / 2) * (W / 2) * 2];
            int k = 0;
            for (int j = 0; j < mHeight / 2 - 1; ++j) {
                ((Buffer) uBuffer).position(j * yRowStride);
                uBuffer.get(uBuff, k, mWidth);
                k += mWidth;
            }
            ((Buffer) uBuffer).position((mHeight / 2 - 1) * yRowStride);
            uBuffer.get(uBuff, k, mWidth - 1);
            return uBuff;
        }
    }

    /**
     * Reads a byte as unsigned, e.g. -1 becomes 255.
     */
    private int byte2int(byte b) {
        int i = b;
        return i < 0 ? i + BYTE_LENGTH : i;
    }
}
