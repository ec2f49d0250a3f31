package com.motorola.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Starts a YouTube live stream through the YouTube app's create-live-stream intent, as
 * MotoLiveStreamHelper does for Moto live stream.
 */
public class YouTubeLiveStreamHelper {
    private static final String TAG = YouTubeLiveStreamHelper.class.getSimpleName();
    private static final String PACKAGE_YOUTUBE = "com.google.android.youtube";
    private static final String YOUTUBE_LIVE_STREAM_ACTION =
            "com.google.android.youtube.intent.action.CREATE_LIVE_STREAM";

    /**
     * Create the YouTube live stream intent; the referrer tells YouTube who started it.
     */
    public static Intent createStreamIntent() {
        Intent intent = new Intent(YOUTUBE_LIVE_STREAM_ACTION).setPackage(PACKAGE_YOUTUBE);
        intent.putExtra(Intent.EXTRA_REFERRER_NAME,
                "android-app://" + CameraApp.getInstance().getPackageName());
        if (Util.DEBUG) {
            Log.d(TAG, "Created YouTube live intent: " + intent);
        }
        return intent;
    }

    /**
     * @return true when an activity of the YouTube app takes the live stream intent.
     */
    public static boolean isYouTubeLiveSupported() {
        Intent intent = new Intent(YOUTUBE_LIVE_STREAM_ACTION).setPackage(PACKAGE_YOUTUBE);
        List<ResolveInfo> list = CameraApp.getInstance().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean result = list != null && !list.isEmpty();
        if (Util.DEBUG) {
            Log.d(TAG, "is YouTube live supported: " + result);
        }
        return result;
    }
}
