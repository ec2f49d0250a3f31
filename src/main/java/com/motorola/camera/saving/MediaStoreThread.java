/*
 * Holds an unstable ContentProviderClient for the MediaStore external images URI, acquired through
 * the application's ContentResolver. reconnectContentClient runs release, then a pause of up to
 * 300 ms, then a fresh acquire. getContentClient returns the client that was last acquired, or
 * null before the first connect.
 */
package com.motorola.camera.saving;

import android.content.ContentProviderClient;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

/**
 * Thread that connects / disconnects to the MediaStore.
 */
public class MediaStoreThread extends HandlerThread {
    private static final String TAG = MediaStoreThread.class.getSimpleName();

    private ContentProviderClient mContentClient;

    final Object mLock = new Object();

    public MediaStoreThread() {

        super(TAG);
    }

    public ContentProviderClient getContentClient() {

        return mContentClient;
    }

    public void reconnectContentClient() {

        releaseContentClient();

        try {
            // Waits on mLock for at most 300 ms between release and acquire. An interrupt ends the
            // wait early, and the reconnect still goes ahead.
            synchronized (mLock) {
                mLock.wait(300);
            }
        } catch (InterruptedException e) {
            // Do nothing
        }

        connectContentClient();
    }

    public void releaseContentClient() {

        if (mContentClient != null) {
            try {
                // An IllegalStateException from release is ignored, so a reconnect still reaches
                // connectContentClient.
                boolean result = mContentClient.release();

                if (Util.DEBUG) {
                    Log.d(TAG, "releaseContentClient: " + result);
                }
            } catch (IllegalStateException e) {
                // Do nothing
            }
        }
    }

    public void connectContentClient() {

        if (Util.DEBUG) {
            Log.d(TAG, "connectContentClient");
        }

        // The new client replaces the field without releasing the old one, which is why
        // reconnectContentClient releases first.
        mContentClient = CameraApp.getInstance().getContentResolver()
                .acquireUnstableContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (Util.DEBUG) {
            Log.d(TAG, "connectContentClient connected");
        }
    }
}
