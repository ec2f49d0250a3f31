package com.motorola.camera.background.coprocessor.postproc

import com.motorola.camera.background.common.JobId
import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.msg.IBgMsgIntf
import org.json.JSONException

/**
 * Classes that implements the Post-processing Service must implement
 * this interface.
 */
interface PostProcClient {
    /**
     * May return null. PostProcServiceJni never does. It builds a new MsgHandler on every call, so
     * each caller gets its own binder rather than a shared one.
     */
    fun msgIntf(): IBgMsgIntf?

    /**
     * A job has been completed by the Post-process component.
     *
     * @param jobId The job ID that originally launched this job.
     * @param returnCode The completion code of the job.
     * @param resultDescription A processing note to be communicated back to the client.
     */
    @Throws(JSONException::class)
    fun processJobComplete(jobId: JobId, returnCode: ReturnCode, resultDescription: String)

    /**
     * A job has progressed in its execution.
     *
     * @param jobId The job ID that originally Launched this job.
     * @param stepsCompleted The number of steps that have been completed.
     * @param stepsTotal The total number of steps.
     */
    fun processJobProgress(jobId: JobId, stepsCompleted: Int, stepsTotal: Int)
}
