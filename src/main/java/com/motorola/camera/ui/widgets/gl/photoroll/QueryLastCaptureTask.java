/*
 * Finds the most recent capture across the available storage locations. It queries the media store
 * for the newest image and the newest video in those locations' buckets, and returns whichever was
 * taken later, typed 0 for image and 1 for video. Bucket ids come from getSelectionArguments, and
 * the same selection and arguments serve both queries. Cancellation is checked before each query
 * and before the comparison, so a task cancelled early returns null.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Util;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An asynchronous task to query for last images and video in both internal and external storage.
 *
 */
public class QueryLastCaptureTask extends AsyncTask<Void, Void, CameraData> {
    private static final String TAG = QueryLastCaptureTask.class.getSimpleName();

    protected QueryLastCaptureTask() {
    }

    /***
     * Columns read from the media store.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns._ID,           // 0
            MediaStore.Images.ImageColumns.DATE_TAKEN,    // 1
            MediaStore.Images.ImageColumns.DATA,          // 2
    };

    private static final String OR = " OR ";
    /**
     * Each storage location adds one term. Two locations give "BUCKET_ID = ? OR BUCKET_ID = ?"
     * with two arguments.
     */
    private static final String SELECTION = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
    /**
     * Appending LIMIT 1 to the sort order makes the provider return at most one row: the newest by
     * date taken, with the higher _id breaking ties.
     */
    private static final String SORT = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, _id DESC LIMIT 1";

    @Override
    protected CameraData doInBackground(Void... voids) {

        if(Util.DEBUG) {
            Log.d(TAG, "doInBackground");
        }

        final ContentResolver cr = CameraApp.getInstance().getContentResolver();

        StringBuilder whereSelection = new StringBuilder(SELECTION);
        String[] selectionArgs = getSelectionArguments();
        // Runs one time fewer than there are arguments, because the builder already holds the
        // first term.
        for (int i = 0; i < selectionArgs.length - 1; i++) {
            whereSelection.append(OR).append(SELECTION);
        }

        CameraData currentImageData = null;
        if (!isCancelled()) {
            Cursor cursor = null;
            try {
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                            whereSelection.toString(), selectionArgs, SORT);
                // A null cursor or an empty result leaves the image entry null.
                if ((cursor != null) && cursor.moveToNext()) {
                    currentImageData = new CameraData(
                            ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID))),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN)),
                            0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        CameraData lastVideoData = null;
        if (!isCancelled()) {
            Cursor cursor = null;
            try {
                cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                            whereSelection.toString(), selectionArgs, SORT);
                if ((cursor != null) && cursor.moveToNext()) {
                    // Built against the video collection URI but read through PROJECTION and the
                    // image column constants, the same ones the image query uses.
                    lastVideoData = new CameraData(
                            ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID))),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN)),
                            1);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        CameraData data = null;
        if (!isCancelled()) {
            // The image wins only when it is strictly newer or when no video was found. For
            // example, an image at 2000 against a video at 1500 picks the image.
            if (currentImageData != null &&
                    lastVideoData != null &&
                    currentImageData.getDateTaken() > lastVideoData.getDateTaken() ||
                    currentImageData != null &&
                    lastVideoData == null) {
                data = currentImageData;
            } else if (currentImageData != null &&
                    currentImageData.getDateTaken() <= lastVideoData.getDateTaken() ||
                    currentImageData == null &&
                    lastVideoData != null) {
                data = lastVideoData;
            }
        }

        return data;
    }

    private String[] getSelectionArguments() {
        List<String> list = new ArrayList<String>();
        Set<StorageLocation> storageLocations = Storage.getStorageLocations();
        // Holds the shared set's lock while iterating, so other code that locks the same set
        // cannot change it meanwhile.
        synchronized (storageLocations) {
            if (!storageLocations.isEmpty()) {
                for (StorageLocation location : storageLocations) {
                    // Locations that are unavailable, have no URI, or have no resolvable path are
                    // skipped, so the array can be shorter than the set.
                    if (location.isAvailable() && (location.getUri() != null)) {
                        String path = Storage.getPath(location.getUri());
                        if (path != null) {
                            // Each argument is the decimal hashCode of the lowercased path, which
                            // the selection compares against BUCKET_ID. The fixed English locale
                            // keeps the lowercasing independent of the device locale.
                            list.add(String.valueOf(path.toLowerCase(Locale.ENGLISH).hashCode()));
                        }
                    }
                }
            }
        }
        return list.toArray(new String[0]);
    }
}
