package com.motorola.camera.panorama;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.panorama.lenovo.WideSelfieEngine;
import com.motorola.camera.panorama.morpho.MorphoEngine;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Saves the finished panorama. Either the engine writes the JPEG straight into the created file,
 * or the stitched YUV output is compressed in memory and handed to SaveImageService. Every path
 * records the save time and logs analytics.
 */
public class PanoSaveCallable extends PanoCallable<Void> {
    private static final String TAG = "PanoSaveCallable";
    private final ImageCaptureRecord mCaptureRecord;

    private static final String DATETIME_FORMAT_STR = "yyyy:MM:dd kk:mm:ss"; //$NON-NLS-1$
    private static final String GPS_DATE_FORMAT_STR = "yyyy:MM:dd"; //$NON-NLS-1$
    /**
     * The '/' and ',' are literal, giving rational GPS fields, e.g. 13:05:09 becomes
     * "13/1,05/1,09/1". "kk" counts hours 1-24, so midnight prints as 24.
     */
    private static final String GPS_TIME_FORMAT_STR = "kk/1,mm/1,ss/1"; //$NON-NLS-1$

    private DateFormat mGPSDateStampFormat;
    private DateFormat mGPSTimeStampFormat;
    private DateFormat mDateTimeStampFormat;

    public PanoSaveCallable(ImageCaptureRecord captureRecord, PanoSaveListener listener) {
        super(listener);

        // The file descriptor and meta data flags set later in this task all go through this
        // instance.
        mCaptureRecord = new ImageCaptureRecord(captureRecord);
        mGPSDateStampFormat = new SimpleDateFormat(GPS_DATE_FORMAT_STR);
        mGPSTimeStampFormat = new SimpleDateFormat(GPS_TIME_FORMAT_STR);
        mDateTimeStampFormat = new SimpleDateFormat(DATETIME_FORMAT_STR);
        // Only the GPS stamps use UTC; the date-time format keeps the device's default zone.
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$
        mGPSDateStampFormat.setTimeZone(utcTimeZone);
        mGPSTimeStampFormat.setTimeZone(utcTimeZone);
    }

    @Override
    public PanoCallableReturn<Void> call() {
        // Monotonic clock, so a wall clock change during saving cannot distort the measured save
        // time.
        long startTimeMs = SystemClock.elapsedRealtime();
        CapturedImageMediaData cimd = null;

        try {
            Uri storedUri = Storage.createFile(mCaptureRecord.mStorageLocation,
                    mCaptureRecord.mFileName);
            // When set, the engine encodes and writes the JPEG itself into the file descriptor and
            // no image bytes pass through this class.
            if (mCaptureRecord.mMetaData.getBoolean("PANO_SAVE_OUTPUT_BY_ENGINE")) {
                // Receives width and height from MorphoEngine. The wide selfie call does not take
                // it, so in MODE_LENOVO_SELFIE both sizes are recorded as 0.
                int[] len = new int[2];
                mCaptureRecord.mFileDescriptor = Storage.getFileDescriptor(storedUri);
                boolean res;
                // In MODE_LENOVO_SELFIE the WideSelfieEngine writes the file; any other mode uses
                // MorphoEngine.
                if (SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)) {
                    res = WideSelfieEngine.getInstance().saveJpeg(
                            mCaptureRecord.mFileDescriptor.getFileDescriptor(),
                            PanoHelper.isSelfieMirrorSupported() ? 1 : 0);
                } else {
                    res = MorphoEngine.getInstance().saveOutputImage(null,
                            mCaptureRecord.mFileDescriptor.getFileDescriptor(), len);
                }
                // A failed write and a cancellation look the same here. Both close and clear the
                // descriptor so no later step writes to it, and both are flagged as PANO_CANCELED.
                if (!res) {
                    Log.e(TAG, "Error saving Panorama image or operation was cancelled"); //$NON-NLS-1$
                    Util.closeSilently(mCaptureRecord.mFileDescriptor);
                    mCaptureRecord.mFileDescriptor = null;
                    mCaptureRecord.mMetaData.putBoolean("PANO_CANCELED", true);
                    return new PanoCallableReturn<Void>(
                            new Exception("Error saving Panorama image")); //$NON-NLS-1$
                }
                // Built from the record alone, since the image is already in the file; only the
                // stored Uri is added.
                cimd = new CapturedImageMediaData(mCaptureRecord);
                cimd.setStoredUri(storedUri);
                mCaptureRecord.mMetaData.putInt("PANO_IMAGE_WIDTH", len[0]);
                mCaptureRecord.mMetaData.putInt("PANO_IMAGE_HEIGHT", len[1]);
                SaveImageService.saveImage(cimd);
            } else {
                MosaicJpeg mosaic = generateFinalMosaic(mCaptureRecord);
                if (Util.DEBUG)
                    Log.d(TAG,
                            "Final Mosaic generated, saving ->" //$NON-NLS-1$
                                    + ", location: " + mCaptureRecord.mGpsLocation //$NON-NLS-1$
                                    + ", orientation: " + mCaptureRecord.mOrientation); //$NON-NLS-1$

                // An invalid mosaic means the engine gave no output or JPEG compression threw.
                if ((mosaic == null) || (!mosaic.isValid)) {
                    Log.e(TAG, "Error creating hi res Mosaic image or operation was cancelled"); //$NON-NLS-1$
                    mCaptureRecord.mMetaData.putBoolean("PANO_CANCELED", true);
                    return new PanoCallableReturn<Void>(
                            new Exception("Error creating hi res image")); //$NON-NLS-1$
                }
                // ByteBuffer.wrap shares the JPEG array instead of copying it.
                cimd = new CapturedImageMediaData(ByteBuffer.wrap(mosaic.data), mCaptureRecord);
                SaveImageService.saveImage(cimd);
                if (Util.DEBUG) Log.d(TAG, "Saved hires mosaic image"); //$NON-NLS-1$
            }
            return new PanoCallableReturn<Void>((Void) null);
        } catch (IOException e) {
            mCaptureRecord.mMetaData.putBoolean("PANO_FAILURE", true);
            return new PanoCallableReturn<Void>(e);
        } finally {
            // Runs on every exit, including the early failure returns and thrown exceptions, so
            // timing and analytics are always recorded.
            cancelProgress();
            long saveTimeMs = SystemClock.elapsedRealtime() - startTimeMs;
            mCaptureRecord.mMetaData.putLong("PROCESSING_SAVE_TIME", saveTimeMs);
            mCaptureRecord.mMetaData.putLong("SAVE_TIME", saveTimeMs);
            // cimd is still null when saving failed before it was built; analytics then get a
            // record-only instance.
            if (cimd == null) {
                cimd = new CapturedImageMediaData(mCaptureRecord);
            }
            CameraApp.getInstance().getAnalytics().logPostCapture(cimd);
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected boolean shouldLogExceptions() {
        return false;
    }

    /**
     * This is a container class for the final stitched JPEG.
     */

    private static final class MosaicJpeg {
        public final boolean isValid;
        public final byte[] data;
        public final int width;
        public final int height;

        /**
         * Constructs a container for the final stitched JPEG.
         *
         * @param data The raw data that goes into the final JPEG
         * @param width The width of the resulting JPEG
         * @param height The height of the resulting JPEG
         */
        public MosaicJpeg(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
            isValid = true;
        }

        /**
         * Constructs an empty, invalid container.
         */
        public MosaicJpeg() {
            data = null;
            width = 0;
            height = 0;
            isValid = false;
        }
    }

    /**
     * Creates the final stitched image and encodes it as a JPEG.
     *
     * @return A <code>MosaicJpeg</code> holding the encoded JPEG, or an invalid one on failure
     */
    private MosaicJpeg generateFinalMosaic(CaptureRecord captureRecord) {
        MosaicJpeg mosaic;
        // Any exception, including one from compression, becomes an invalid MosaicJpeg, so the
        // caller only checks isValid.
        try {
            YuvImage image = createMosaic();
            cancelProgress();
            mosaic = postProcessMosaic(image, captureRecord);
        } catch (Exception e) {
            mosaic = new MosaicJpeg();
        }
        return mosaic;
    }

    /**
     * Compresses the stitched image to JPEG and records its size in the capture meta data.
     *
     * @param yuvImage The stitched image to compress
     * @return A <code>MosaicJpeg</code> representing the compressed JPEG
     */
    private MosaicJpeg postProcessMosaic(YuvImage yuvImage, CaptureRecord captureRecord) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Compresses the whole frame at quality 95 on the 0-100 scale.
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 95, os);
        captureRecord.mMetaData.putInt("PANO_IMAGE_WIDTH", yuvImage.getWidth());
        captureRecord.mMetaData.putInt("PANO_IMAGE_HEIGHT", yuvImage.getHeight());
        return new MosaicJpeg(os.toByteArray(), yuvImage.getWidth(), yuvImage.getHeight());
    }

    /**
     * Fetches the stitched output image from {@link MorphoEngine#getOutputImage()}.
     *
     * @return The stitched YuvImage
     * @throws Exception if {@link MorphoEngine#getOutputImage()} returns null
     */
    static YuvImage createMosaic() throws Exception {
        YuvImage outputImage;
        if (Util.DEBUG) Log.d(TAG, "Getting final Output Image"); //$NON-NLS-1$
        // Only MorphoEngine output is read here; a null result is turned into an exception.
        outputImage = MorphoEngine.getInstance().getOutputImage();
        if (outputImage == null) {
            Log.e(TAG, "getOutputImage() returned null."); //$NON-NLS-1$
            throw new Exception("Failed to generate image");
        }
        return outputImage;
    }

    private void cancelProgress() {
    }
}
