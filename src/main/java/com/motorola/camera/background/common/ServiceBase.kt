package com.motorola.camera.background.common

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

open class ServiceBase : Service() {

    /**
     * A var so that subclasses can replace the tag. simpleName is nullable.
     */
    var TAG = ServiceBase::class.simpleName

    /**
     * With START_NOT_STICKY the system does not recreate the service after killing it unless start
     * intents are pending. Subclasses may change this before onStartCommand returns.
     */
    var mStartMode: Int = START_NOT_STICKY              // indicates how to behave if the service is killed
    // Set in subclasses to the instance of the subclass IBinder implementation
    lateinit var mBinding: IBinder
    var mAllowRebind: Boolean = false  // indicates whether onRebind should be used

    // Called when the service is first created
    override fun onCreate() {
        if (Utils.DEBUG) Log.d(TAG, "onCreate()")
        super.onCreate()

    }

    // Called when a client (another component, AM... anything using this service) calls
    // startService()
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (Utils.DEBUG) Log.d(TAG, "onStartCommand(): flags=$flags startId=$startId")
        // The value from super is ignored; mStartMode alone decides restart behaviour.
        super.onStartCommand(intent, flags, startId)
        return mStartMode
    }

    // Called when a client (another component, AM... anything using this service) uses
    // bindService()
    override fun onBind(intent: Intent): IBinder {
        // If a subclass has not assigned mBinding before the first bind, reading it throws
        // UninitializedPropertyAccessException.
        if (Utils.DEBUG) Log.d(TAG, "onBind()")
        // mBinding was set in subclass.
        return mBinding
    }

    // Called when all clients (another component, AM... anything using this service)
    // are disconnected from this service by using unbindService()
    override fun onUnbind(intent: Intent): Boolean {
        if (Utils.DEBUG) Log.d(TAG, "onUnbind()")
        // Returning true makes the system call onRebind for clients that bind later.
        return mAllowRebind
    }

    // A client (another component, AM... anything using this service) is connected to
    // the service, again using bindService()
    override fun onRebind(intent: Intent?) {
        if (Utils.DEBUG) Log.d(TAG, "onRebind()")
        super.onRebind(intent)
    }

    // Called when the service is no longer in use/shutting down
    override fun onDestroy() {
        if (Utils.DEBUG) Log.d(TAG, "onDestroy()")
        super.onDestroy()
    }
}
