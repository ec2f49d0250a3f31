/*
 * Starts loading photo filters on a new background thread, so run returns without waiting for the
 * load to finish.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.util.Log;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.provider.photos.PhotosFiltersManager;

public class FiltersInitRunnable
    extends CameraRunnable
{

    private final static String TAG = FiltersInitRunnable.class.getSimpleName();

    public FiltersInitRunnable()
    {
        super();
    }

    @Override
    public void run(StateKey stateKey, FsmContext attachment, Object arg)
    {
        super.run(stateKey, attachment, arg);

        // Load filters from photos in background
        new Thread(this::loadFilters).start();
    }

    private void loadFilters()
    {
        // A failed load is only logged as a warning. No trigger is sent either way, so this class
        // never reports the outcome to the state machine.
        boolean loadSuccessful = PhotosFiltersManager.loadFilters();
        if (!loadSuccessful)
        {
            Log.w(TAG, "Unable to load filters from Photos, mode will be unavailable");
        }
    }
}
