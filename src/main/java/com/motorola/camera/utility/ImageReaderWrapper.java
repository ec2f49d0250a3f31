package com.motorola.camera.utility;

import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;

/**
 * This class provides internal wrapper for the Image Reader class. The wrapper provides the internal
 * callback for synchronisation
 */
public class ImageReaderWrapper {

    /**
     * Callback interface for being notified that a new image is available.
     *
     *<p>
     * The onImageAvailable is called per image basis, that is, callback fires for every new frame
     * available from ImageReaderWrapper.
     *</p>
     */
    public interface OnImageAvailableListener {
        /**
         * Callback that is called when a new image is available from ImageReaderWrapper.
         *
         * @param reader the ImageReaderWrapper the callback is associated with.
         * @see ImageReaderWrapper
         * @see Image
         */
        void onImageAvailable(ImageReaderWrapper reader);
    }

    /**
     * Image wrapper that will notify the reader about the image status
     */
    public class ImageWrapper {

        private final Image mImage;

        ImageWrapper(@NonNull Image image){
            mImage = image;
        }

        public long getTimestamp() {
            return mImage.getTimestamp();
        }

        public int getFormat() {
            return mImage.getFormat();
        }

        public Image.Plane[] getPlanes() {
            return mImage.getPlanes();
        }

        public int getWidth() {
            return mImage.getWidth();
        }

        public int getHeight() {
            return mImage.getHeight();
        }

        public void close() {
            // The buffer goes back to the reader before the held count drops, so a replayed
            // callback only follows a freed slot.
            mImage.close();
            processAfterClose();
        }

        private void processAfterClose() {
            synchronized (ImageReaderWrapper.this) {
                // Locks the outer instance, the same monitor the acquire methods hold, so both
                // counters change together.
                mHeldImagesNumber -= 1;

                // Each acquire refused at the limit is owed one replay of the available callback.
                // One replay is paid per freed image.
                if (mWaitingNumber > 0) {
                    mWaitingNumber -= 1;

                    // Posted rather than called, so the listener runs on the handler's thread and
                    // never inside this lock or the caller's close().
                    mHandler.post(() -> onImageAvailable());
                }
            }
        }

        /**
         * Enqueue current image object at the given ImageWriter surface if
         * supported surface
         * {@link android.graphics.ImageFormat#JPEG}/{@link android.graphics.ImageFormat#YUV_420_888}/{@link
         * android.graphics.ImageFormat#RAW_SENSOR}/{@link android.graphics.ImageFormat#PRIVATE}
         *
         *<p>
         * Since the image object will be closed during the process and its
         * pixel content will be accessed by at the given ImageWriter thread
         * without copying or buffer sharing, the application MUST NOT close the
         * image object.
         * </p>
         *
         * @param imageWriter
         */
        public void enqueueAt(ImageWriter imageWriter) {
            // queueInputImage takes the image over and closes it, so only the counters are updated
            // here.
            imageWriter.queueInputImage(mImage);
            processAfterClose();
        }

        public void copyTo(Image image) {
            // Pixels are copied before close(), so the source buffer is returned to the reader at
            // once.
            AndroidImageUtils.imageCopy(mImage, image);
            close();
        }
    }

    private final ImageReader mImageReader;
    private OnImageAvailableListener mListener;
    private Handler mHandler;

    /**
     * Images handed out and not yet closed. The acquire methods keep this below getMaxImages().
     */
    private int mHeldImagesNumber = 0;
    /**
     * Acquire calls refused at the limit. Each is answered by one callback when an image closes.
     */
    private int mWaitingNumber = 0;

    ImageReaderWrapper(@NonNull ImageReader imageReader) {
        mImageReader = imageReader;
    }

    private void onImageAvailable () {
        if (mListener != null) {
            mListener.onImageAvailable(this);
        }
    }

    /**
     * Register a listener to be invoked when a new image becomes available
     * from the ImageReader.
     *
     * @param listener
     * @param handler The handler on which the listener should be invoked, or null
     * if the listener should be invoked on the calling thread's looper.
     */
    public void setOnImageAvailableListener(@NonNull  OnImageAvailableListener listener,
                                    Handler handler) {

        mListener = listener;
        if(handler == null) {
            // Looper.myLooper() is null on a thread without a looper, so with a null handler this
            // must be called from a looper thread.
            mHandler = new Handler(Looper.myLooper());
        } else {
            mHandler = handler;
        }
        // Reader events and the replays posted after close both go through onImageAvailable, so
        // the listener sees one kind of event.
        mImageReader.setOnImageAvailableListener(reader -> onImageAvailable(), handler);
    }

    /**
     * Acquire the next {@link ImageWrapper} from the ImageReaderWrapper's queue
     *
     * @return next Image, Null if no images are available or the maximum number of
     * images is already held
     */
    public synchronized ImageWrapper acquireNextImage() {
        // Checked before touching the reader, which throws IllegalStateException once maxImages
        // are held. Returning null here records a pending callback instead.
        if(mHeldImagesNumber >= mImageReader.getMaxImages()) {
            mWaitingNumber += 1;

            return null;
        }
        Image image = mImageReader.acquireNextImage();
        if (image == null) return null;

        mHeldImagesNumber += 1;

        return new ImageWrapper(image);
    }

    /**
     * Acquire the latest {@link ImageWrapper} from the ImageReaderWrapper queue,
     * dropping older images.
     *
     * @return Latest Image, Null if no images are available or the maximum number of
     * images is already held
     */
    public synchronized ImageWrapper acquireLatestImage() {
        if(mHeldImagesNumber >= mImageReader.getMaxImages()) {
            mWaitingNumber += 1;

            return null;
        }
        Image image = mImageReader.acquireLatestImage();
        if (image == null) return null;

        mHeldImagesNumber += 1;

        return new ImageWrapper(image);
    }

    /**
     * Close the ImageReaderWrapper. This will cause all the {@link #onImageAvailable} will
     * stop
     */
    public synchronized void close(){
        // Clearing the listener makes replays already posted to the handler do nothing.
        mImageReader.close();

        mHeldImagesNumber = 0;
        mWaitingNumber = 0;

        mListener = null;
        mHandler = null;
    }

    /**
     * Get a {@link android.view.Surface} to produce images that may be
     * read by this ImageReaderWrapper.
     *
     * @return {@link android.view.Surface} object.
     */
    public Surface getSurface() {
        return mImageReader.getSurface();
    }

    /**
     * Type specific implementation of
     *
     * {@link ImageReader#newInstance(int, int, int, int)}
     */

    public static ImageReaderWrapper newInstance(int width, int height,
            int format, int maxImages) {
        return new ImageReaderWrapper(ImageReader.newInstance(width, height, format, maxImages));
    }
}
