/*
 * Encodes preview frames into a rolling window of video samples while motion photos are on, and
 * holds back a photo so it is saved with a clip spanning the shot. processFrame feeds each image
 * to a VideoEncoder, which reports back through onFormatChanged and onDataChanged; these keep the
 * format and trim the sample list to about 1.5 s ending at the newest sample, starting on a key
 * frame. storeJpegForMotionPhotos hands a copy of that list to a MuxerRunnable on its own thread,
 * and later samples are passed on to it. When it finishes, onVideoSaveComplete attaches the video
 * to the held photo and saves it. The encoder, sample list, muxer and pending maps are touched
 * only under this object's lock.
 */
package com.motorola.camera.ui.widgets.gl;

import android.media.Image;
import android.media.MediaFormat;
import android.util.Log;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.motionphoto.EncoderBuffer;
import com.motorola.camera.motionphoto.EncoderListener;
import com.motorola.camera.motionphoto.MotionPhotosJpegDivert;
import com.motorola.camera.motionphoto.MuxerRunnable;
import com.motorola.camera.motionphoto.VideoEncoder;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Makes motion photos: while they are on, the preview frames are encoded all the time, the last
 * moments kept; a photo taken then is held back until the video round it (the moments before and
 * after the shot) is written, and is saved with it.
 */
public class MotionPhotosComponent extends iGlComponent
        implements MotionPhotosJpegDivert, EncoderListener, MuxerRunnable.VideoSaveListener {
    private static final String TAG = MotionPhotosComponent.class.getSimpleName();

    /** Video kept before and after the shot, in microseconds. */
    private static final long BEFORE_CAPTURE_US = 1500000L;
    private static final long AFTER_CAPTURE_US = 1500000L;
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 12000000;

    private VideoEncoder mEncoder;
    private PreviewSize mEncoderSize;
    private MediaFormat mFormat;
    /** The encoded samples of the last moments, oldest first. */
    private final LinkedList<EncoderBuffer> mBuffers = new LinkedList<>();
    private MuxerRunnable mMuxer;
    private final Map<Integer, CapturedImageMediaData> mPendingPhotos = new HashMap<>();
    private final Map<Integer, Long> mCaptureTimesUs = new HashMap<>();
    private int mNextJobId;

    public MotionPhotosComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean loadTextures() {
        // Nothing is drawn or loaded for GL; loading only registers this component to receive
        // taken JPEGs, and unloading unregisters it and drops the encoder.
        ImageCaptureManager.setMotionPhotosDivert(this);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        ImageCaptureManager.setMotionPhotosDivert(null);
        stopEncoder();
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] cameraProjection, float[] hudProjection) {
        // Nothing of this component is drawn.
        return false;
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] cameraProjection, float[] hudProjection) {
    }

    @Override
    public void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
    }

    /**
     * Encodes a preview frame; this component closes the image.
     */
    public synchronized void processFrame(Image image) {
        // When the setting is off, the frame is still closed and the encoder and its kept samples
        // are dropped, so turning it on again starts a fresh stream.
        if (!SettingsHelper.isMotionPhotoEnabled()) {
            image.close();
            stopEncoder();
            return;
        }
        PreviewSize size = new PreviewSize(image.getWidth(), image.getHeight());
        // The encoder was built for a fixed width and height, so a new preview size needs a new
        // one.
        if (mEncoder != null && !size.equals(mEncoderSize)) {
            stopEncoder();
        }
        if (mEncoder == null) {
            if (Util.DEBUG) Log.d(TAG, "start encoding " + size);
            mEncoderSize = size;
            mEncoder = new VideoEncoder(size.width, size.height, BIT_RATE, FRAME_RATE, this);
        }
        mEncoder.fillEncoder(image);
    }

    private void stopEncoder() {
        if (mEncoder != null) {
            mEncoder.stopEncoding();
            mEncoder = null;
        }
        // Clearing the format and samples makes storeJpegForMotionPhotos refuse photos until a new
        // encoder reports a format and a key frame.
        mFormat = null;
        mBuffers.clear();
    }

    @Override
    public synchronized void onFormatChanged(MediaFormat mediaFormat) {
        mFormat = mediaFormat;
        // The format is kept for the next muxer and also passed to one already running.
        if (mMuxer != null) {
            mMuxer.onFormatChanged(mediaFormat);
        }
    }

    @Override
    public synchronized void onDataChanged(EncoderBuffer buffer) {
        mBuffers.add(buffer);
        // Samples older than the kept moments go, but the video must start at a key frame.
        long oldestUs = buffer.getPresentationTimeUs() - BEFORE_CAPTURE_US;
        // The scan starts at index 1 and stops at the first sample newer than oldestUs,
        // remembering the last key frame before that point. For example, with the newest sample at
        // 5,000,000 µs, oldestUs is 3,500,000; with key frames at 3,000,000 and 4,000,000,
        // everything before 3,000,000 is dropped, so the kept video covers at least 1.5 s.
        int firstKept = 0;
        for (int i = 1; i < mBuffers.size()
                && mBuffers.get(i).getPresentationTimeUs() <= oldestUs; i++) {
            if (mBuffers.get(i).isKeyFrame()) {
                firstKept = i;
            }
        }
        for (; firstKept > 0; firstKept--) {
            mBuffers.removeFirst();
        }
        // If the list does not yet start on a key frame (as before the encoder's first one),
        // leading samples are dropped; this can leave the list empty.
        while (!mBuffers.isEmpty() && !mBuffers.getFirst().isKeyFrame()) {
            mBuffers.removeFirst();
        }
        if (mMuxer != null) {
            mMuxer.addEncoderBuffer(buffer);
        }
    }

    @Override
    public synchronized boolean storeJpegForMotionPhotos(CapturedImageMediaData imageMediaData) {
        // One motion photo at a time; a photo without video is saved as it is.
        if (mEncoder == null || mFormat == null || mMuxer != null || mBuffers.isEmpty()
                || !(imageMediaData.getCaptureRecord() instanceof ImageCaptureRecord)) {
            return false;
        }
        ImageCaptureRecord record = (ImageCaptureRecord) imageMediaData.getCaptureRecord();
        // Divided by 1000 to match the encoder's microsecond presentation times. A zero or
        // negative timestamp falls back to the newest sample's time.
        long captureUs = record.getPictureTimestamp() / 1000;
        if (captureUs <= 0) {
            captureUs = mBuffers.getLast().getPresentationTimeUs();
        }
        // The job id keys both maps, so onVideoSaveComplete finds the photo and its shot time.
        int jobId = mNextJobId++;
        mPendingPhotos.put(jobId, imageMediaData);
        mCaptureTimesUs.put(jobId, captureUs);
        // The list is copied so that later trimming in onDataChanged cannot change what the muxer
        // was given.
        List<EncoderBuffer> before = new ArrayList<>(mBuffers);
        // The muxer's end time is 1.5 s after the shot; for example, a shot at 5,000,000 µs ends
        // the video at 6,500,000 µs.
        mMuxer = new MuxerRunnable(this).encodeData(before, mFormat, record.mOrientation, jobId,
                captureUs + AFTER_CAPTURE_US);
        // mMuxer stays set until onVideoSaveComplete, so no other motion photo starts meanwhile.
        new Thread(mMuxer, TAG).start();
        return true;
    }

    @Override
    public void onVideoSaveComplete(String videoPath, int jobId, long startTimeUs,
            boolean saveFailed) {
        CapturedImageMediaData photo;
        long captureUs;
        synchronized (this) {
            // Clearing the muxer under the lock lets the next photo start. The file handling and
            // saving below run outside the lock.
            mMuxer = null;
            photo = mPendingPhotos.remove(jobId);
            Long time = mCaptureTimesUs.remove(jobId);
            captureUs = time != null ? time : startTimeUs;
        }
        if (photo == null) {
            return;
        }
        File video = videoPath != null ? new File(videoPath) : null;
        // A failed video's file is deleted and the photo is saved without a video.
        if (saveFailed && video != null) {
            video.delete();
        }
        if (Util.DEBUG) Log.d(TAG, "video " + videoPath + " failed: " + saveFailed);
        photo.setMotionVideoFile(saveFailed ? null : video);
        // The shot's offset into the video. For example, a capture at 5,000,000 µs in a video
        // starting at 3,000,000 µs gives 2,000,000 µs.
        photo.setMotionVideoPresentationTimeUs(captureUs - startTimeUs);
        ImageCaptureManager.saveImage(photo);
    }
}
