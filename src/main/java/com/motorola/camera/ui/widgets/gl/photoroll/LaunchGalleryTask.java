/*
 * Builds, off the main thread, the intent that opens a captured photo or video in a gallery app,
 * then hands it to an ActivityStarter on the main thread. getGalleryIntent first tries a REVIEW
 * intent aimed at the package in PACKAGE_GOOGLE_PHOTOS, and falls back to a generic view intent or
 * a gallery-selector intent. Static helpers cache that package's installed version in a shared
 * array that the feature checks compare against, so cachePhotosVersion must run before those
 * checks give real answers. Other helpers add secure-mode extras, a brightness extra and a
 * rotation marker to launch intents.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.motorola.camera.ActivityStarter;
import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.R;
import com.motorola.camera.SecureMediaIdsManager;
import com.motorola.camera.Util;
import com.motorola.camera.provider.photos.PhotosProvider;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.shared.NotificationHelper;

import java.lang.reflect.Method;
import java.util.List;

public class LaunchGalleryTask extends AsyncTask<Void, Void, Util.ActivityLaunchRequestInfo> {

    private static final String TAG = LaunchGalleryTask.class.getSimpleName();

    private static final String ACTION_REVIEW = "com.android.camera.action.REVIEW";

    private final CameraData mData;
    private final ActivityStarter mActivityStarter;

    public LaunchGalleryTask(CameraData data, ActivityStarter activityStarter) {
        super();
        mData = data;
        mActivityStarter = activityStarter;
    }

    private static final String IMAGE = "image/*";
    private static final String VIDEO = "video/*";

    /**
     * Prefers the request aimed at the Photos package. When that yields null, because the data is
     * null or no matching activity resolved, it uses the generic request, which is never null.
     */
    private static Util.ActivityLaunchRequestInfo getGalleryIntent(CameraData data) {
        Util.ActivityLaunchRequestInfo launchIntent = getCameraRollLaunchRequest(data);
        if (launchIntent == null) {
            launchIntent = getDefaultGalleryLaunchRequest(data);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "getGalleryIntent result:" + launchIntent.intent);
        }
        return launchIntent;
    }

    private static Uri getIntentUri(CameraData data) {
        // Picks the images or video collection from the type string and appends the item id. For
        // example, an image with id 42 becomes the images content URI plus "/42".
        return getDataType(data).contains("image") ?
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String
                        .valueOf(data.getId())).build()
                :
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String
                        .valueOf(data.getId())).build();
    }

    public static String getDataType(CameraData data) {
        // Type 0 means image. Any other value, not only 1, is treated as video.
        return (data.getDataType() == 0 ? IMAGE : VIDEO);
    }

    private static List<ResolveInfo> getActivitiesForIntent(Intent intent) {
        PackageManager pm = CameraApp.getInstance().getPackageManager();
        // Returns every activity that can handle the intent, along with the filter that matched.
        return pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
    }

    @Override
    protected Util.ActivityLaunchRequestInfo doInBackground(Void... params) {
        if (Util.DEBUG) {
            Log.d(TAG, "Launch gallery: " + (mData == null ? "null" : mData.getUri()));
        }

        // Runs the package-manager queries here, off the main thread, because they can be slow.
        Util.ActivityLaunchRequestInfo galleryIntent = getGalleryIntent(mData);

        // The portrait notice is sent only when the resolved target is the Photos package.
        // Clearing the setting right after makes it show at most once.
        if (shouldShowPortraitNotification() && galleryIntent.intent.getPackage() != null &&
            PACKAGE_GOOGLE_PHOTOS.equals(galleryIntent.intent.getPackage())) {
            dispatchPortraitEditorNotification();
            SettingsManager.set(SettingsManager.FIRST_TIME_SHOW_PORTRAIT_EDITOR_NOTIFICATION, false);
        }

        return galleryIntent;
    }

    @Override
    protected void onPostExecute(Util.ActivityLaunchRequestInfo launchIntent) {
        // Runs on the main thread, so the activity is started from the UI side once the intent is
        // ready.
        mActivityStarter.startActivity(launchIntent);
        SettingsManager.set(SettingsManager.FIRST_TIME_GALLERY_USE, false);
    }

    private boolean shouldShowPortraitNotification() {
        CameraApp app = CameraApp.getInstance();
        // The checks short-circuit in order, so the provider lookup for the special type runs only
        // when the data is present, the feature is supported and the first-time flag is still set.
        return mData != null &&
                app.getAppFeatures().supports(AppFeatures.Feature.PORTRAIT_EDITOR_NOTIFICATION) &&
                SettingsManager.get(SettingsManager.FIRST_TIME_SHOW_PORTRAIT_EDITOR_NOTIFICATION).getValue() &&
                PhotosProvider.detectSpecialType(app, mData.getId()) == PhotosProvider.SpecialType.Portrait;
    }

    private void dispatchPortraitEditorNotification() {
        CameraApp app = CameraApp.getInstance();

        // Title
        String title = app.getString(R.string.title_portrait_edition_deprecated);

        // Description
        String description = app.getString(R.string.desc_portrait_edition_deprecated);
        Notification.BigTextStyle style = new Notification.BigTextStyle(); style.bigText(description);

        // Intent
        Intent intent = new Intent(ACTION_REVIEW);
        intent.setPackage(PACKAGE_GOOGLE_PHOTOS);
        intent.setDataAndType(mData.getUri(), getDataType(mData));

        NotificationHelper.notify(app, 100,
                NotificationHelper.createBuilder(app, NotificationHelper.getPhotosNotificationChannelID(
                        app, app.getString(R.string.notification_channel_name_photos)),
                        title, description, false,
                        true, style,
                        R.drawable.ic_camera_notification),
                intent);
    }

    private static Util.ActivityLaunchRequestInfo getCameraRollLaunchRequest(CameraData data) {
        Util.ActivityLaunchRequestInfo result = null;

        if (data != null) {
            Intent intent = new Intent(ACTION_REVIEW);
            final String dataType = getDataType(data);
            String packageName = null;

            if (data.getId() > 0) {
                // An item still being processed skips the package-manager query entirely. It is
                // sent straight to the Photos package with the processing URI as an extra and a
                // fixed JPEG type.
                if (data.isProcessingUri()) {
                    Uri processingUri = PhotosProvider.getProcessingUri(data.getId());
                    intent.putExtra(PHOTOS_PROCESSING_INTENT_EXTRA, processingUri);
                    intent.setPackage(PACKAGE_GOOGLE_PHOTOS);
                    intent.setDataAndType(data.getUri(), "image/jpeg");
                    addMediaIdsExtraForSecureLaunch(intent);

                    if (Util.DEBUG) {
                        Log.d(TAG, PHOTOS_PROCESSING_INTENT_EXTRA + "=" + processingUri.toString());
                    }

                    return  new Util.ActivityLaunchRequestInfo(intent, null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY, data.getOrientation());
                }

                // A positive id gets a concrete content URI plus the secure-mode extras. Ids of 0
                // or below get only a MIME type, so the intent is not tied to an item.
                intent.setDataAndType(getIntentUri(data), dataType);
                addMediaIdsExtraForSecureLaunch(intent);
            } else {
                intent.setType(dataType);
            }

            List<ResolveInfo> activities = getActivitiesForIntent(intent);
            if (activities.size() > 0) {
                // Every activity whose package name starts with the Photos package name sets the
                // target, so when several match, the last one in the list wins. With no match the
                // result stays null.
                for (ResolveInfo ri : activities) {
                    if ((ri.activityInfo != null) && (ri.activityInfo.packageName != null) &&
                            ri.activityInfo.packageName.startsWith(PACKAGE_GOOGLE_PHOTOS)) {
                        packageName = ri.activityInfo.packageName;
                        intent.setPackage(packageName);
                        result = new Util.ActivityLaunchRequestInfo(intent, null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY, data.getOrientation());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Camera launches google photos in secure mode if current camera is in secure mode.
     * @param intent intent.
     */
    private static void addMediaIdsExtraForSecureLaunch(Intent intent) {
        // Adds extras only while the app is in secure mode. The ids extra carries the media ids
        // currently held by SecureMediaIdsManager.
        if (CameraApp.getInstance().isSecure()) {
            intent.putExtra(SECURE_MODE_INTENT_EXTRA, true);
            intent.putExtra(SECURE_MODE_IDS_INTENT_EXTRA,
                    SecureMediaIdsManager.getInstance().getMediaIds());
        }
    }

    private static Util.ActivityLaunchRequestInfo getDefaultGalleryLaunchRequest(CameraData data) {
        Intent intent;
        // With no data, it opens a gallery app through the main-selector intent. Otherwise it
        // views the item's content URI in any capable app.
        if (data == null) {
            intent = Intent.makeMainSelectorActivity(
                    Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, getIntentUri(data));
        }
        // Orientation falls back to 0 when there is no data, so setupForRotation adds no rotation
        // marker.
        return new Util.ActivityLaunchRequestInfo(intent, null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY, data == null ? 0 : data.getOrientation());
    }

    public static boolean isGalleryAvailable(CameraData data) {
        // An item still processing is reported as available without resolving anything, matching
        // the direct Photos launch used for such items.
        if ((data != null) && data.isProcessingUri()) {
            return true;
        }
        PackageManager pm = CameraApp.getInstance().getPackageManager();
        // Resolving the full gallery intent means the answer covers the same fallback that a real
        // launch would use.
        Intent intent = getGalleryIntent(data).intent;
        ResolveInfo ri =
                pm != null && intent != null ? pm.resolveActivity(intent,
                        PackageManager.MATCH_ALL) : null;
        return ri != null;
    }

    private static final String PACKAGE_GOOGLE_PHOTOS = "com.google.android.apps.photos";

    // Photos version
    private static int[] mPhotosVersion = {0,0};
    private static final int MAJOR_VERSION = 0;
    private static final int MINOR_VERSION = 1;

    public static void cachePhotosVersion() {
        PackageManager pm = CameraApp.getInstance().getPackageManager();
        // Resetting both parts first means a missing or disabled package, or an unparseable
        // version, leaves the cached version at 0.0.
        mPhotosVersion[MAJOR_VERSION] = 0;
        mPhotosVersion[MINOR_VERSION] = 0;
        try {
            // On success ignore patch version, just check major and minor
            PackageInfo photosPkg = pm.getPackageInfo(PACKAGE_GOOGLE_PHOTOS, 0);
            // The limit of 3 keeps the patch part and anything after it in the third element. For
            // example, "4.12.0.rc" splits into "4", "12" and "0.rc".
            String[] split = photosPkg.versionName.split("\\.", 3);
            // A disabled package keeps the version at 0.0, so every feature check with a positive
            // major version fails.
            if (photosPkg.applicationInfo.enabled) {
                mPhotosVersion[MAJOR_VERSION] = Integer.parseInt(split[MAJOR_VERSION]);
                mPhotosVersion[MINOR_VERSION] = Integer.parseInt(split[MINOR_VERSION]);
            }
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            if (Util.DEBUG) {
                Log.w(TAG, "Photos app not found");
            }
        }
    }

    private static boolean isPhotosVersionSupported(int major, int minor) {
        // Compares the major part first, then the minor part. For example, a cached 3.5 passes a
        // check for (2, 11) because 3 > 2, but fails (3, 26) because 5 < 26.
        return mPhotosVersion[MAJOR_VERSION] > major ||
                (mPhotosVersion[MAJOR_VERSION] == major && mPhotosVersion[MINOR_VERSION] >= minor);
    }

    /**
     * Reads the static cache, so it reflects the last call to cachePhotosVersion, or 0.0 if that
     * was never called.
     */
    public static boolean isPhotosProcessingSupported() {
        return isPhotosVersionSupported(2, 11);
    }

    public static boolean isPhotosStabilizationSupported() {
        return isPhotosVersionSupported(3, 26);
    }

    // Intent extra for default screen brightness override
    public static final String EXTRA_BRIGHTNESS = "brightness";

    private static final String METHOD_POWER_MGR_AUTO_BRIGHTNESS = "getAutomaticScreenBrightness";

    public static void setBrightnessForLaunch(Intent intent, Activity activity) {
        // No brightness override on P and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return;
        }
        float brightness = getAutoBrightness(activity);
        // -1 signals that no brightness could be read, so the extra is added only when a value was
        // obtained.
        if (brightness > -1)
            intent.putExtra(EXTRA_BRIGHTNESS, brightness);
    }

    private static final String MOT_CAMERA = "motcamera";

    public static void setupForRotation(Util.ActivityLaunchRequestInfo launchRequestInfo, Activity activity) {
        // A non-zero orientation marks the intent by putting MOT_CAMERA in EXTRA_UID. Orientation
        // 0 leaves the intent unchanged.
        if (launchRequestInfo.orientation != 0)
            launchRequestInfo.intent.putExtra(Intent.EXTRA_UID, MOT_CAMERA);
    }

    @SuppressLint("PrivateApi")
    private static float getAutoBrightness(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        float ret = -1;
        try {
            int brightness;
            // In automatic mode the level comes from a PowerManager method reached through
            // reflection. In manual mode it comes from the brightness setting.
            if (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ==
                Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE)) {
                Method m = PowerManager.class.getDeclaredMethod(METHOD_POWER_MGR_AUTO_BRIGHTNESS);
                brightness = (Integer) m.invoke(pm);
            } else {
                brightness = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            }
            // Scales the 0–255 setting range to 0–1. For example, 128 gives about 0.502.
            ret = brightness / 255.0f;
            if (Util.DEBUG) Log.d(TAG, "getAutomaticScreenBrightness: " + brightness + " " + ret);
        } catch (NoSuchMethodException e) {
            if (Util.DEBUG) Log.d(TAG, "getAutomaticScreenBrightness: Method not found.");
        } catch (Settings.SettingNotFoundException e) {
            if (Util.DEBUG) Log.d(TAG, "getAutomaticScreenBrightness: Setting not found.");
        } catch (Exception e) {
            if (Util.DEBUG) Log.e(TAG, "Exception calling getAutomaticScreenBrightness", e);
        }
        return ret;
    }

    public static boolean isPhotosFiltersSupported() {
           return isPhotosVersionSupported(4, 1);
    }

    public static String getPackageGooglePhotos() { return PACKAGE_GOOGLE_PHOTOS; }

    // Extra carrying the processing URI of a photo that is still being processed
    private static final String PHOTOS_PROCESSING_INTENT_EXTRA = "processing_uri_intent_extra";

    // Extras for launching Photos in secure mode with the accessible media ids
    private static final String SECURE_MODE_INTENT_EXTRA =
            "com.google.android.apps.photos.api.secure_mode";
    private static final String SECURE_MODE_IDS_INTENT_EXTRA =
            "com.google.android.apps.photos.api.secure_mode_ids";

}
