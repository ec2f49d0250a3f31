/*
 * A base activity that forwards each lifecycle callback to the CameraApp singleton, so the app can
 * track the state of its activities. Create, start and resume call super first and then notify the
 * app. Stop and destroy notify the app first and run super last, so the app is told before the
 * framework's teardown runs.
 */
package com.motorola.camera;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public abstract class ActivityBase extends FragmentActivity
{
    protected static final String TAG = ActivityBase.class.getSimpleName();

    // onCreate phase



    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Util.DEBUG)
            Log.d(TAG, this + " onCreate");

        CameraApp.getInstance().onActivityCreate();
        // The window is handed over again in onResume, so the app holds the window of whichever
        // activity resumed most recently.
        CameraApp.getInstance().setActivityWindow(getWindow());
    }

    @Override
    protected void onDestroy()
    {
        if (Util.DEBUG)
            Log.d(TAG, this + " onDestroy");

        CameraApp.getInstance().onActivityDestroy();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (Util.DEBUG)
            Log.d(TAG, this + "   onPause");

        CameraApp.getInstance().onActivityPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (Util.DEBUG)
            Log.d(TAG, this + "   onResume");

        CameraApp.getInstance().onActivityResume();
        CameraApp.getInstance().setActivityWindow(getWindow());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (Util.DEBUG)
            Log.d(TAG, this + "  onStart");

        CameraApp.getInstance().onActivityStart();
    }

    @Override
    protected void onStop()
    {
        if (Util.DEBUG)
            Log.d(TAG, this + "  onStop");

        CameraApp.getInstance().onActivityStop();

        super.onStop();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    /**
     * Gives the simple class name plus the hash code, which tells activity instances apart in the
     * lifecycle debug logs.
     */
    @Override
    public String toString()
    {
        return "{" + this.getClass().getSimpleName() + ":" + hashCode() + "}";
    }

    @Override
    public int getDisplayId() {
        return getWindowManager().getDefaultDisplay().getDisplayId();
    }
}
