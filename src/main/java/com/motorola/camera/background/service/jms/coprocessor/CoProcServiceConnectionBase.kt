/*
 * Bridges callbacks from a coprocessor service to a client's message interface. Its binder stub
 * passes each message or control message, with all arguments unchanged, to the interface given to
 * the constructor. A RemoteException from that call becomes UNKNOWN_ERROR; otherwise the stub
 * returns OK. The readiness and cleanup members here do nothing real and are open so a subclass
 * can supply real behaviour.
 */
package com.motorola.camera.background.service.jms.coprocessor

import android.content.Context
import android.os.RemoteException
import android.util.Log

import com.motorola.camera.background.common.RegisteredProcDef
import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.TaskId
import com.motorola.camera.background.common.msg.IBgMsgIntf
import com.motorola.camera.background.common.msg.MsgType

import java.util.concurrent.CountDownLatch

abstract class CoProcServiceConnectionBase(
    context: Context?,
    identity: RegisteredProcDef,
    clientIdentity: RegisteredProcDef,
    serviceClientIntf: IBgMsgIntf
) {
    /**
     * Not assigned in this class, so reading it before a subclass sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mCoProcReady: CountDownLatch
    open val mClientIntf: IBgMsgIntf.Stub = object : IBgMsgIntf.Stub() {
        override fun processMsg(
            caller: Int,
            type: MsgType,
            taskId: TaskId,
            msg: String,
            retCode: ReturnCode
        ): ReturnCode {
            try {
                // The exception is caught here so it does not pass back across the binder to the
                // service that called in.
                serviceClientIntf.processMsg(caller, type, taskId, msg, retCode)
            } catch (e: RemoteException) {
                Log.e(TAG, identity.givenName + " processMsg() exception: " + e)
                e.printStackTrace()
                return ReturnCode.UNKNOWN_ERROR
            }
            return ReturnCode.OK
        }

        override fun processCtlMsg(
            caller: Int,
            type: MsgType,
            taskId: TaskId,
            msg: String,
            retCode: ReturnCode
        ): ReturnCode {
            try {
                // Control messages go through the same forward-and-map path as processMsg.
                serviceClientIntf.processCtlMsg(caller, type, taskId, msg, retCode)
            } catch (e: RemoteException) {
                Log.e(TAG, identity.givenName + " processCtlMsg() exception: " + e)
                e.printStackTrace()
                return ReturnCode.UNKNOWN_ERROR
            }
            return ReturnCode.OK
        }
    }


    open val isReady: Boolean
        get() {
            // Default reports ready at once, so callers never wait unless a subclass overrides
            // this.
            return true
        }

    open fun waitForReady(timeOutMs: Long): Boolean {
        // Ignores timeOutMs and returns true without blocking.
        return true
    }

    open fun cleanUp() {}

    companion object {
        private val TAG = CoProcServiceConnectionBase::class.simpleName
    }
}
