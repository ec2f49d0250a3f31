package com.motorola.camera.background.coprocessor.postproc

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.motorola.camera.background.common.JobId
import com.motorola.camera.background.common.RegisteredProcDef
import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.TaskId
import com.motorola.camera.background.common.Utils
import com.motorola.camera.background.common.msg.IBgMsgIntf
import com.motorola.camera.background.common.msg.MsgProcessJobCompleteImage
import com.motorola.camera.background.common.msg.MsgProcessJobImage
import com.motorola.camera.background.common.msg.MsgProgressIndicator
import com.motorola.camera.background.common.msg.MsgType
import org.json.JSONException
import java.util.Collections

/**
 * This class implements the Post-processing JNI interface --- it is the glue layer between post-processing server
 * implementation and JNI, translating calls and dispatching to/from native implementation. This class has native
 * functions defined for use.
 *
 * @param context Application context.
 */

@Suppress("DEPRECATION")
class PostProcServiceJni(val context: Context?) : PostProcClient {
    /**
     * Pointer to the native context used by the JNI layer. Each instance holds its own.
     */
    var mNativeContext = 0L

    init {
        // Each instance starts without a native context.
        mNativeContext = 0L
    }

    // Interfaces of the registered clients; more than one may be bound at a time.
    private val clients = ArrayList<IBgMsgIntf?>()

    /**
     * Add a new client that may bind and unbind from this Post Processor Service.
     *
     * The client receives job progress and completion messages.
     *
     * @param client The Interface to the client.
     */
    fun addClient(client: IBgMsgIntf?) {
        // Duplicates are kept, so a client added twice gets every notification twice.
        clients.add(client)
    }

    /**
     * Delete a client from receiving Post Processor Notifications.
     *
     * @param client The Interface to the client.
     */
    fun deleteClient(client: IBgMsgIntf?) {
        // Removes every equal entry, including duplicates. A null argument removes the null
        // entries.
        clients.removeIf { it == client }
    }

    /** Native methods of the JNI module.
     * These methods dispatch work/tasks to the native post-processing implementation.
     *
     * @param   product Product identifier passed to the native layer.
     * @param   staticConfig Static configuration passed to the native layer.
     */
    external fun initialize(product: String, staticConfig: ByteArray): Int
    external fun deinitialize(): Int

    external fun processJob(jobid: JobId, jobDescription: String): Int
    external fun processJobCancel(jobid: JobId): Int



    /**
     * Handles job and control messages from clients.
     */
    inner class MsgHandler : IBgMsgIntf.Stub() {
        /**
         * The lock is this MsgHandler instance. msgIntf() creates a new handler per call, so calls
         * through different handlers are not serialized against each other.
         */
        @Synchronized
        override fun processMsg(caller: Int, type: MsgType, taskId: TaskId, msg: String,
                                retCode: ReturnCode): ReturnCode {
            var rc: ReturnCode

            when (type) {
                MsgType.PROCESS_JOB, MsgType.PROCESS_JOB_IMAGE -> {
                    // The raw message is kept as the rules. extractAppContext parses it again on
                    // completion.
                    val jobRequest = JobRequest(taskId, type , msg)
                    // Recorded before the native call, so a completion reported during processJob
                    // still finds the entry. A repeated taskId replaces the earlier request.
                    mJobsList.put(taskId, jobRequest)
                    // PROCESS_JOB messages are parsed as MsgProcessJobImage too.
                    val jobDescription = MsgProcessJobImage.parseMsg(msg).algContext
                    // A native code with no ReturnCode mapping becomes UNKNOWN_ERROR.
                    rc = ReturnCode.intToReturnCode(processJob(taskId.toJobId(), jobDescription)) ?: ReturnCode.UNKNOWN_ERROR
                    if (rc != ReturnCode.OK) {
                        // No need to show failed jobs in job list.
                        mJobsList.remove(taskId)
                    }
                }

                else -> {
                    Log.e(TAG, "processMsg: unknown type: " + type)
                    rc = ReturnCode.BAD_VALUE
                }
            }

            return rc
        }

        @Synchronized
        override fun processCtlMsg(caller: Int, type: MsgType, taskId: TaskId, msg: String,
                                   retCode: ReturnCode): ReturnCode {
            var rc: ReturnCode

            when(type) {
                MsgType.CANCEL_JOB, MsgType.CANCEL_JOB_IMAGE -> {
                    // Cancelling leaves the mJobsList entry in place. Only completion or cleanUp
                    // removes it.
                    rc = ReturnCode.intToReturnCode(processJobCancel(taskId.toJobId())) ?: ReturnCode.UNKNOWN_ERROR
                }

                else -> {
                    Log.e(TAG, "processCtlMsg: unknown type: " + type)
                    rc = ReturnCode.BAD_VALUE
                }
            }

            return rc
        }
    }


    /**
     * This map holds the job request. Entries must be removed when posting completion.
     * This cache is useful as tracking and sequencing jobs.
     */
    val mJobsList: MutableMap<TaskId, JobRequest> = Collections.synchronizedMap(mutableMapOf())

    data class JobRequest(
            val id: TaskId,
            val msgType: MsgType,
            val rules: String = "{}"
    )

    override fun msgIntf(): IBgMsgIntf? {
        // A new handler on every call, each with its own lock.
        return MsgHandler()
    }

    /**
     * Report progress of a job to all clients.
     *
     * @param jobId Identification of the job executed.
     * @param stepsCompleted Number of steps completed for this job.
     * @param stepsTotal Total number of steps.
     */
    override fun processJobProgress(jobId: JobId, stepsCompleted: Int, stepsTotal: Int) {
        if (Utils.DEBUG) {
            Log.d(TAG, "processJobProgress: $jobId $stepsCompleted/$stepsTotal")
        }

        // A RemoteException from one client is logged, and the others are still notified.
        for (intf in clients) {
            try {
                val msgData = MsgProgressIndicator.createMsg(stepsCompleted, stepsTotal)
                intf?.processCtlMsg(identity.id, MsgProgressIndicator().type, jobId.toTaskId(), msgData, ReturnCode.OK)
            } catch (se: RemoteException) {
                Log.e(TAG, "${identity.givenName} processJobProgress() exception: $se")
                Log.e(TAG, "Client is not available to send message to")
                se.printStackTrace()
            }
        }
    }


    /**
     * Find and capture the application context from the request.
     *
     * @param jobRequest Job Execution structure.
     * @return Application context if in request, otherwise the request rules or an empty string.
     */
    private fun extractAppContext(jobRequest: JobRequest?): String {
        // A null request gives "". A PROCESS_JOB request gives its raw message. A request whose
        // type matches MsgProcessJobImage gives the appContext field parsed from it.
        var appContext = jobRequest?.rules ?: ""

        if ((jobRequest != null) && (jobRequest.msgType == MsgProcessJobImage().type)) {
            appContext = MsgProcessJobImage.parseMsg(jobRequest.rules).appContext
        }
        return appContext
    }


    /**
     * Report status of a job executed by the JNI to all clients.
     *
     * @param   jobId The job run.
     * @param   returnCode Completion code of job run.
     * @param   resultDescription The result description to be decoded.
     */
    @Throws(JSONException::class)
    override fun processJobComplete(jobId: JobId, returnCode: ReturnCode, resultDescription: String) {
        // Without a context the completion is dropped, and the job stays in mJobsList.
        if (context == null) {
            return
        }

        if (Utils.DEBUG) {
            Log.d(TAG, "processJobComplete: $jobId returnCode=$returnCode resultDescription=$resultDescription")
        }

        val jobKey = jobId.toTaskId()

        // Check if job origin of the session that started this job was registered/processed
        if (mJobsList.containsKey(jobKey)) {
            val jobRequest = mJobsList[jobKey]

            // A JSONException from parsing leaves this method before the entry is removed. With no
            // clients nothing is parsed, and the entry is just removed.
            for (intf in clients) {
                try {
                    // Extract the resulting file ids from the result description.
                    var info = ResultDescParse(resultDescription)

                    var segment : ResultFidParse
                    val iter = info.imageResultFids?.iterator()

                    // iter is null when "imageResultFids" is missing or not an array. Nothing is
                    // sent then, but the job is still removed.
                    if (iter != null ) {
                        var msgData : String

                        // -1 stays when the array is empty. For example, {"imageResultFids": []}
                        // sends -1 for all five ids.
                        var jpeg : Long = -1
                        var thumb : Long = -1
                        var exif : Long = -1
                        var makernotes : Long = -1
                        var app6 : Long = -1

                        // The file ids of the last segment are reported.
                        while (iter.hasNext()) {
                            segment = iter.next()

                            jpeg = segment.jpeg
                            thumb = segment.thumb
                            exif = segment.exif
                            makernotes = segment.makernotes
                            app6 = segment.app6
                        }

                        val appContext = extractAppContext( jobRequest)

                        if (Utils.DEBUG) {
                            Log.d(TAG, "PostProcServiceJni -> (MsgProcessJobCompleteImage) Post Proc:ProcessJobCompleteImage")
                        }
                        msgData = MsgProcessJobCompleteImage.createMsg(appContext, resultDescription, jpeg, thumb, exif,
                                                                       makernotes, app6, returnCode)
                        intf?.processMsg(identity.id, MsgProcessJobCompleteImage().type, jobId.toTaskId(),
                                         msgData, ReturnCode.OK)
                    } else {
                        Log.e(TAG,"PostProcServiceJni -> (MsgProcessJobCompleteImage) NOT SENT")
                    }
                } catch (se: RemoteException) {
                    Log.e(TAG, "${identity.givenName} processJobComplete() exception: $se")
                    Log.e(TAG, "Client is not available to send message to")
                    se.printStackTrace()
                }
            }
            // All done, remove job from list of queued processed jobs.
            mJobsList.remove(jobKey)
        }

        if (Utils.DEBUG) {
            Log.d(TAG, "Job List size=" + mJobsList.size + " , " + mJobsList)
        }
    }

    fun cleanUp() {
        // Jobs cleared here are ignored if they complete later, because processJobComplete finds
        // no entry.
        mJobsList.clear()
    }


    companion object {
        // Used to load the 'bg-postproc-jni' library on application startup.
        init {
            // Runs once, when the class is first initialized, so the native methods are bound
            // before any instance exists.
            System.loadLibrary("bg-postproc-jni")
        }

        val TAG: String? = PostProcServiceJni::class.java.simpleName

        /**
         * Caller id and name used on every message this class sends to clients.
         */
        val identity = RegisteredProcDef.POST_PROCESS_SERVICE
    }
}
