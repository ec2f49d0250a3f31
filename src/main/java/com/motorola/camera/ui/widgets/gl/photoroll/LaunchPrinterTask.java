/*
 * Builds, off the main thread, an intent that sends a captured image to the printer app in
 * PACKAGE_POLAROID_APP, then starts it through the renderer on the main thread. It first looks for
 * an ACTION_SEND handler from that package that carries the image URI and file path. Otherwise it
 * falls back to an explicit intent for the app's known activity. canHandlePrintOpt separately
 * checks whether that activity is installed.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;

public class LaunchPrinterTask extends AsyncTask<Void, Void, Util.ActivityLaunchRequestInfo> {

    private static final String TAG = LaunchPrinterTask.class.getSimpleName();

    private final CameraData mData;
    private final iRenderer mRenderer;


    public LaunchPrinterTask(CameraData data, iRenderer renderer) {
        super();
        mData = data;
        mRenderer = renderer;
    }

    private static final String PACKAGE_POLAROID_APP = "com.polaroid.printermod";
    private static final String POLAROID_APP_MAIN =  "com.polaroid.printermod.activities.EffectImageActivity";
    private static final String IMAGE = "image/*";
    private static final String POLAROID_EXTRA_PATH = "edit_image";
    private static final String POLAROID_EXTRA_RECT = "edit_rect";
    /**
     * Returns true only when the package manager knows the exact component. A missing package or
     * activity returns false.
     */
    public static boolean canHandlePrintOpt(Context context) {
        final PackageManager pm = context.getPackageManager();
        final ComponentName cn = new
                ComponentName(PACKAGE_POLAROID_APP,POLAROID_APP_MAIN);

        try {
            pm.getActivityInfo(cn,0);
        } catch (PackageManager.NameNotFoundException e){
            return false;
        }
        return true;
    }


    /**
     * Falls back to the explicit-component request when no matching send handler was found, so the
     * result is never null.
     */
    private static Util.ActivityLaunchRequestInfo getPrinterIntent(CameraData data) {
        Util.ActivityLaunchRequestInfo launchIntent = getCameraPrintRequest(data);
        if (launchIntent == null) {
            launchIntent = getDefaultPrintLaunchRequest(data);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "getPrintIntent result:" + launchIntent.intent);
        }
        return launchIntent;
    }

    private static Uri getIntentUri(CameraData data) {
        // Only images (type 0) get a content URI. For any other type this returns null, and the
        // intent then carries a null data URI with an image MIME type.
        return data.getDataType() == 0 ?
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String
                        .valueOf(data.getId())).build() : null;
    }

    private static List<ResolveInfo> getActivitiesForIntent(Intent intent) {
        PackageManager pm = CameraApp.getInstance().getPackageManager();
        return pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
    }

    @Override
    protected Util.ActivityLaunchRequestInfo doInBackground(Void... params) {
        if(Util.DEBUG) {
            Log.d(TAG, "Launch printer: " + (mData == null ? "null" : mData.getUri()));
        }

        return getPrinterIntent(mData);
    }

    @Override
    protected void onPostExecute(Util.ActivityLaunchRequestInfo launchIntent) {
        mRenderer.startActivity(launchIntent);
    }

    private static Util.ActivityLaunchRequestInfo getCameraPrintRequest(CameraData data) {
        Util.ActivityLaunchRequestInfo result = null;

        if (data != null) {
            // check if there are any activities which support share intent with image as extra
            Intent intent = new Intent(Intent.ACTION_SEND);
            String packageName = null;
            if (data.getId() > 0) {
                // A positive id attaches the item's URI and its file path under the extra the
                // printer app reads. Ids of 0 or below get only the MIME type.
                intent.setDataAndType(getIntentUri(data), IMAGE);
                intent.putExtra(POLAROID_EXTRA_PATH, data.getFileName());
            } else {
                intent.setType(IMAGE);
            }

            List<ResolveInfo> activities = getActivitiesForIntent(intent);
            if (activities.size() > 0) {
                // Each activity whose package name starts with the printer package sets the
                // target, so the last match in the list wins. With no match the result stays null.
                for (ResolveInfo ri : activities) {
                    if ((ri.activityInfo != null) && (ri.activityInfo.packageName != null)
                            && ri.activityInfo.packageName.startsWith(PACKAGE_POLAROID_APP)) {
                        packageName = ri.activityInfo.packageName;
                        intent.setPackage(packageName);
                        result =new Util.ActivityLaunchRequestInfo(intent, null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.PRINTER, data.getOrientation());
                    }
                }
            }
        }
        return result;
    }

    private static Util.ActivityLaunchRequestInfo getDefaultPrintLaunchRequest(CameraData data) {
        Intent intent;
        intent = new Intent();
        // The explicit component carries no image data or path, so the app opens without the
        // captured image attached.
        intent.setComponent(new ComponentName(PACKAGE_POLAROID_APP,POLAROID_APP_MAIN));
        return new Util.ActivityLaunchRequestInfo(intent, null,
                Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.PRINTER, data == null ? 0 : data.getOrientation());
    }

}
