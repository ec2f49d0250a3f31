/*
 * Loads a thumbnail bitmap for each media item off the main thread and hands it to every waiting
 * thumbnail view, running at most one background task per content Uri. Callers go through the
 * shared instance: loadThumbnail starts a LoadBitmapTask or attaches the caller to the task
 * already running for that Uri. cancelThumbnail detaches a caller and cancels the task once nobody
 * is waiting. When a task finishes, onPostExecute calls back into onBitmapLoaded, which delivers
 * the bitmap and drops the map entry. All access to the Uri-to-task map happens inside methods
 * synchronized on the manager.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Manage the creation of bitmaps for underlying thumbnails. By using
 * the same instance to create the thumbnail bitmaps, we can remove the
 * possible duplicate bitmap tasks.
 */
public class ThumbnailManager {
    private static final String TAG = ThumbnailManager.class.getSimpleName();
    private static final boolean USE_EXIF_INTERFACE = true;
    private static final int GIF_THUMBNAIL_HEIGHT = 1280;
    /**
     * Pending tasks keyed by the item's Uri; an entry lives from task creation until the bitmap is
     * delivered or the task is cancelled.
     */
    private Map<Uri, LoadBitmapTask> mLoadBitmapTaskMap = new HashMap<>();

    private ThumbnailManager() {
    }

    // singleton
    private final static ThumbnailManager sInstance = new ThumbnailManager();

    /**
     * Return the singleton instance of the thumbnail manager
     * @return instance of the manager
     */
    public static ThumbnailManager getInstance() {
        return sInstance;
    }

    /**
     * Duplicate requests are merged. For example, two views asking for the same Uri produce one
     * task whose waiting set holds both views, and both receive the same Bitmap instance.
     */
    public synchronized void loadThumbnail(iThumbnail thumbnail) {
        Uri uri = thumbnail.getCameraData().getUri();

        if (Util.DEBUG) Log.d(TAG, "loadThumbnail: " + uri);

        LoadBitmapTask task = mLoadBitmapTaskMap.get(uri);
        if (task == null) {
            if (Util.DEBUG) Log.d(TAG, "loadThumbnail: create task for " + uri);

            // The task is registered in the map right after it is started; the callback cannot run
            // before this finishes because onBitmapLoaded needs the same lock.
            task = new LoadBitmapTask(this, thumbnail);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mLoadBitmapTaskMap.put(uri, task);
        } else {
            task.mThumbnailList.add(thumbnail);
        }
    }

    /**
     * A task is only cancelled when its last waiting thumbnail is removed. With two waiters, the
     * first cancel leaves the task running for the other.
     */
    public synchronized void cancelThumbnail(iThumbnail thumbnail) {
        Uri uri = thumbnail.getCameraData().getUri();

        if (Util.DEBUG) Log.d(TAG, "cancelThumbnail: " + uri);

        LoadBitmapTask task = mLoadBitmapTaskMap.get(uri);
        if (task == null) {
            return;
        }

        task.mThumbnailList.remove(thumbnail);

        if (task.mThumbnailList.isEmpty()) {
            if (Util.DEBUG) Log.d(TAG, "cancelThumbnail: cancel task for " + uri);
            // Cancelling with false does not interrupt the decode; the background work may still
            // run, but onPostExecute then discards its result.
            task.cancel(false);
            mLoadBitmapTaskMap.remove(uri);
        }
    }

    /**
     * Cancels every pending task and forgets them all, so late results find no map entry and are
     * dropped.
     */
    public synchronized void cancelThumbnailTasks() {
        if (Util.DEBUG) Log.d(TAG, "cancelThumbnailTasks");

        for (LoadBitmapTask task : mLoadBitmapTaskMap.values()) {
            task.cancel(false);
        }

        mLoadBitmapTaskMap.clear();
    }

    /**
     * Notify the thumbnail manager when a Bitmap has been loaded.
     */
    private synchronized void onBitmapLoaded(Uri uri, Bitmap bitmap) {
        if (Util.DEBUG) Log.d(TAG, "onBitmapLoaded: " + uri);

        // A missing entry means the request was cancelled or cleared after the task finished, so
        // the result is ignored.
        LoadBitmapTask task = mLoadBitmapTaskMap.get(uri);
        if (task == null) {
            return;
        }

        if (bitmap != null) {
            if (Util.DEBUG) Log.d(TAG, "onBitmapLoaded: " + bitmap.getWidth()
                    + "x" + bitmap.getHeight());

            // The photo/video tag follows the same data-type test as doInBackground; any type
            // other than 0 is reported as VIDEO.
            ThumbnailType thumbnailType = task.mCameraData.getDataType() == 0
                    ? ThumbnailType.PHOTO : ThumbnailType.VIDEO;

            for (iThumbnail thumbnail : task.mThumbnailList) {
                if (thumbnail != null) {
                    thumbnail.setBitmap(bitmap, thumbnailType);
                }
            }
        }

        // The entry is removed even when decoding returned null, so the next loadThumbnail for
        // this Uri starts a fresh attempt.
        mLoadBitmapTaskMap.remove(uri);
    }

    /**
     * Loads photo and video thumbnail bitmaps. Falls back
     * to the media provider's thumbnail for the
     * CameraData's id when no other source is available.
     */
    private static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ThumbnailManager> mThumbnailManager;
        /**
         * Waiting thumbnails are held through a WeakHashMap-backed set, so a view that is garbage
         * collected drops out without an explicit cancel.
         */
        private final Set<iThumbnail> mThumbnailList =
                Collections.newSetFromMap(
                        new WeakHashMap<iThumbnail, Boolean>(1));
        /**
         * Captured from the first thumbnail; later waiters for the same Uri share this data.
         */
        private CameraData mCameraData;

        public LoadBitmapTask(ThumbnailManager thumbnailManager, iThumbnail thumbnail) {
            mThumbnailManager = new WeakReference<>(thumbnailManager);
            mThumbnailList.add(thumbnail);
            mCameraData = thumbnail.getCameraData();
        }

        /**
         * Runs on a pool thread and tries sources in order: the GIF loader or the EXIF-embedded
         * thumbnail, then the media provider's mini thumbnail. Data types other than 0 and 1 yield
         * null.
         */
        @Override
        protected Bitmap doInBackground(Void... unused) {
            if (Util.DEBUG) Log.d(TAG, "LoadBitmapTask.doInBackground");

            long startTime = SystemClock.uptimeMillis();

            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (mCameraData.getDataType() == 0) {
                // GIF files skip the EXIF path and are loaded through Util at a fixed 1280 height.
                if (mCameraData.getFileName().endsWith(".gif")) {
                    bitmap = Util.loadThumbnail(mCameraData.getFileName(),
                            GIF_THUMBNAIL_HEIGHT);
                } else {
                    bitmap = getThumbnailFromExif();
                }
                // Provider fallback, keyed by the item's id; its result is rotated using the
                // orientation stored in the media database.
                if (bitmap == null) {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(CameraApp.getInstance().getContentResolver(),
                            mCameraData.getId(), MediaStore.Images.Thumbnails.MINI_KIND, options);
                    if (bitmap != null) {
                        bitmap = correctRotation(bitmap);
                    }
                }
            } else if (mCameraData.getDataType() == 1) {
                // Videos only use the provider's mini thumbnail and get no rotation step.
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(CameraApp.getInstance().getContentResolver(),
                        mCameraData.getId(), MediaStore.Video.Thumbnails.MINI_KIND, options);
            }

            /*
             * Create a GL-safe bitmap if needed
             */
            if (bitmap != null && !GlToolBox.isBitmapSafe(bitmap)) {
                if (Util.DEBUG) Log.d(TAG, "LoadBitmapTask.doInBackground: Create GL-safe Bitmap");

                // The unsafe original is recycled after the copy is made, so only the new bitmap
                // leaves this method.
                Bitmap safeBitmap = GlToolBox.createSafeBitmap(bitmap);
                bitmap.recycle();
                bitmap = safeBitmap;
            }

            long duration = SystemClock.uptimeMillis() - startTime;

            if (Util.DEBUG) Log.d(TAG, "LoadBitmapTask.doInBackground dur("
                    + duration + ")");

            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (Util.DEBUG) Log.d(TAG, "LoadBitmapTask.onPostExecute: " + mCameraData.getUri());

            // A cancelled task delivers nothing, which keeps cancelThumbnail's map removal
            // consistent.
            if (isCancelled()) {
                return;
            }

            Uri uri = mCameraData.getUri();
            // The manager is reached through a weak reference; if it has been collected the bitmap
            // is simply not delivered.
            ThumbnailManager manager = mThumbnailManager.get();
            if (manager != null) {
                manager.onBitmapLoaded(uri, bitmap);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            if (Util.DEBUG) Log.d(TAG, "LoadBitmapTask.onCancelled: " + mCameraData.getUri());
        }

        /**
         * Reads the ORIENTATION column for this image id and rotates by it; if the row is missing
         * or the column lookup throws IllegalArgumentException, rotation stays 0.
         */
        private Bitmap correctRotation(Bitmap bitmap) {
            int rotation = 0;
            try {
                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                Uri uriThumbnail = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        mCameraData.getId());
                Cursor cursor = MediaStore.Images.Media.query(
                        CameraApp.getInstance().getContentResolver(),
                        uriThumbnail, orientationColumn);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        rotation = cursor.getInt(cursor.getColumnIndexOrThrow(
                                MediaStore.Images.Media.ORIENTATION));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) Log.d(TAG, "column index not found");
            }

            // Util.rotateImage is called for every result, including when rotation is 0.
            return Util.rotateImage(bitmap, rotation);
        }

        /**
         * Obtain the thumbnail from an image's EXIF interface, if mCameraData doesn't
         * contain the JPEG path we return null.
         */
        private Bitmap getThumbnailFromExif() {
            Bitmap thumbnail = null;

            if (USE_EXIF_INTERFACE) {
                try {
                    //init Exif reader
                    ExifInterface exif = new ExifInterface(mCameraData.getFileName());
                    byte[] thdata = exif.getThumbnail();
                    if (thdata != null) {
                        thumbnail = BitmapFactory.decodeByteArray(thdata, 0, thdata.length);
                    }

                    // An absent or undecodable embedded thumbnail returns null so the caller falls
                    // back to the provider.
                    if (thumbnail == null) {
                        return null;
                    } else {
                        int orientedDegree = 0;
                        // get Exif info
                        int exifOrien = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        if (Util.DEBUG) Log.d(TAG, "exif orien:" + exifOrien);
                        // Only the three plain rotation tags map to degrees; any other non-normal
                        // tag leaves orientedDegree at 0 and the bitmap is copied without turning.
                        if (ExifInterface.ORIENTATION_NORMAL != exifOrien) {
                            //degrees - rotation of the exif data
                            if (ExifInterface.ORIENTATION_ROTATE_90 == exifOrien) {
                                orientedDegree = 90;
                            } else if (ExifInterface.ORIENTATION_ROTATE_180 == exifOrien) {
                                orientedDegree = 180;
                            } else if (ExifInterface.ORIENTATION_ROTATE_270 == exifOrien) {
                                orientedDegree = 270;
                            }
                            Matrix mtx = new Matrix();
                            mtx.postRotate(orientedDegree);

                            // For example, a 160x120 thumbnail tagged ROTATE_90 comes back as
                            // 120x160.
                            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0,
                                    thumbnail.getWidth(), thumbnail.getHeight(), mtx, true);

                            if (null == thumbnail) {
                                return null;
                            }
                        }
                    }
                } catch (IOException e) {
                    // An unreadable file is logged and treated as having no EXIF thumbnail, so
                    // null is returned.
                    Log.w(TAG, "getThumbnailFromExif: thumbnail not available from Exif");
                }
            }

            return thumbnail;
        }
    }
}
