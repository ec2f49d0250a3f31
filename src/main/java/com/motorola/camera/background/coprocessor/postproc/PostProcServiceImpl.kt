package com.motorola.camera.background.coprocessor.postproc

import android.content.Context
import android.os.Process
import android.util.Log
import com.motorola.camera.background.common.Priority
import com.motorola.camera.background.common.RegisteredProcDef
import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.TaskId
import com.motorola.camera.background.common.Utils
import com.motorola.camera.background.common.msg.IBgMsgIntf
import com.motorola.camera.background.common.msg.MsgType
import com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select

/**
 * Implementation of post-process service. The [identity] is needed to I.D. this service from
 * other services for request results
 */
class PostProcServiceImpl(context: Context) : ICoProcServiceIntf.Stub(), CoroutineScope {

    /**
     * rules defaults to "{}", an empty JSON object, when none is supplied, as with cancel jobs.
     */
    data class JobRequest(
        val id: TaskId,
        val msgType: MsgType,
        val rules: String = "{}",
        val priority: Priority = Priority.DEFAULT
    )

    /**
     * Pairs a finished job with the native return code, for the executor's results clause.
     */
    data class JobResult(
        val job: JobRequest,
        val result: ReturnCode
    )

    override fun getPid(): Int {
        return Process.myPid()
    }

    enum class STATE {
        INITIALIZED, DEINITIALIZED
    }

    /**
     * jobs tracks the JobRequests submitted by this client that have not yet completed.
     */
    data class Client(
        val client : IBgMsgIntf?,
        val id : Int,
        val name : String = "<unknown client>",
        var jobs: MutableList<JobRequest>,
        var priority: Priority = Priority.DEFAULT
    )

    /**
     * Guards every entry point. Only initialize() and deinitialize() change it, and both do so
     * under the service lock.
     */
    var mState = STATE.DEINITIALIZED
    // Map of clients
    var mClientMap = mutableMapOf<Int, Client>()
    var mJni = PostProcServiceJni(context)


    /**
     * Coroutines for serially processing [JobRequest]
     *
     * Channels modeling a FIFO for incoming [JobRequest]s:
     * Producers: Receive JobRequest RPC from the messaging thread
     * Consumers: Uses a single executor coroutine to send [JobRequest]s to job workers
     */
    private val mJobChannelCapacity = 50
    /**
     * Capacity 50. Once 50 requests are queued and unread, send suspends, and the runBlocking
     * caller in handleProcessJob blocks its thread until the executor takes one.
     */
    val mJobRequestsFifo = Channel<JobRequest>(capacity = mJobChannelCapacity)
    val mJobCancelsFifo = Channel<JobRequest>(capacity = mJobChannelCapacity )

    /**
     * Channels modeling a FIFO for jobs ready to work awaiting the worker
     */
    private val mWorkerChannelCapacity = 1
    /**
     * With one worker and capacity 1, at most one job waits ahead of the busy worker. The
     * executor's send then suspends, so later jobs stay queued in mJobRequestsFifo.
     */
    val mWorkerRequestsFifo = Channel<JobRequest>(capacity = mWorkerChannelCapacity )
    val mWorkerCancelsFifo = Channel<JobRequest>(capacity = mWorkerChannelCapacity )
    /**
     * Producer-consumer fifo between worker and server
     */
    val mJobResultsFifo = Channel<JobResult>(capacity = mJobChannelCapacity )

    /**
     * Coroutine job to keep state of this coroutine
     */
    private var mCoroutineJob = kotlinx.coroutines.Job()
    /**
     *  Job to hang all coroutines off of
     */
    override val coroutineContext: CoroutineContext
        get() = mCoroutineJob

    /**
     * Attempt to shutdown all coroutines launched using this object
     */
    fun close() {
        // Cancelling the parent Job cancels every coroutine launched from this scope, since the
        // scope's context is that Job.
        mCoroutineJob.cancel()
    }

    private val mNumJobWorkers = 1

    /**
     * Starts a worker coroutine to handle each channel
     */
    private fun initializeCoroutines() {
        if (!mCoroutineJob.isActive) mCoroutineJob = kotlinx.coroutines.Job()
        // mNumJobWorkers is 1, so exactly one worker shares the worker channels.
        for (index in 0 until mNumJobWorkers) {
            worker(
                mWorkerRequestsFifo,
                mWorkerCancelsFifo,
                mJobResultsFifo
            )
        }
        // Start the executor (single for now)
        executor(
            mJobRequestsFifo,
            mJobCancelsFifo,
            mWorkerRequestsFifo,
            mWorkerCancelsFifo,
            mJobResultsFifo
        )
    }

    /**
     * Stops all coroutines
     */
    private fun deinitializeCoroutines() {
        // Cancel the coroutine job hierarchy
        coroutineContext.cancelChildren()
        // cancelChildren leaves the parent Job active. close() cancels the parent as well.
        close()
    }

    private  fun worker(jobRequests: ReceiveChannel<JobRequest>,
                jobCancels: ReceiveChannel<JobRequest>,
                jobResults: SendChannel<JobResult>
        ): Job {
            return launch {
                val TAG = PostProcServiceImpl::class.simpleName + ".worker"
                while (true) {
                    // When both channels have an item, select takes the first listed clause, so a
                    // pending request is taken before a pending cancel.
                    select <Unit>{
                        jobRequests.onReceive { job ->
                            if (Utils.DEBUG) {
                                Log.d(TAG, "working on request job id=${job.id} priority=${job.priority}")
                            }
                            // Process the job
                            val result: ReturnCode = mJni.msgIntf()?.processMsg(
                                identity.id,
                                job.msgType,
                                job.id,
                                job.rules,
                                ReturnCode.OK
                            )
                                // Should never reach here
                                ?: ReturnCode.UNKNOWN_ERROR

                            // Send the results to the executor
                            jobResults.send(JobResult(job, result))
                            if (Utils.DEBUG) {
                                Log.d(TAG, "sent JobResult")
                            }
                        }

                        jobCancels.onReceive { job ->
                            if (Utils.DEBUG) {
                                Log.d(TAG, "working on cancel job id=${job.id}")
                            }
                            // Process the job
                            val result: ReturnCode = mJni.msgIntf()?.processCtlMsg(
                                identity.id,
                                job.msgType,
                                job.id,
                                job.rules,
                                ReturnCode.OK
                            )
                            // Should never reach here
                                ?: ReturnCode.UNKNOWN_ERROR

                            // Send the results to the executor
                            jobResults.send(JobResult(job, result))
                            if (Utils.DEBUG) {
                                Log.d(TAG, "cancel sent JobResult")
                            }
                        }
                    }
                }
            }
        }



    // Schedules coroutine requests from [jobRequests] to [workerJobRequests] to send to job workers
    private fun executor(jobRequests: ReceiveChannel<JobRequest>,
                         jobCancels: ReceiveChannel<JobRequest>,
                         workerJobRequests: SendChannel<JobRequest>,
                         workerJobCancelRequests: SendChannel<JobRequest>,
                         workerResults: ReceiveChannel<JobResult>
        ): Job {
            return launch {
                val TAG = PostProcServiceImpl::class.simpleName + ".executor"
                while (true) {
                    // select is biased to clause order: worker results, then new requests, then
                    // cancels. While the body of a taken clause is suspended in send, the other
                    // channels are not drained.
                    select <Unit> {
                        // Results are only logged here. A job leaves Client.jobs only when
                        // handleJobComplete later receives the completion message.
                        workerResults.onReceive { result ->
                            if (Utils.DEBUG) {
                                Log.d(TAG, "job id=${result.job.id} with  results=${result.result}")
                            }
                            if (Utils.DEBUG) {
                                Log.d(TAG, "removed job id=${result.job.id}")
                            }
                        }

                        // Adds incoming job requests. If all workers are busy, the Channel's
                        // capacity takes effect and blocks the coroutine
                        jobRequests.onReceive { job ->
                            if (Utils.DEBUG) {
                                Log.d(TAG, "added job id=${job.id}")
                            }
                            // Need the job worker's channel to have only one item so this floor-handoff
                            // can take effect as intended
                            workerJobRequests.send(job)
                            if (Utils.DEBUG) {
                                Log.d(TAG, "sent JobRequest to worker")
                            }
                        }

                        // Adds incoming cancel requests. If all workers are busy, the Channel's
                        // capacity takes effect and blocks the coroutine
                        jobCancels.onReceive { job ->
                            if (Utils.DEBUG) {
                                Log.d(TAG, "cancelling job id=${job.id}")
                            }
                            // Need the job worker's channel to have only one item so this floor-handoff
                            // can take effect as intended
                            workerJobCancelRequests.send(job)
                            if (Utils.DEBUG) {
                                Log.d(TAG, "sent cancel JobRequest to worker")
                            }
                        }
                    }
                }
            }
    }

    /**
     * Called by client to initialize.
     * @param   product
     * @param   staticConfig    Contents of static configuration file (if any)
     * @return  OK - initialization complete, FAILED_TRANSACTION - otherwise
     */
    @Synchronized
    override fun initialize(product: String, staticConfig: ByteArray): ReturnCode {
        if (Utils.DEBUG) {
            Log.d(TAG, "initialize()")
        }

        // Check if we've already been initialized first
        if (mState == STATE.INITIALIZED) {
            Log.e(TAG, "initialize: service already initialized")
            // A second initialize() is rejected without touching the native side.
            return ReturnCode.FAILED_TRANSACTION
        }

        // The native result is an ordinal into ReturnCode.values(). A value outside the enum's
        // range throws ArrayIndexOutOfBoundsException instead of mapping to a failure code.
        val ret = ReturnCode.values()[mJni.initialize(product, staticConfig)]
        if (ret != ReturnCode.OK) {
            if (Utils.DEBUG) {
                Log.d(TAG, "initialize: service initialized: result=${ret}")
            }
            // Any native failure is reported as FAILED_TRANSACTION. The native code is only
            // logged.
            return ReturnCode.FAILED_TRANSACTION
        }

        // Add tracking for who's asking
        mJni.addClient(msgIntf())

        // The worker and executor are launched only after native initialization succeeds. If it
        // fails, the early return leaves no coroutines running and the state stays DEINITIALIZED.
        initializeCoroutines()

        // We've successfully been initialized!
        if (Utils.DEBUG) {
            Log.d(TAG, "initialize: service initialized: result=${ret}")
        }
        mState = STATE.INITIALIZED
        return ReturnCode.OK
    }

    /**
     * Called by client to deinitialize.
     */
    @Synchronized
    override fun deinitialize() {
        if (Utils.DEBUG) {
            Log.d(TAG, "deinitialize()")
        }

        if (mState == STATE.DEINITIALIZED) {
            Log.e(TAG, "deinitialize: service already deinitialized")
            // Repeated deinitialize() calls return here without calling into the native side.
            return
        }

        // Remove tracking for who's asking
        mJni.deleteClient(msgIntf())

        // Cleanup any lingering results in the JNI
        mJni.cleanUp()

        // Same ordinal mapping as in initialize(). The result is only logged, and teardown
        // continues whatever it is.
        val ret = ReturnCode.values()[mJni.deinitialize()]

        // Cancel all running coroutines
        deinitializeCoroutines()

        if (Utils.DEBUG) {
            Log.d(TAG, "deinitialize: service deinitialized: result=${ret}")
        }

        // We've successfully been deinitialized!
        mClientMap.clear()
        // Clients must register again after the next initialize(), since the map was cleared
        // above.
        mState = STATE.DEINITIALIZED
    }

    /**
     * Called by client to determine a unique ID for each client. Used to differentiate between the
     * bound clients of this service.
     *
     * @param   client  Interface back to handle client service calls
     * @return  An ID that must be unique for the lifetime of the client(if system PID can't be
     * used). -1 if the client has previously added or service isn't initialized.
     */
    @Synchronized
    override fun registerClient(client: IBgMsgIntf?, clientId: Int, name: String): Int {
        if (Utils.DEBUG) {
            Log.d(TAG, "registerClient(${client},${name})")
        }

        // Check if we've been initialized first
        if (mState != STATE.INITIALIZED) {
            Log.e(TAG, "registerClient: service not initialized")
            // -1 is also returned for a re-registration, so callers cannot tell the two cases
            // apart.
            return -1
        }

        // Check if we've seen this one before
        for ((id, clientData) in mClientMap) {
            // Duplicates are detected by comparing the client interface, not the id. A new
            // interface registered under an existing clientId replaces that entry at the put
            // below.
            if (clientData.client == client) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "registerClient: id=${clientId} " +
                            "[${clientData.name}] client attempting re-registration")
                }
                return -1
            }
        }

        // Add this one
        val clientData = Client(
            client = client,
            id = clientId, name = name,
            jobs = mutableListOf(),
            priority = Priority.DEFAULT
        )
        mClientMap[clientId] = clientData
        if (Utils.DEBUG) {
            Log.d(TAG, "registerClient: registered: id=${clientId} clientData=${clientData}")
        }

        // Returns the caller-supplied id. Uniqueness depends entirely on the caller.
        return clientId
    }

    /**
     * Set processing priority. By default these will all be set to the default value. Higher
     * priority ones will get processed before lower priority ones.
     * @param   clientId  ID provided by registerClient
     * @param   priority    [Priority] for requests
     */
    @Synchronized
    override fun setPriority(clientId: Int, priority: Priority) {
        if (Utils.DEBUG) {
            Log.d(TAG, "setPriority(${clientId},${priority})")
        }

        // Check if we've been initialized first
        if (mState != STATE.INITIALIZED) {
            Log.e(TAG, "setPriority: service not initialized")
            return
        }

        // Check if we've seen this one
        if (!mClientMap.containsKey(clientId)) {
            Log.e(TAG, "setPriority: unknown id=${clientId}")
            return
        }

        // The containsKey check above guarantees a non-null entry, and both run under the same
        // lock.
        mClientMap[clientId]!!.priority = priority
        if (Utils.DEBUG) {
            Log.d(TAG, "setPriority: id=${clientId}, priority=${priority} (${priority.priority})")
            Log.d(TAG, "setPriority: values (${Priority.values()})")
        }
    }

    /**
     * Get processing priority. By default these will all be set to the default value. Higher
     * priority ones will get processed before lower priority ones.
     * @param   id  ID provided by registerClient
     */
    @Synchronized
    override fun getPriority(id: Int): Priority {
        if (Utils.DEBUG) {
            Log.d(TAG, "getPriority(${id})")
        }

        // Default value
        var priority = Priority.DEFAULT

        // Check if we've been initialized first
        if (mState != STATE.INITIALIZED) {
            Log.e(TAG, "getPriority: service not initialized")
            return priority
        }

        // Check if we've seen this one
        if (!mClientMap.containsKey(id)) {
            Log.e(TAG, "getPriority: unknown id=${id}")
            return priority
        }

        // Unknown ids and an uninitialized service both fall back to Priority.DEFAULT rather than
        // signalling an error.
        priority = mClientMap[id]!!.priority
        if (Utils.DEBUG) {
            Log.d(TAG, "getPriority: id=${id} result=${priority}")
        }
        return priority
    }

    /**
     * Called by client when the client unbinds with this service
     */
    @Synchronized
    override fun unregisterClient(id: Int) {
        Log.d(TAG, "unregisterClient(${id})")

        // Check if we've been initialized first
        if (mState != STATE.INITIALIZED) {
            Log.e(TAG, "unregisterClient: service not initialized")
            return
        }

        // Check if we've seen this one
        if (!mClientMap.containsKey(id)) {
            Log.e(TAG, "unregisterClient: unknown clientId=${id}")
            return
        }

        val clientData = mClientMap[id]
        if (Utils.DEBUG) {
            Log.d(TAG, "unregisterClient: unregistered: clientId=${id}, " +
                    "clientData.name=${clientData?.name}")
        }
        // Leftover jobs are only logged. A later completion for this client finds no map entry, so
        // nothing is forwarded.
        for (job in clientData!!.jobs) {
            Log.w(TAG, "WARNING: unregister client with stale job: ${job.id}")
        }

        // There's no real need to stop jobs from this unregistered client. If there are any jobs
        // currently running, they'll just end and the results will be ignored. No response is
        // coming back, anyway.

        // Remove the  client with outstanding jobs
        mClientMap.remove(id)
    }

    /**
     * Gets this background service's [IBgMsgIntf]
     */
    override fun msgIntf(): IBgMsgIntf? {
        // Each call returns a new MsgHandler instance.
        return MsgHandler()
    }

    inner class MsgHandler: IBgMsgIntf.Stub() {
        /**
         * Called to enter a service. This will be indicated by type [MsgType.PROCESS_JOB], though
         * this msg handler could have other purposes in the future.
         * @param   caller  ID of the caller service, used for the response, if needed
         * @param   type    Type of data expected in [msg] (ie [MsgType.PROCESS_JOB], etc.)
         * @param   taskId  Message id, used to track tasks, could be a file
         * @param   msg     Message to process (JSON string for PROCESS_JOB msgs), ie. if this is
         *                  metadata and [type] is [MsgType.PROCESS_JOB], this would be the metadata.
         * @param   retCode   Return code passed along with the message
         */
        @Synchronized
        override fun processMsg(caller: Int, type: MsgType, taskId: TaskId, msg: String,
                                retCode: ReturnCode
        ): ReturnCode {
            // Check if we've been initialized first
            if (mState != STATE.INITIALIZED) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "processMsg: Service not initialized")
                }
                return ReturnCode.NO_INIT
            }
            // Process messages, ie. [MsgType.PROCESS_JOB]
            return when (type) {
                // Image and non-image job types share one path. The type is stored in the
                // JobRequest and forwarded.
                MsgType.PROCESS_JOB, MsgType.PROCESS_JOB_IMAGE -> {
                    handleProcessJob(caller, type, taskId, msg)
                }
                MsgType.PROCESS_JOB_COMPLETE, MsgType.PROCESS_JOB_COMPLETE_IMAGE -> {
                    handleJobComplete(type, taskId, msg, retCode)
                }
                else -> {
                    Log.e(TAG, "processMsg: unknown type: ${type}")
                    ReturnCode.BAD_VALUE
                }
            }
        }

        /**
         * Called to process control messages [MsgType.CANCEL_JOB],
         * [MsgType.PROGRESS_INDICATOR] and [MsgType.CANCEL_ALL_JOBS] messages. Separate
         * from above as these are more urgent than processing a job.
         * @param   caller  ID of the caller service, used for the response, if needed
         * @param   type    Type of data expected in [msg] (ie [MsgType.PROGRESS_INDICATOR], etc.)
         * @param   taskId  Message id, used to track tasks, could be a file
         * @param   msg     Message to process (JSON string for PROCESS_JOB msgs), ie. if this is
         *                  metadata and [type] is [MsgType.PROGRESS_INDICATOR], this would be the
         *                  metadata.
         * @param   retCode   Return code passed along with the message
         */
        @Synchronized
        override fun processCtlMsg(caller: Int, type: MsgType, taskId: TaskId, msg: String,
                                   retCode: ReturnCode
        ): ReturnCode {
            // Check if we've been initialized first
            if (mState != STATE.INITIALIZED) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "processCtlMsg: Service not initialized")
                }
                return ReturnCode.NO_INIT
            }
            // Process control messages, ie. [MsgType.CANCEL_JOB]
            return when (type) {
                MsgType.CANCEL_JOB_IMAGE, MsgType.CANCEL_JOB -> {
                    // Cancels and progress go through processCtlMsg, separate from processMsg's
                    // job handling.
                    handleJobCancel(caller, type, taskId, msg)
                }
                MsgType.PROGRESS_INDICATOR -> {
                    handleJobProgress(caller, type, taskId, msg, retCode)
                }
                MsgType.CANCEL_ALL_JOBS -> {
                    handleJobAllCancel(caller, type, taskId, msg)
                }
                else -> {
                    Log.e(TAG, "processCtlMsg: unknown type: ${type}")
                    ReturnCode.BAD_VALUE
                }
            }
        }
    }

    private fun handleProcessJob(caller: Int, type: MsgType, id: TaskId, msg: String): ReturnCode {
        if (Utils.DEBUG) {
            Log.d(TAG, "processJob(${id})")
        }

        // Check if we've been initialized first
        if (mState != STATE.INITIALIZED) {
            Log.e(TAG, "processJob: service not initialized")
            return ReturnCode.NO_INIT
        }

        // Check if we've seen this one
        if (!mClientMap.containsKey(caller)) {
            Log.e(TAG, "processJob: clientId=${caller} is unknown")
            // Jobs are accepted only from registered client ids. Unknown callers get
            // OBJECT_MISSING and nothing is queued.
            return ReturnCode.OBJECT_MISSING
        }
        // Track the pending job
        val job = JobRequest(id, type, msg)
        val added = synchronized(this) { mClientMap[caller]?.jobs?.add(job) }
        if (Utils.DEBUG) {
            Log.d(TAG, "processJob: job added=${added}")
        }

            // Enter coroutine scope
        runBlocking(coroutineContext) {
            mJobRequestsFifo.send(job)
        }
        // Return out
        if (Utils.DEBUG) {
            Log.d(TAG, "processJob: return")
        }
        return ReturnCode.OK
    }

    private fun handleJobComplete(
        type: MsgType,
        taskId: TaskId,
        msg: String,
        retCode: ReturnCode
        ): ReturnCode {
        // Check if we've seen this one
        if (mClientMap.containsKey(taskId.clientId)) {
            mClientMap[taskId.clientId]?.let { client ->
                client.client?.let {
                    it.processMsg(
                        identity.id,
                        type,
                        taskId,
                        msg,
                        retCode
                    )
                }
            }
        }

        // Marked completed so remove from jobs
        val removed = synchronized(this) { mClientMap[taskId.clientId]?.jobs?.removeIf {
            it.id == taskId
        } } ?: false
        if (Utils.DEBUG) {
            Log.d(TAG, "processJobComplete: taskId=${taskId} removed=${removed}")
        }
        return ReturnCode.OK
    }

    private fun handleJobProgress(
        caller: Int,
        type: MsgType,
        taskId: TaskId,
        msg: String,
        retCode: ReturnCode
    ): ReturnCode {
        if (Utils.DEBUG) {
            Log.d(
                TAG,
                "handleJobProgress: caller = $caller, " +
                        "taskId = ($taskId)"
            )
        }

        // Check if this one is registered
        if (mClientMap.containsKey(taskId.clientId)) {
            mClientMap[taskId.clientId]?.let { client ->
                client.client?.let {
                    // Forward the progress to the client
                    it.processMsg(
                        identity.id,
                        type,
                        taskId,
                        msg,
                        retCode
                    )
                }
            }
        }
        return ReturnCode.OK
    }

    private fun handleJobCancel(caller: Int, type: MsgType, taskId: TaskId, msg: String): ReturnCode {
        if (Utils.DEBUG) {
            Log.d(TAG, "processJobCancel type = ${type} taskId = (${taskId}) msg = ${msg}")
        }

            // Check if we've been initialized first
        if (mState != STATE.INITIALIZED) {
            Log.e(TAG, "processJobCancel: service not initialized")
            return ReturnCode.NO_INIT
        }

        // Check if we've seen this one
        if (!mClientMap.containsKey(caller)) {
            Log.e(TAG, "processJobCancel: clientId=${caller} is unknown")
            // Unknown callers are rejected before anything is queued.
            return ReturnCode.OBJECT_MISSING
        }

        // Queue the cancel request for the executor
        runBlocking (coroutineContext) {
            // Every cancel is queued as CANCEL_JOB, including a CANCEL_JOB_IMAGE request. Only
            // taskId is kept; msg is dropped, so rules is "{}".
            val job = JobRequest(taskId, MsgType.CANCEL_JOB)
            mJobCancelsFifo.send(job)
        }
        // Return out
        if (Utils.DEBUG) {
            Log.d(TAG, "processJobCancel: return")
        }
        return ReturnCode.OK
    }

    private fun handleJobAllCancel(caller: Int, type: MsgType, taskId: TaskId, msg: String): ReturnCode {
        if (Utils.DEBUG) {
            Log.d(TAG, "processJobAllCancel($taskId) type= $type " +
                    "msg=$msg")
        }

            // Check if we've been initialized first
            if (mState != STATE.INITIALIZED) {
                Log.e(TAG, "processJobCancel: service not initialized")
                return ReturnCode.NO_INIT
            }

            // Check if we've seen this one
            if (!mClientMap.containsKey(caller)) {
                Log.e(TAG, "processJobCancel: clientId=${caller} is unknown")
                return ReturnCode.OBJECT_MISSING
            }

            // Stop the executor and channel for all sessions
        synchronized(this) {
        deinitializeCoroutines()
        initializeCoroutines()
        }

            // Return out
            if (Utils.DEBUG) {
                Log.d(TAG, "processJobCancel: return")
            }
        return ReturnCode.OK

    }

    companion object {
        private val TAG = PostProcServiceImpl::class.simpleName
        // Main identity object so the other services know who's requesting when calls come in
        val identity =
            RegisteredProcDef.POST_PROCESS_SERVICE
    }
}
