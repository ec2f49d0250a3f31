package com.motorola.camera.background.service.jms.coprocessor.saveimageService

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import com.motorola.camera.background.common.TaskId
import com.motorola.camera.shared.bgservice.BgJobConnectionIntf

/**
 * A connection to reach background processing service to schedule a background job
 * @constructor
 * @param connectionContext the context of the caller.
 * @param serviceComponentInfo the component information of the service to reach.
 * @param responseHandler the handler to process the different messages received.
 * @param listener Request to invoke when notifications are sent.
 */
class BgServiceConnection(
        val connectionContext: Context,
        val serviceComponentInfo: ComponentName,
        val responseHandler: Handler,
        val listener: BgJobConnectionIntf.TransferJobListener?) {

    private var isBound = false
    private var service: Messenger? = null
    private var messenger: Messenger? = null
    private var handlerThread: HandlerThread? = null

    /**
     * Indicates whether the connection is ready. Once the service to connect to is bound
     * this value is set to true.
     * @return true if the service connection is taken place.
     */
    fun isReady(): Boolean = isBound && service != null

    private val serviceConnection = object : ServiceConnection {
        // Runs asynchronously after bindService. Each connect starts a new reply thread, so
        // replies are handled off the caller's thread.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            this@BgServiceConnection.service = Messenger(service)
            isBound = true
            handlerThread = HandlerThread(TAG)
            handlerThread?.start()
            messenger = handlerThread?.let {
                Messenger(BgJobResponseHandler(it.looper))
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // This quits the reply thread, but messenger stays set. isReady turns false, so
            // processJob will not use it.
            handlerThread?.quitSafely()
            service = null
            isBound = false
        }
    }

    /**
     * Binding starts at construction but completes later. A processJob call made before
     * onServiceConnected reports a transfer error instead of sending.
     */
    init {
        val intent = Intent()
        intent.component = serviceComponentInfo
        connectionContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Inner class that will handle replies from the service being called.
     * @constructor
     * @param looper the looper to process the different messages received.
     */
    inner class BgJobResponseHandler(looper: Looper)
        : Handler(looper) {

        override fun handleMessage(msg: Message) {
            // The copy is needed because the looper recycles msg once handleMessage returns.
            // Forwarding msg itself would expose a recycled message.
            var message = Message.obtain(msg)
            message.what = msg.what
            message.data = msg.data
            // This lets TaskId parcelables in the bundle be unparcelled with the class loader that
            // loaded TaskId.
            message.data.classLoader = TaskId::class.java.classLoader
            try {
                // Only these replies are forwarded to the response handler
                when (msg.what) {
                    5 -> {
                        responseHandler.sendMessage(message)
                    }
                    7 -> {
                        responseHandler.sendMessage(message)
                    }
                    8 -> {
                        responseHandler.sendMessage(message)
                    }
                    else -> {
                        // Other codes fall to the base Handler, which ignores them.
                        super.handleMessage(msg)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error while handling Response from Service ", e)
            }
        }
    }

    /**
     * Sends a request to the service we are connected to.
     * @param what: the code message.
     * @param data: the data to send.
     */
    @Throws(RemoteException::class)
    fun processJob(what: Int, data: Bundle) {
        val msg = Message.obtain(null, what)
        msg.data = data
        // 1: transfer succeeded, 2: transfer failed
        val status: Int
        if (!isBound || service == null) {
            status = 2
        } else {
            msg.replyTo = messenger
            // A RemoteException from send propagates to the caller before any listener callback is
            // posted.
            service?.send(msg)

            status = 1
        }

        // The listener is notified only when the bundle holds a TaskId under "task_id". Otherwise,
        // neither success nor failure is reported.
        val taskId = msg.data.getParcelable<TaskId>("task_id")?.jobNum
        taskId?.let {
            // The callback runs on responseHandler's thread, after processJob returns.
            responseHandler.post(object : Runnable {
                override fun run() {
                    when (status) {
                        1 -> listener?.onJobTransferComplete(it)
                        2 -> listener?.onJobTransferError(it, Bundle.EMPTY)
                    }
                }
            })
        }

    }

    companion object {
        val TAG = BgServiceConnection::class.simpleName
    }

}
