/*
 * Declares the message types for a job executor: requests and control commands tagged with a
 * caller id, their acknowledgements, per-caller results, and a Done close command carrying a
 * CompletableDeferred reply.
 */
package com.motorola.camera.background.service.jms

import com.motorola.camera.background.service.jms.JobMgrScheduler.JobRequest
import com.motorola.camera.background.service.jms.JobMgrScheduler.JobResult
import kotlinx.coroutines.CompletableDeferred

sealed class ExecutorMsg {

    // Job request from a caller
    data class RequestMsg(val callerId: Int, val job: JobRequest) : ExecutorMsg()
    /**
     * Unlike ResultMsg, this acknowledgement carries no caller id.
     */
    data class RequestMsgAck(val results: JobResult) : ExecutorMsg()

    // Control msgs
    data class ControlMsg(val callerId: Int, val job: JobRequest) : ExecutorMsg()
    data class ControlMsgAck(val results: JobResult) : ExecutorMsg()

    // Job result for a caller
    data class ResultMsg(val callerId: Int, val results : JobResult) : ExecutorMsg()

    // Command to close
    data class Done(val ack : CompletableDeferred<Boolean>) : ExecutorMsg()

}
