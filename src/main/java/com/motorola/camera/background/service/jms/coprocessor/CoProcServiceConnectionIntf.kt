/*
 * Defines how a coprocessor service connection is driven: start it, optionally synchronously,
 * where start may throw RemoteException, then check or await readiness, and finally stop and clean
 * it up.
 */
package com.motorola.camera.background.service.jms.coprocessor

import android.os.RemoteException

import com.motorola.camera.background.common.msg.MsgType
import com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf

interface CoProcServiceConnectionIntf {
    val isReady: Boolean
    @Throws(RemoteException::class)
    fun start(sync: Boolean): Boolean
    fun waitForReady(timeOutMs: Long): Boolean
    fun stop()
    fun cleanUp()
    val serviceIntf: ICoProcServiceIntf?
    fun isMsgTypeSupported(msgType: MsgType): Boolean
}
