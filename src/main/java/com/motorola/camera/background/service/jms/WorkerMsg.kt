package com.motorola.camera.background.service.jms

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel

/**
 * Messages a worker consumes. Sealed, so a `when` over them must cover every case. Done carries a
 * deferred that the sender can await as acknowledgement.
 */
sealed class WorkerMsg {
    /**
     * Paired job request to be processed.
     */
    data class RequestMsg(
        val job: JobMgrScheduler.JobRequest,
        val resultChannel: SendChannel<ExecutorMsg>?,
    ) : WorkerMsg()

    /**
     * Paired control request to be processed.
     */
    data class ControlMsg(
        val job: JobMgrScheduler.JobRequest,
        val resultChannel: SendChannel<ExecutorMsg>?,
    ) : WorkerMsg()

    /**
     * Process this result now.
     */
    data class ResultMsg(
        val result: JobMgrScheduler.JobResult,
    ) : WorkerMsg()

    /**
     * Done processing; exit now.
     */
    data class Done(
        val ack: CompletableDeferred<Boolean>,
    ) : WorkerMsg()
}
