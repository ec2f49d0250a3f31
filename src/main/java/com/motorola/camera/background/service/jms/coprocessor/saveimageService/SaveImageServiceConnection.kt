/*
 * Links a save-image handler to a job manager service. The connection accepts only job processing
 * and cancel messages. On start, it registers the handler's message interface with the job manager
 * under the handler's own identity. It then hands the client message interface to the handler. A
 * connection has no coprocessor service interface, and stopping it only logs.
 */
package com.motorola.camera.background.service.jms.coprocessor.saveimageService

import android.content.Context
import android.os.RemoteException
import android.util.Log

import com.motorola.camera.background.common.RegisteredProcDef
import com.motorola.camera.background.common.Utils
import com.motorola.camera.background.common.msg.IBgMsgIntf
import com.motorola.camera.background.common.msg.MsgType
import com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf
import com.motorola.camera.background.service.jms.coprocessor.CoProcServiceConnectionBase
import com.motorola.camera.background.service.jms.coprocessor.CoProcServiceConnectionIntf

import jms.IJobMgrService

class SaveImageServiceConnection(val context: Context?,
                                 val identity: RegisteredProcDef,
                                 val clientIdentity: RegisteredProcDef,
                                 val serviceClientIntf: IBgMsgIntf,
                                 val pService: IJobMgrService
) : CoProcServiceConnectionBase(context,
                                identity,
                                clientIdentity,
                                serviceClientIntf),
    CoProcServiceConnectionIntf {

    /**
     * Built eagerly from the context with a non-null assertion, so a null context throws while the
     * connection is being constructed.
     */
    val mBgSaveServHndl = SaveImageServiceHandler(context!!)

    /**
     * Returns null on every call, so callers cannot reach a coprocessor service through this
     * connection.
     */
    override val serviceIntf: ICoProcServiceIntf?
        get () {
            return null
        }

    /**
     * Accepts the five job and job-image message types and rejects every other type.
     */
    override fun isMsgTypeSupported(msgType: MsgType): Boolean {
        return when (msgType) {
            MsgType.PROCESS_JOB,
            MsgType.PROCESS_JOB_COMPLETE,
            MsgType.CANCEL_JOB,
            MsgType.CANCEL_JOB_IMAGE,
            MsgType.PROCESS_JOB_IMAGE-> {
                true
            }
            else ->{
                false
            }
        }
    }

    @Throws(RemoteException::class)
    override fun start(sync: Boolean): Boolean {
        if (Utils.DEBUG) {
            Log.d(TAG, "start service")
        }
        // Registration uses the handler's identity rather than the identity passed to the
        // constructor.
        val saveImageServices = mBgSaveServHndl.identity()
        pService.registerClient(mBgSaveServHndl.msgIntf(),
                                saveImageServices.type,
                                saveImageServices.id,
                                saveImageServices.givenName)
        // Set only after registerClient returns, so start returns true whenever registration does
        // not throw.
        mBgSaveServHndl.setServiceInterface(serviceClientIntf)

        return true
    }

    /**
     * Logs only when debugging is on and leaves the handler registered with the job manager.
     */
    override fun stop() {
        if (Utils.DEBUG) {
            Log.d(TAG, "stop service")
        }
    }

    companion object {
        private val TAG = SaveImageServiceConnection::class.simpleName
    }
}
