/*
 * Hosts the post-processing engine as an Android service. onCreate builds a PostProcServiceImpl as
 * the binder and keeps an ICoProcServiceIntf view of that same binder. onBind hands the binder to
 * clients, and onUnbind deinitializes the implementation through that view.
 */
package com.motorola.camera.background.coprocessor.postproc

import android.content.Intent
import android.os.IBinder
import android.os.Process.THREAD_PRIORITY_BACKGROUND
import android.util.Log
import com.motorola.camera.background.common.ServiceBase
import com.motorola.camera.background.common.Utils
import com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf

class PostProcService : ServiceBase() {
    // the implementation
    lateinit var mImplIntf : ICoProcServiceIntf

    init {
        TAG = PostProcService::class.java.simpleName

        mStartMode = START_NOT_STICKY

        mAllowRebind = false
    }

    override fun onCreate() {
        super.onCreate()

        // Setting the priority without a thread id lowers the calling thread, which runs onCreate.
        android.os.Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND)

        mBinding = PostProcServiceImpl(baseContext)

        // mBinding must be assigned first, because asInterface wraps that binder.
        mImplIntf = ICoProcServiceIntf.Stub.asInterface(mBinding)
    }

    override fun onStartCommand(intent: Intent?,
                                flags: Int,
                                startId : Int) : Int {
        if (Utils.DEBUG) {
            Log.d(TAG, "onStartCommand(): flags=" + flags + " startId=" + startId)
        }

        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // intents are pending.
        return mStartMode
    }

    override fun onBind(intent: Intent): IBinder {
        if (Utils.DEBUG) {
            Log.d(TAG, "Calling onBind() Local")
        }

        return mBinding
    }

    override fun onDestroy() {
        if (Utils.DEBUG) {
            Log.d(TAG, "Calling OnDestroy Local")
        }

        super.onDestroy()
    }

    override fun onUnbind(intent: Intent): Boolean {
        if (Utils.DEBUG) {
            Log.d(TAG, "Calling onUnbind Local")
        }
        // mImplIntf is set in onCreate, which runs before any bind, so it is ready here.
        mImplIntf.deinitialize()
        return super.onUnbind(intent)
    }

    companion object {
        private val TAG = PostProcService::class.simpleName
    }
}
