package com.motorola.camera.provider.photos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.motorola.camera.R;

/**
 * A simple activity redirecting the intent to photos target activity.
 */
public abstract class PhotosActivity extends Activity {

    protected static final String GOOGLE_PLAY_URI = "market://details?id=%s";

    private static final int REQUEST_TARGET = 1;

    /**
     * Invoked by system during activity creation
     *
     * @param savedInstanceState Last saved instance state for the activity
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // only start the target activity on first creation, not when restored
        if (savedInstanceState == null) {
            startTargetActivity();
        }
    }

    /**
     * Invoked by system when an activity started for result has finished
     *
     * @param requestCode Code the request had when started
     * @param resultCode Code result the activity finished with
     * @param data Data produced by the activity launched
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {

        // Other request codes are ignored, and the activity stays open for them.
        if (requestCode == REQUEST_TARGET) {
            // The target's result code and data go unchanged to whoever started this activity, so
            // it acts as a pass-through.
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Check whether a specific intent is supported
     *
     * @param intent An Intent describing the required specification
     * @return true if the intent is supported, false otherwise
     */
    private boolean supportsIntent(final Intent intent) {
        return getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_ALL) != null;
    }

    /**
     * Displays a toast indicating the feature is not supported
     */
    private void toastNotSupported() {
        Toast.makeText(this, R.string.dialog_activity_not_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * Start intent target activity for result
     */
    private void startTargetActivity() {
        final Intent intent = getIntent();
        if (intent != null) {

            final ComponentName componentName = getTargetComponent();

            // copy the original intent and redirect it to the target component
            final Intent targetIntent = new Intent(intent);
            // The copy keeps the caller's action, data and extras; only the component is replaced,
            // making the intent explicit.
            targetIntent.setComponent(componentName);

            // try to start target activity
            if (supportsIntent(targetIntent)) {
                // the result is forwarded in onActivityResult
                startActivityForResult(targetIntent, REQUEST_TARGET);
            } else {
                // otherwise fallback to Google Play Store activity
                final Uri googlePlayUri = getGooglePlayUri();
                if (googlePlayUri != null) {
                    final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
                    googlePlayIntent.setData(googlePlayUri);
                    if (supportsIntent(googlePlayIntent)) {
                        startActivity(googlePlayIntent);
                    } else {
                        toastNotSupported();
                    }
                } else {
                    toastNotSupported();
                }

                // No result will arrive on this path, so the activity closes right after starting
                // the store or showing the toast.
                finish();
            }
        } else {
            // Without a launching intent there is nothing to redirect, so the activity closes at
            // once.
            finish();
        }
    }

    /**
     * Retrieve the target component
     *
     * @return Component to wrap
     */
    protected abstract ComponentName getTargetComponent();

    /**
     * Retrieve the URI to find the target package on Google Play
     *
     * @return Uri used by Google Play, null if not defined
     */
    protected abstract Uri getGooglePlayUri();

}
