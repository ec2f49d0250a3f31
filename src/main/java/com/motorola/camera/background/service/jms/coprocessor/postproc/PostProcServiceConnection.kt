/*
 * Connects the job manager to the post-processing coprocessor service and keeps track of whether
 * that connection is ready. start() binds the service under mBgLock and opens a fresh readiness
 * latch. The connection callback then initializes the remote side with the product and static
 * config, registers the client and marks the connection bound. It also releases anyone waiting on
 * the latch and asks the parent to schedule pending jobs for this identity. stop() undoes this:
 * when the start count drops to zero while bound, it unregisters, deinitializes, unbinds and stops
 * the service.
 */
package com.motorola.camera.background.service.jms.coprocessor.postproc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.motorola.camera.background.common.RegisteredProcDef
import com.motorola.camera.background.common.Utils.Companion.DEBUG
import com.motorola.camera.background.common.msg.IBgMsgIntf
import com.motorola.camera.background.common.msg.MsgType
import com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf
import com.motorola.camera.background.coprocessor.postproc.PostProcService
import com.motorola.camera.background.service.jms.JobMgrServiceImpl
import com.motorola.camera.background.service.jms.coprocessor.CoProcServiceConnectionBase
import com.motorola.camera.background.service.jms.coprocessor.CoProcServiceConnectionIntf

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * One instance serves one coprocessor identity; clientIdentity is what gets registered with the
 * remote service.
 */
class PostProcServiceConnection(val parent: JobMgrServiceImpl,
                                val context: Context?,
                                val identity: RegisteredProcDef,
                                val clientIdentity: RegisteredProcDef,
                                val serviceClientIntf: IBgMsgIntf,
                                val product: String,
                                val staticConfig: ByteArray) : CoProcServiceConnectionBase(context, identity, clientIdentity, serviceClientIntf), CoProcServiceConnectionIntf {
    var mService: ICoProcServiceIntf? = null
    /**
     * True only between a bind request and its connection callback; stop() clears it so a
     * connection that arrives late gets unbound instead of adopted.
     */
    var mBindingPending: Boolean = false
    var mServiceBound: Boolean = false
    /**
     * start() increments this only from zero, so it stays at 0 or 1; a repeated start() reports
     * success without binding again.
     */
    var mStartRefCount: Int = 0
    /**
     * Id returned by registerClient and later handed to unregisterClient, with -1 substituted when
     * it is null.
     */
    var mServiceClientId: Int? = -1
    /**
     * Milliseconds; used whenever waitForReady receives a negative timeout.
     */
    val START_COPROC_TIMEOUT = 5000L

    /**
     * Serves only as the monitor for synchronized blocks; lock() and unlock() are never called on
     * it here.
     */
    internal var mBgLock = ReentrantLock()

    override val serviceIntf: ICoProcServiceIntf?
        get() = mService

    /**
     * Only these five job-processing message types are routed to this connection.
     */
    override fun isMsgTypeSupported(msgType: MsgType): Boolean {
        return when (msgType) {
            MsgType.PROCESS_JOB,
            MsgType.PROCESS_JOB_COMPLETE,
            MsgType.CANCEL_JOB,
            MsgType.CANCEL_JOB_IMAGE,
            MsgType.PROCESS_JOB_IMAGE -> true
            else -> false
        }
    }

    override val isReady: Boolean
        get() = mServiceBound

    /**
     * For example, -1 becomes a 5000 ms wait; the result is re-read from isReady, so a timed-out
     * wait returns false.
     */
    override fun waitForReady(timeOut: Long): Boolean {
        var timeOutMs = timeOut
        if (timeOutMs < 0) {
            timeOutMs = START_COPROC_TIMEOUT
        }

        if (!isReady) {
            if (DEBUG) Log.d(TAG, "PostProcService: Waiting for ready")
            mCoProcReady.await(timeOutMs, TimeUnit.MILLISECONDS)
        }

        return isReady
    }


    override fun start(sync: Boolean): Boolean {
        var started: Boolean = false

        synchronized(mBgLock) {
            // An existing start means a bind is already pending or done, so nothing else is bound.
            if (mStartRefCount != 0) {
                started = true
            } else {
                if (!mServiceBound) {
                    if (DEBUG) Log.d(TAG, identity.givenName + ": starting service")
                    mBindingPending = true
                    // A new latch per bind keeps a countdown from an earlier connection from
                    // letting waiters pass early.
                    mCoProcReady = CountDownLatch(1)
                    val intent = Intent(context, PostProcService::class.java)
                    started = context?.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE) ?: false
                    // A failed bind clears the pending flag and leaves the count at zero, so the
                    // next start() tries again.
                    if (started) ++mStartRefCount else mBindingPending = false
                    if (DEBUG) Log.d(TAG, identity.givenName + ": service started")
                }
            }
        }

        // The wait runs outside the synchronized block because onServiceConnected needs mBgLock to
        // release the latch.
        if (sync && started) {
            if (DEBUG) Log.d(TAG, "PostProcService: waiting for ready")
            started = waitForReady(-1)
            if (DEBUG) Log.d(TAG, "PostProcService: ready = $started")
        }

        return started
    }

    override fun stop() {
        synchronized(mBgLock) {
            // Cleared first so a connection callback that arrives after this stop unbinds itself
            // rather than being adopted.
            mBindingPending = false
            --mStartRefCount
            // Negative counts are reset, e.g. a second stop() from 0 goes to -1 and back to 0.
            if (mStartRefCount <= 0) {
                mStartRefCount = 0
                if (mServiceBound) {
                    if (DEBUG) Log.d(TAG, "PostProcService stop() " + mServiceClientId)
                    // Unregistering and deinitializing are tried separately so a failure in the
                    // first does not skip the second, and unbinding always follows.
                    try {
                        if (DEBUG) Log.d(TAG, "PostProcService unregisterClient() $mServiceClientId")
                        mService?.unregisterClient(mServiceClientId ?: -1)
                    } catch (e: RemoteException) {
                        Log.e(TAG, "PostProcService unregisterClient() exception: $e")
                        e.printStackTrace()
                    }
                    try {
                        if (DEBUG) Log.d(TAG, "calling PostProcService deinitialize()")
                        mService?.deinitialize()
                        if (DEBUG) Log.d(TAG, "returned PostProcService deinitialize()")
                    } catch (e: RemoteException) {
                        Log.e(TAG, "BgService Message deinitialize() exception: $e")
                        e.printStackTrace()
                    }
                    if (DEBUG) Log.d(TAG, "PostProcServiceConnection: unbindService")
                    context?.unbindService(mServiceConnection)
                    mServiceBound = false

                    if (DEBUG) Log.d(TAG, "PostProcServiceConnection: stopService")

                    val intent = Intent(context, PostProcService::class.java)
                    context?.stopService(intent)
                }
            }
        }
    }

    /**
     * Unbinds without resetting mServiceBound, mStartRefCount or mService.
     */
    override fun cleanUp() {
        if (DEBUG) Log.d(TAG, "cleanUp")

        context?.unbindService(mServiceConnection)
    }

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            synchronized(mBgLock) {
                if (DEBUG) Log.d(TAG, "${identity.givenName}: onServiceConnected")

                // Adopts the binder only when a bind was requested and is not yet complete.
                if (!mServiceBound && mBindingPending) {
                    this@PostProcServiceConnection.mService = ICoProcServiceIntf.Stub.asInterface(iBinder)
                    try {
                        if (DEBUG) Log.d(TAG, "calling ${identity.givenName} initialize()")
                        mService?.initialize(product, staticConfig)
                        if (DEBUG) Log.d(TAG, "returned ${identity.givenName} initialize()")
                    } catch (e: Exception) {
                        if (e is RemoteException || e is IOException) {
                            Log.e(TAG, "${identity.givenName} initialize() exception: $e")
                            e.printStackTrace()
                        } else {
                            e.printStackTrace()
                        }
                    }

                    try {
                        if (DEBUG) Log.d(TAG, "calling ${identity.givenName} registerClient()")
                        this@PostProcServiceConnection.mServiceClientId = mService?.registerClient(mClientIntf as IBgMsgIntf, clientIdentity.id, clientIdentity.givenName.toString())
                        // The identity's instance takes the registered client id, or 0 when no id
                        // came back.
                        this@PostProcServiceConnection.identity.instance = mServiceClientId ?: 0
                        if (DEBUG) Log.d(TAG, "returned ${identity.givenName} registerClient() id:" + mServiceClientId)
                    } catch (e: RemoteException) {
                        Log.e(TAG, "${identity.givenName} registerClient() exception: $e")
                        e.printStackTrace()
                    }

                    // Marked bound even if initialize or registerClient threw.
                    mServiceBound = true
                    mBindingPending = false
                    if (mCoProcReady.count > 0) {
                        mCoProcReady.countDown()
                    }
                    if (DEBUG) Log.d(TAG, "onServiceConnected: Completed. PostProc is Ready.")

                    // Runs while mBgLock is still held, after waiters have been released.
                    restartJobs()
                } else if (!mBindingPending) {
                    // The connection is no longer wanted (stopped before it came up)
                    context?.unbindService(this)
                }
            }
        }

        // Resetting the count here means the next start() binds afresh instead of assuming the old
        // binding.
        override fun onServiceDisconnected(componentName: ComponentName) {
            if (DEBUG) Log.d(TAG, "${identity.givenName}: onServiceDisconnected: " + componentName.flattenToShortString())
            synchronized(mBgLock) {
                mServiceBound = false
                mService = null
                mStartRefCount = 0
            }
        }

        // Asks the parent to schedule the coprocessor job requests queued under this identity's
        // id.
        private fun restartJobs() {
            parent.schedulePendingCoProcJobRequest(identity.id)
        }
    }

    companion object {
        private val TAG = PostProcServiceConnection::class.simpleName
    }
}
