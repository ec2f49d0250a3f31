/*
 * Schedules background jobs for registered coprocessor services and tracks each job through a
 * JobDatabase and its state machines. Requests, cancels and results enter an executor actor, which
 * records jobs and fires state transitions. Outgoing work goes to a router actor, which forwards
 * each message to one of three coprocessor worker actors. Each worker calls the remote coprocessor
 * and posts an acknowledgement back to the executor. Control messages all share worker 0, and each
 * coprocessor id is pinned to one worker, so messages for one coprocessor keep their send order.
 * initialize must run before any actor is used or close is called; onStartUp replays unfinished
 * jobs from the database, and removing the last job clears resources and asks the parent to shut
 * down.
 */
package com.motorola.camera.background.service.jms

import android.content.Context
import android.os.RemoteException
import android.util.Log

import com.motorola.camera.background.common.Priority
import com.motorola.camera.background.common.RegisteredProcDef
import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.TaskId
import com.motorola.camera.background.common.Utils
import com.motorola.camera.background.common.Utils.Companion.DEBUG
import com.motorola.camera.background.common.msg.IBgMsgIntf
import com.motorola.camera.background.common.msg.MsgParameters
import com.motorola.camera.background.common.msg.MsgType
import com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf
import com.motorola.camera.background.provider.filedatacontract.FileDataContract
import com.motorola.camera.background.provider.filedatacontract.FileUtils
import com.motorola.camera.background.service.jms.coprocessor.CoProcServiceConnectionIntf
import com.motorola.camera.background.service.jms.statemachines.StateMachineBase

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

/**
 * JobMgrScheduler is responsible for setting up job requests.  These jobs
 * will be called to main coprocessor for processing job requests.
 *
 * There can be multiple coprocessor, each registered with the job manager.
 * Worker coroutines are used to communicate with the registered coprocessors.
 *
 * The coroutines are setup so the order of commands sent by main coprocessor
 * are guaranteed to be sent/received in order.
 */
class JobMgrScheduler(
    val identity: RegisteredProcDef
) : CoroutineScope {

    /**
     * Owning service, used for progress updates, client and coprocessor lookups and shutdown.
     * Every use goes through a safe call, so with a null parent those steps are skipped;
     * checkIfAllJobsDone treats a null parent as having no registered clients.
     */
    var parent: JobMgrServiceImpl? = null
    /**
     * Stays null when there is no context at initialize. Every database step then becomes a no-op
     * and processRequestMsg returns false, so no job is ever scheduled.
     */
    var mJobDatabase: JobDatabase? = null
    var context: Context? = null
    /**
     * Sets the parent and context only. The database is built later, in initialize, and only if
     * the context is not null.
     */
    constructor(parent: JobMgrServiceImpl?, identity: RegisteredProcDef, context: Context?) : this(identity) {
        this.parent = parent
        this.context = context
    }

    /**
     * Assigned in initializeCoroutines. Reading it before initialize, including through executor
     * or close, throws UninitializedPropertyAccessException.
     */
    lateinit var mExecutorActor: SendChannel<ExecutorMsg>

    /**
     * Worker index for every control message. It is never changed, so worker 0 is reserved for
     * control and getCoProcCoroutineIndex never hands it out for requests.
     */
    private var mCoProcControlCoroutineIndex: Int = 0

    /**
     * Worker actors in creation order. The list position is the index used by
     * mCoProcControlCoroutineIndex and getCoProcCoroutineIndex.
     */
    private val coProcActors = mutableListOf<SendChannel<WorkerMsg>>()
    /**
     * Router actor that callWorker sends to; it forwards each message to an entry of coProcActors.
     */
    private lateinit var mWorkerActor: SendChannel<WorkerMsg>

    /**
     * Coprocessor id to worker index. Entries are never removed, so a coprocessor keeps the same
     * worker for the life of this object, and its requests stay in order.
     */
    private val mCoprocRoutineMap: MutableMap<Int, Int> = mutableMapOf()

    /**
     * Count of coprocessor ids mapped so far. It starts at 1 so that the first id lands on worker
     * 1 rather than on the control worker.
     */
    private var mCoProcThreadIndexCount: Int = 1

    /**
     * Buffer size of the executor and router channels; a send to either suspends only once 100
     * messages are waiting.
     */
    private val mJobChannelCapacity: Int = 100
    /**
     * Parent job of every actor and of the replay coroutine; cancelling it in close stops all of
     * them.
     */
    private val mCoroutineJob: CompletableJob = Job()

    /**
     * Only a Job is supplied, so under kotlinx.coroutines rules the actors run on
     * Dispatchers.Default.
     */
    override val coroutineContext: CoroutineContext
        get() = mCoroutineJob

    /**
     * Passed as resultChannel so workers can post acks to the executor. Despite the nullable type,
     * it still throws if read before initialize.
     */
    val executor: SendChannel<ExecutorMsg>?
        get() = mExecutorActor

    companion object {

        private val TAG = JobMgrScheduler::class.simpleName
    }

    /**
     * Outcome that a worker or caller reports to the executor. The defaults describe an OK result
     * of unknown type.
     */
    data class JobResult(
        val callerId: Int,
        val msgType: MsgType = MsgType.UNKNOWN,
        val taskId: TaskId = TaskId(),
        val result: ReturnCode = ReturnCode.OK,
        val resultDescription: String? = "")

    /**
     * Data structure for job requests sent to the coprocesser.
     */
    data class JobRequest(
        val callerID: Int,
        val msgType: MsgType = MsgType.UNKNOWN,
        val id: TaskId = TaskId(),
        val rules: String = "{}",
        val priority: Priority = Priority.DEFAULT,
        var timeStamp: Long = 0,
        var coProcId: Int? = null,
        val procIntf: ICoProcServiceIntf? = null,
        val connection: CoProcServiceConnectionIntf? = null,
        val fromDatabase: Boolean = false
    )

    /**
     * Number of worker actors to create. With index 0 kept for control, requests share only
     * indices 1 and 2.
     */
    private val mCoProcMaxThreads: Int = 3

    /**
     * Cancels the parent job first so that no actor keeps running, then closes every channel.
     * Needs initialize to have run, since mWorkerActor and mExecutorActor are lateinit.
     */
    fun close() {
        mCoroutineJob.cancel()

        for (element in coProcActors) {
            element.close()
        }
        mWorkerActor.close()
        mExecutorActor.close()
    }

    fun initialize() {
        // Without a context no database is created, and all later database calls act on null.
        if (context != null)
            mJobDatabase = JobDatabase(context!!, this)

        initializeCoroutines()
    }

    fun deinitialize() {
        deinitializeCoroutines()
    }

    fun jobsRemaining() : List<Long>? {
        return mJobDatabase?.let {
            it.listJobsIds()
        }
    }

    private fun initializeCoroutines() {
        mExecutorActor = executorActor()
        mWorkerActor = workerActor()

        // Appends mCoProcMaxThreads workers. The first one becomes the control worker because
        // mCoProcControlCoroutineIndex is 0.
        for (i in 1..mCoProcMaxThreads) {
            coProcActors.add(createWorkerActor())
        }
    }

    private fun deinitializeCoroutines() {
        // Cancels the running actors and any pending replay first. close then cancels the job
        // itself and closes the channels, so messages still buffered are never handled.
        coroutineContext.cancelChildren()
        close()
    }

    fun onStartUp() {
        if (context != null) {
            // Files whose expiry lies before the current time are removed before any unfinished
            // job is replayed.
            FileDataContract.removeExpiredFiles(context!!, Utils.getCurrentTime())
        }
        // A null coProcId is passed through to getUnfinishedJobs. The replay waits
        // STARTUP_SCHEDULE_DB_DELAY_MS (2000 ms) before sending jobs.
        scheduleUnfinishedJobRequest(null, STARTUP_SCHEDULE_DB_DELAY_MS)
    }

    /**
     * Executor actor. One coroutine reads this channel, so job additions, cancels and result
     * transitions run one at a time in arrival order, and the database is never driven from two
     * executor messages at once.
     */
    @ObsoleteCoroutinesApi
    fun executorActor(): SendChannel<ExecutorMsg> = actor(coroutineContext, mJobChannelCapacity) {
        for (msg in channel) {
            when (msg) {
                is ExecutorMsg.ControlMsg -> {
                    if (DEBUG) {
                        Log.d(TAG, "executorActor: Control message: src=" + msg.callerId + " " +
                                msg.job.msgType + " task id=" + msg.job.id)
                    }
                    // Returns false only for message types other than the two cancel types; such a
                    // message is logged and dropped.
                    val ok = processControlMsg(msg.callerId, msg.job)
                    if (!ok) {
                        Log.d(TAG, "executorActor: Invalid msg: $msg")
                    }
                }
                is ExecutorMsg.ControlMsgAck -> {
                    // Worker acks are only logged here. The state machine moves on when a
                    // ResultMsg arrives, not when an ack does.
                    if (DEBUG) {
                        Log.d(TAG, " executorActor: Control message ack: task id=" +
                                msg.results.taskId + " with results=" + msg.results)
                    }
                }
                is ExecutorMsg.RequestMsgAck -> {
                    if (DEBUG) {
                        Log.d(TAG, "executorActor: Request message ack: task id=" +
                                msg.results.taskId + " with results = " + msg.results)
                    }
                }
                is ExecutorMsg.RequestMsg -> {
                    if (DEBUG) {
                        Log.d(TAG, "executorActor: Request message:  src=" + msg.callerId +
                                "task id=" + msg.job.id + ", timeStamp=" + msg.job.timeStamp)
                    }
                    // Returns false when there is no database or when addNewJob rejects the job;
                    // the request is then logged and dropped.
                    val ok = processRequestMsg(msg.callerId, msg.job)
                    if (!ok) {
                        Log.e(TAG, "executorActor: Request msg invalid: $msg")
                    }
                }
                is ExecutorMsg.ResultMsg -> {
                    val results = msg.results
                    if (DEBUG) {
                        Log.d(
                            TAG, "executorActor: Results message  src=" + msg.callerId +
                                    "task id=" + results.taskId + " with results = " + results
                        )
                    }
                    // The task key serves both as the database key and as the state machine tag.
                    val tag: Long = results.taskId.key

                    // The comparison with true also sends the no-database case to the error
                    // branch. A result for a task that is not in the database is logged and
                    // ignored.
                    if (mJobDatabase?.jobExists(tag) == true) {
                        processResultMsg(msg.callerId, results, tag)
                    } else
                    Log.e(
                        TAG,
                        "executorActor: Results message unknown result task id=" + results.taskId
                    )

                }
                is ExecutorMsg.Done -> {
                    // Handled only after every message queued before Done. Completing the ack
                    // therefore tells the sender that the executor has drained up to this point.
                    msg.ack.complete(true)
                }
            }
        }
    }

    /**
     * Both cancel types return true even when nothing is cancelled. The cancel takes effect only
     * when the job names a coprocessor and setJobCancelled reports success, and only then does the
     * state machine get onCancelJob. Every other type returns false.
     */
    suspend fun processControlMsg(callerId: Int, job: JobRequest): Boolean {
        val tag = job.id.key
        var coProcId = job.coProcId
        val jobNum = job.id.targetId

        when (job.msgType) {
            MsgType.CANCEL_JOB, MsgType.CANCEL_JOB_IMAGE -> {

                if (coProcId != null) {
                    if (mJobDatabase != null) {
                        // Gates the transition: onCancelJob fires only when the database accepted
                        // the cancel.
                        if (mJobDatabase?.setJobCancelled(tag) == true) {

                            mJobDatabase?.transitionAndProcess(
                                tag,
                                StateMachineBase.Companion.Event.onCancelJob(callerId, job)
                            )
                        }
                    }
                } else {
                    if (DEBUG) {
                        Log.d(
                            TAG, "executorActor: Control message: cannot set cancel: " +
                                    jobNum + " " + job.msgType + " task id=" + job.id
                        )
                    }
                }
                return true
            }

            else -> {
                Log.e(TAG, "executorActor: Invalid msg: $job")

            }
        }
        // Reached only for message types that are not cancels.
        return false
    }

    /**
     * Adds the job, fires onProcessJob on its state machine, and then reports the pending count.
     * The job is not started when addNewJob fails, for example for a duplicate job or a missing
     * database.
     */
    suspend fun processRequestMsg(callerId: Int, job: JobRequest): Boolean {
        if (mJobDatabase?.addNewJob(callerId, job) == true) {
            val tag = job.id.key
            mJobDatabase?.transitionAndProcess(tag, StateMachineBase.Companion.Event.onProcessJob(callerId, job))
            // The first two progress values are always 0 here; only the pending count is reported.
            parent?.updateProgress(0, 0, mJobDatabase?.pendingJobCount() ?: 0)
            return true
        }
        return false
    }

    /**
     * Results from unregistered caller ids are rejected before any state is touched.
     */
    suspend fun processResultMsg(callerId: Int, jobResults: JobResult, tag: Long) {

        // The caller ID must be registered
        if (RegisteredProcDef.idExists(callerId)) {

            if (DEBUG) {
                Log.d(TAG, "Current State $tag: state=${mJobDatabase?.showState(tag)}")
            }

            // Transition from one state to another and process
            mJobDatabase?.transitionAndProcess(
                tag,
                StateMachineBase.Companion.Event.onProcessJobComplete(callerId, jobResults)
            )

            if (DEBUG) {
                Log.d(TAG, "Current State $tag: state=${mJobDatabase?.showState(tag) ?: null}")
            }

        } else {
            Log.e(TAG, "Invalid caller: not registered $callerId")
        }

    }

    /**
     * Router actor. It handles one message at a time, and getCoProcCoroutineIndex is called only
     * from here, so the counter and map are touched by one coroutine only.
     */
    fun workerActor(): SendChannel<WorkerMsg>
            = actor(coroutineContext, mJobChannelCapacity) {
        for (msg in channel) {
            when (msg) {
                is WorkerMsg.ControlMsg -> {
                    val mapId: Int? = msg.job.coProcId

                    // Control messages go to the coroutine reserved for control messages
                    val index = mCoProcControlCoroutineIndex

                    if (DEBUG) {
                        Log.d(TAG, "Router Worker: Control Msg using coroutine index($index) from mapId = $mapId?")
                    }

                    // Workers use rendezvous channels, so this send suspends until worker 0 takes
                    // the message. A busy worker therefore stalls routing of every later message.
                    coProcActors[index].send(msg)
                }
                is WorkerMsg.RequestMsg -> {
                    val mapId: Int? = msg.job.coProcId
                    // Null when the job has no coProcId. Such a request is dropped, and no ack is
                    // sent.
                    val index = getCoProcCoroutineIndex(mapId)

                    if (index != null) {
                        if (DEBUG) {
                            Log.d(TAG, "Router Worker: Request Msg using coroutine index($index) from mapId = $mapId?")
                        }

                        coProcActors[index].send(msg)
                    }
                }
                is WorkerMsg.Done -> {
                    // One deferred per worker, so the router can wait for all of them.
                    val completables = (1..coProcActors.size).map {
                        CompletableDeferred<Boolean>()
                    }
                    // Each worker completes its deferred only after handling every message routed
                    // to it earlier.
                    completables.forEachIndexed { c, completable ->
                        coProcActors[c].send(WorkerMsg.Done(completable))
                    }
                    // Waits for every worker before acking. The caller's ack then means all
                    // workers have finished the messages routed before this Done.
                    completables.forEach {
                        it.await()
                    }
                    msg.ack.complete(true)
                }
                is WorkerMsg.ResultMsg -> Log.e(TAG, "Router Worker: unexpected result message: $msg")
            }
        }
    }

    /**
     * Worker actor with capacity 0 (rendezvous). It handles one remote call at a time, and each
     * call runs on its coroutine until it returns.
     */
    @ObsoleteCoroutinesApi
    fun createWorkerActor(): SendChannel<WorkerMsg>
            = actor(coroutineContext, 0) {
        for (msg in channel) {
            when (msg) {
                is WorkerMsg.ControlMsg -> {
                    // The definition is looked up only to log the coprocessor's name; an unknown
                    // id logs a null name.
                    val def = RegisteredProcDef.fromId(msg.job.coProcId)
                    val givenName = def?.givenName

                    if (DEBUG) {
                        Log.d(
                            TAG,".coprocworker: ControlMsg: coproc name = " + givenName +
                                    " coproc id = " + msg.job.coProcId + ", jobid = " + msg.job.id.jobNum
                        )
                    }
                    // Call next level to process the message
                    val buildResult = workerProcessControlMsg(msg.job)

                    // The ack goes to the executor. It is skipped when resultChannel is null, and
                    // it suspends while the executor's buffer is full.
                    msg.resultChannel?.send(
                        ExecutorMsg.ControlMsgAck(buildResult)
                    )
                }

                is WorkerMsg.RequestMsg -> {
                    val def = RegisteredProcDef.fromId(msg.job.coProcId)
                    val givenName = def?.givenName

                    if (DEBUG) {
                        Log.d(
                            TAG, ".coprocworker: Request Msg: coproc id = " + msg.job.coProcId +
                                    ", jobid = " + msg.job.id.jobNum + ",coproc name = " + givenName + " "
                        )
                    }

                    // Call next level to process the message
                    val buildResult = workerProcessRequest(msg.job)

                    msg.resultChannel?.send(
                        ExecutorMsg.RequestMsgAck(buildResult)
                    )
                }

                is WorkerMsg.Done -> {
                    // Logs, then completes the ack; this is the last step before the router learns
                    // that this worker has drained.
                    ackDone()
                    msg.ack.complete(true)
                }
                is WorkerMsg.ResultMsg -> Log.e(TAG, ".coprocworker: unexpected result message: $msg")
            }
        }
    }

    /**
     * Always reports PROCESS_JOB as the type, whatever job.msgType is. The outcome comes from
     * callProcessMsgIfReady, and the description is null.
     */
    fun workerProcessRequest(job: JobRequest): JobResult {

        if (DEBUG) {
            Log.d(TAG, "Calling workerProcessRequest  " + job.id.jobNum)
        }

        val key = job.id.key
        var result = callProcessMsgIfReady(key, job)


        return JobResult(
            callerId = job.callerID,
            msgType = MsgType.PROCESS_JOB,
            taskId = job.id,
            result = result,
            resultDescription = null
        )
    }

    /**
     * Only the two cancel types reach the coprocessor. Any other type gives BAD_VALUE without a
     * remote call.
     */
    fun workerProcessControlMsg(job: JobRequest): JobResult {

        val key = job.id.key
        val result: ReturnCode

        // Do the cancel or whatever call here.
        when (job.msgType) {
            MsgType.CANCEL_JOB,
            MsgType.CANCEL_JOB_IMAGE -> {
                if (DEBUG) {
                    Log.d(TAG, "workerProcessControlMsg: MsgType.CANCEL_JOB")
                }
                result = callProcessCtlMsgIfReady(key, job)

            }

            else -> {
                Log.e(TAG, "workerProcessControlMsg: Unknown msg code: " + job.msgType.msgCode)
                result = ReturnCode.BAD_VALUE
            }
        }

        return JobResult(
            callerId = job.callerID,
            msgType = job.msgType,
            taskId = job.id,
            result = result,
            resultDescription = null
        )
    }

    /**
     * A null connection counts as not ready.
     */
    private fun isCoProcReady(connection: CoProcServiceConnectionIntf?): Boolean {
        return connection?.isReady ?: false
    }

    @Throws(RemoteException::class)
    private fun startCoProcIfRequired(connection: CoProcServiceConnectionIntf?) {
        // Check to see if the client is ready or needs to be started
        if (!isCoProcReady(connection)) {
            // start(true) is called only when the connection is not ready. A null connection makes
            // this a no-op.
            connection?.start(true)
        }
    }

    /**
     * Returns OK only when the job exists, the coprocessor is ready after the start attempt, and
     * the remote call did not throw. Example: a connection still not ready gives BAD_VALUE with no
     * remote call. A null serviceIntf or msgIntf skips the call but leaves OK.
     */
    private fun callProcessMsgIfReady(key: Long, job: JobRequest): ReturnCode {
        var result = ReturnCode.OK

        if (mJobDatabase?.jobExists(key) == true) {

            val connection = job.connection
            // A RemoteException from starting the coprocessor is caught and logged. The readiness
            // check below then answers the job.
            try {
                startCoProcIfRequired(connection)
            } catch (e: RemoteException) {
                Log.e(TAG, "Unable to start CoProc " + job.id.jobNum, e)
            }

            if (isCoProcReady(connection)) {
                val serviceIntf = connection?.serviceIntf
                // Writes this scheduler's id into the job's TaskId before sending. The object is
                // mutated, so every holder of the same TaskId sees the new clientId.
                job.id.clientId = identity.id
                try {
                    serviceIntf?.msgIntf()?.processMsg(
                        identity.id, job.msgType, job.id, job.rules,
                        ReturnCode.OK
                    )
                } catch (e: RemoteException) {
                    Log.e(TAG, "Unable to call CoProc " + job.id.jobNum, e)
                    result = ReturnCode.BAD_VALUE
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, "CoProc not ready " + job.id.jobNum)
                }
                result = ReturnCode.BAD_VALUE
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "Job does not exist " + job.id.jobNum)
            }
            result = ReturnCode.BAD_VALUE
        }
        return result
    }

    /**
     * Same checks and result rules as callProcessMsgIfReady, but the remote call is processCtlMsg.
     */
    private fun callProcessCtlMsgIfReady(key: Long, job: JobRequest): ReturnCode {
        var result = ReturnCode.OK

        if (mJobDatabase?.jobExists(key) == true) {

            val connection = job.connection
            try {
                startCoProcIfRequired(connection)
            } catch (e: RemoteException) {
                Log.e(TAG, "Unable to start CoProc " + job.id.jobNum, e)
            }

            if (isCoProcReady(connection)) {
                val serviceIntf = connection?.serviceIntf
                job.id.clientId = identity.id
                try {
                    serviceIntf?.msgIntf()?.processCtlMsg(
                        identity.id, job.msgType, job.id, job.rules,
                        ReturnCode.OK
                    )
                } catch (e: RemoteException) {
                    Log.e(TAG, "Unable to call CoProc " + job.id.jobNum, e)
                    result = ReturnCode.BAD_VALUE
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, "CoProc not ready " + job.id.jobNum)
                }
                result = ReturnCode.BAD_VALUE
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "Job does not exist " + job.id.jobNum)
            }
            result = ReturnCode.BAD_VALUE
        }
        return result
    }

    fun ackDone() {
        // The anonymous object is declared inside ackDone, so its enclosing method is ackDone and
        // the log shows that name.
        Log.d(TAG, "${object{}.javaClass.enclosingMethod?.name}: Calling ackDone")
    }

    /**
     * Worked example with max 3: the first new id gets 1%3=1, the second 2%3=2, and the third
     * 3%3=0, which is mapped to 1 and logs a warning. A fourth id gets 4%3=1. A known id always
     * returns its stored index, and a null id returns null.
     */
    private fun getCoProcCoroutineIndex(mapId : Int?): Int? {


        if (mapId == null) {
            return null
        }
        // See if the map already contains the mapId
        var index: Int? = if (mapId in mCoprocRoutineMap) {
            mCoprocRoutineMap[mapId]
        } else {

            // Start with 1 since routine 0 is set aside as a default for control
            // messages
            val wrappedIndex = mCoProcThreadIndexCount % mCoProcMaxThreads

            // A remainder of 0 would land on the control worker, so it is moved to worker 1.
            val workerIndex = if (wrappedIndex != 0) {
                wrappedIndex
            } else {
                1
            }

            // Post-increment compares the old count, so the warning fires from the third new
            // coprocessor on, when workers start to be shared.
            if (mCoProcThreadIndexCount++ >= mCoProcMaxThreads) {
                Log.e(TAG, "getCoProcCoroutineIndex: Using more than expected number of coroutines ")
            }

            mCoprocRoutineMap[mapId] = workerIndex
            workerIndex
        }
        return index
    }

    /**
     * Always returns true. The progress update and the completion check run even when the tag was
     * not in the database.
     */
    fun removeJob(tag: Long, taskId: TaskId): Boolean {
        if (DEBUG) {
            Log.d(TAG, "Removing task id=" + tag + " and tag=" + taskId.key)
        }
        mJobDatabase?.removeJob(tag)
        parent?.updateProgress(0, 0, mJobDatabase?.pendingJobCount() ?: 0)
        checkIfAllJobsDone()
        return true
    }

    /**
     * For each transaction whose first message was PROCESS_JOB_IMAGE, tells the client named by
     * the task's targetId that the job is cancelled, with ReturnCode.CANCELED. Other types are
     * only logged.
     */
    fun earlyJobTermination(invalidList: MutableList<Transaction>) {

        for (job in invalidList) {

            val initialMsg = Transaction.getMsgInitial(job)

            when (initialMsg.type) {
                MsgType.PROCESS_JOB_IMAGE -> {

                    val msgParams = MsgParameters(
                        caller = identity.id,
                        type = MsgType.CANCEL_JOB,
                        taskId = Transaction.getTaskId(job),
                        msg = "CANCEL",
                        retCode = ReturnCode.CANCELED
                    )

                    // Goes to the client interface, not to a coprocessor. Nothing is sent when
                    // there is no parent or no interface for targetId.
                    callProcessMsg(
                        identity.id,
                        msgParams.taskId.targetId,
                        msgParams
                    )

                }
                else -> {
                    Log.d(
                        TAG,
                        "earlyJobTermination: message type not supported (${initialMsg.type})"
                    )
                }
            }
        }
    }

    /**
     * Default delay in milliseconds before restarting jobs that have not been completed.
     */
    private val STARTUP_SCHEDULE_DB_DELAY_MS : Long = 2000

    /**
     * Prunes invalid jobs using the current time, reads the unfinished ones, and prepares a replay
     * of them. The replay starts only when the list is not empty; otherwise it never runs.
     */
    fun scheduleUnfinishedJobRequest(coProcId: Int?, delayMs : Long) {

        // remove any old jobs
        mJobDatabase?.DB_removeInvalidJobs(Utils.getCurrentTime())

        val jobList = mJobDatabase?.getUnfinishedJobs(coProcId)

        // LAZY, so nothing runs until start. A negative delay selects the 2000 ms default: -1
        // waits 2000 ms, and 0 replays at once.
        val dbJob = async(start = CoroutineStart.LAZY) {

            // Use the default delay when a negative delay is given
            val delay = if (delayMs >= 0)
                delayMs
            else
                STARTUP_SCHEDULE_DB_DELAY_MS


            if (DEBUG) {
                Log.d(TAG, "scheduleUnfinishedJobRequest: Scheduling database jobs in $delayMs ms")
            }

            // Suspends this coroutine without blocking a thread, so the actors keep running
            // meanwhile.
            delay(delay)

            if (DEBUG) {
                Log.d(TAG, "scheduleUnfinishedJobRequest: Scheduling database job now")
            }

            // List the jobs stored in the database
            if (DEBUG && jobList != null) {
                val listJobs = mutableListOf<Triple<Int, Long, TaskId>>()
                for (job in jobList) {
                    job?.let {
                        listJobs.add(Triple(it.id.priority, it.timeStamp, it.id))
                    }
                }
                Log.d(TAG, "schedulePendingDBJobRequest: Check if Jobs in Database ${listJobs.size}: $listJobs")
            }

            if (!jobList.isNullOrEmpty()) {
                // Jobs already in the database schedule are skipped, so a job is not sent twice.
                // The rest go back through the executor as new RequestMsg values.
                jobList.forEach { job ->
                    job?.let {
                        // See if the job already exists in the schedule
                        if (mJobDatabase?.jobExists(it.id.key) != true) {
                            if (DEBUG) {
                                Log.d(TAG, "schedulePendingDBJobRequest: Scheduling a database job: $it")
                            }
                            // Do not rerun if already scheduled
                            scheduleJobRequest(it.callerID, it)
                        }
                    }
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, "schedulePendingDBJobRequest: No Jobs to schedule")
                }
            }
        }

        // Starts the prepared coroutine only when there is work.
        if (!jobList.isNullOrEmpty()) {
            // Preemptively schedule database jobs
            dbJob.start()
        }
    }

    /**
     * runBlocking holds the calling thread until the executor accepts the message. That is
     * immediate while the 100-message buffer has room.
     */
    private fun scheduleJobRequest(callerId: Int, jobRequest: JobRequest) {

        runBlocking {
            if (DEBUG) {
                Log.d(TAG, "scheduleJobRequest: Scheduling job: ${jobRequest.id}")
            }

            val message = ExecutorMsg.RequestMsg(
                callerId = callerId,
                job = jobRequest
            )
            mExecutorActor.send(message)
        }
    }

    private fun clearAllFileResources() {

        if (context != null) {
            if (DEBUG) {
                Log.d(TAG, "clearAllFileResources: cleaning up all file resources")
            }
            // Clears the file data contract and then deletes the files themselves.
            FileDataContract.clearDatabase(context!!)
            FileUtils.removeAllFiles(context!!)
        }
    }

    /**
     * Two separate checks. Resources are freed when nothing is pending in memory or in storage,
     * and shutdown depends on the queue being empty.
     */
    private fun checkIfAllJobsDone() {

        if (DEBUG) {
            Log.d(
                TAG, "checkIfAllJobsDone: Jobs remaining to process: ${mJobDatabase?.pendingJobCount()}" +
                        " in Map,  ${mJobDatabase?.DB_pendingJobs()}" + " in Database"
            )
            Log.d(
                TAG,
                "checkIfAllJobsDone: Jobs remaining to process: ${mJobDatabase?.listTaskIds()} in Map"
            )
        }

        // With no database, null is not equal to 0, so nothing is cleared.
        if (mJobDatabase?.pendingJobCount() == 0) {
            if (mJobDatabase?.DB_pendingJobs() == 0) {

                if (DEBUG) {
                    Log.d(TAG, "checkIfAllJobsDone: No pending jobs: delete resources")
                }
                // Runs only when both the in-memory count and the stored count are 0.
                mJobDatabase?.DB_cleanUp()

                // Only clear the file resources if no clients are registered
                if (parent == null || !parent!!.areClientsRegistered()) {
                    clearAllFileResources()
                }
            }
        }

        // Independent of the pending counts above: the progress is reset to 0 and the parent is
        // asked to shut down whenever the queue is empty.
        if (mJobDatabase?.isJobQueueEmpty() == true) {
            if (DEBUG) {
                Log.d(TAG, "checkIfAllJobsDone: All jobs have been completed: Try Shutting down")
            }
            parent?.updateProgress(0, 0, 0)
            parent?.shutDownService(false)
        }
    }

    fun numPendingJobs(): Int {
        return mJobDatabase?.pendingJobCount() ?: 0
    }

    fun getClientIntf(id: Int): IBgMsgIntf? {
        return parent?.getClientInterface(id)
    }

    fun getCoProcIntf(id: Int): ICoProcServiceIntf? {
        // fromId(id)!! throws NullPointerException for an id that is not registered, even when
        // parent is null.
        return parent?.getCoProcInterface(RegisteredProcDef.fromId(id)!!)
    }

    fun getCoProcConnection(id: Int): CoProcServiceConnectionIntf? {
        return parent?.getCoProcConnection(RegisteredProcDef.fromId(id)!!)

    }

    /**
     * Delivers a message straight to a client, outside the actors. It does nothing when the client
     * interface cannot be found.
     */
    fun callProcessMsg(callerId: Int, remoteId: Int, parameters: MsgParameters) {
        val clientIntf: IBgMsgIntf? = getClientIntf(remoteId)

        if (DEBUG) {
            Log.d(TAG, "callProcessMsg")
        }

        clientIntf?.processMsg(
            callerId,
            parameters.type,
            parameters.taskId,
            parameters.msg,
            parameters.retCode
        )
    }

    fun callProcessCtlMsg(callerId: Int, remoteId: Int, parameters: MsgParameters) {
        val clientIntf: IBgMsgIntf? = getClientIntf(remoteId)

        if (DEBUG) {
            Log.d(TAG, "callProcessCtlMsg")
        }

        clientIntf?.processCtlMsg(
            callerId,
            parameters.type,
            parameters.taskId,
            parameters.msg,
            parameters.retCode
        )
    }

    /**
     * PROCESS_CTL_MSG becomes a ControlMsg for worker 0, and any other type becomes a RequestMsg
     * for the job's coprocessor worker. The acks return to the executor. runBlocking holds the
     * calling thread until the router channel accepts the message.
     */
    fun callWorker(job: JobRequest, genericMsgType: MsgType) {
        runBlocking {
            if (MsgType.PROCESS_CTL_MSG == genericMsgType) {
                if (DEBUG) {
                    Log.d(TAG, "callWorker: PROCESS_CTL_MSG")
                }

                mWorkerActor.send(
                    WorkerMsg.ControlMsg(
                        job = job,
                        resultChannel = executor
                    )
                )
            } else {
                if (DEBUG) {
                    Log.d(TAG, "callWorker: PROCESS_MSG")
                }

                mWorkerActor.send(
                    WorkerMsg.RequestMsg(
                        job = job,
                        resultChannel = executor
                    )
                )
            }
        }
   }
}
