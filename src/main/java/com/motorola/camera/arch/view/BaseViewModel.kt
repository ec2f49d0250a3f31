package com.motorola.camera.arch.view

import android.content.Context
import android.content.Intent

/**
 * Base class for all ViewModels.
 */
abstract class BaseViewModel {
    /**
     * Called whenever underlying View's onCreate() callback is
     * called.
     */
    abstract fun onCreate(context: Context, intent: Intent? = null)

    /**
     * Called whenever underlying View's onResume() callback is
     * called.
     */
    abstract fun onResume(context: Context)

    /**
     * Called whenever underlying View's onPause() callback is
     * called.
     */
    abstract fun onPause(context: Context)

    /**
     * Called whenever underlying View's onDestroy() callback is
     * called.
     */
    abstract fun onDestroy(context: Context)

    /**
     * Unlike the other callbacks this receives no Context. The activity passes its intent through
     * unchanged, so it may be null.
     */
    abstract fun onNewIntent(intent: Intent?)
}
