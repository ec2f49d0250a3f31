/*
 * Deletes one or more captured media items in the background: for each item it removes the
 * content-provider row and then the file on disk, and when done it posts a DELETE_COMPLETED
 * notification.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeletePhotoTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = DeletePhotoTask.class.getSimpleName();

    private List<CameraData> mData;

    public DeletePhotoTask(CameraData data) {
        mData = Collections.singletonList(data);
    }

    public DeletePhotoTask(List<CameraData> data) {
        // Copying the list means later changes the caller makes to its own list do not change
        // which items get deleted.
        mData = new ArrayList<CameraData>(data);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int deleteCount = 0;

        if(Util.DEBUG) {
            Log.d(TAG, "delete photo(s): " + Arrays.toString(mData.toArray()));
        }

        ContentResolver cr = CameraApp.getInstance().getContentResolver();

        for (CameraData data : mData) {
            // Adds the number of rows the resolver removed for this URI. The file below is still
            // deleted when this returns 0.
            deleteCount += cr.delete(data.getUri(), null, null);

            File file = new File(data.getFileName());
            if (file.exists()) {
                if (!file.delete()) {
                    Log.e(TAG, "Deletion of file " + file.getName() + " failed");
                }
            }
        }
        // True only when the row count equals the item count. For example, 3 items with one row
        // already gone gives 2, which is not 3, so the result is false. Failed file deletions do
        // not affect the result.
        return (deleteCount == mData.size());
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if(Util.DEBUG) {
            Log.d(TAG, "deleted photo(s) " + Arrays.toString(mData.toArray()) + ": " + result);
        }

        // Posted whatever the result was, so listeners hear of completion even when some rows were
        // not removed.
        Notifier.getInstance().postNotify(Notifier.TYPE.DELETE_COMPLETED, null);
    }

}
