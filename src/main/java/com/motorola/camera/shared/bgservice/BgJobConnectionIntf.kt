package com.motorola.camera.shared.bgservice

import android.os.Bundle

/**
 * The connection to the background job service, as its callers see it.
 */
interface BgJobConnectionIntf {
    /**
     * Told how the transfer of a job to the background service ended, as
     * jms.BgJobManager.TransferJobListener is.
     */
    interface TransferJobListener {
        fun onJobTransferComplete(taskId: Long)

        fun onJobTransferError(taskId: Long, bundle: Bundle)
    }
}
