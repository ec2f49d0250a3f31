package com.motorola.camera.background.service.jms

import android.content.Context
import android.os.Process
import android.os.RemoteException
import android.util.Log

import com.motorola.camera.background.common.ClientType
import com.motorola.camera.background.common.Priority
import com.motorola.camera.background.common.RegisteredProcDef
import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.SimpleWatchDog
import com.motorola.camera.background.common.TaskId
import com.motorola.camera.background.common.Utils
import com.motorola.camera.background.common.msg.IBgMsgIntf
import com.motorola.camera.background.common.msg.MsgProgressIndicator
import com.motorola.camera.background.common.msg.MsgType
import com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf
import com.motorola.camera.background.service.jms.JobMgrScheduler.JobRequest
import com.motorola.camera.background.service.jms.JobMgrScheduler.JobResult
import com.motorola.camera.background.service.jms.coprocessor.CoProcServiceConnectionIntf
import com.motorola.camera.background.service.jms.coprocessor.postproc.PostProcServiceConnection
import com.motorola.camera.background.service.jms.coprocessor.saveimageService.SaveImageServiceConnection

import jms.IJobMgrService

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.SendChannel

/**
 * This class is an implementation of the [jms.IJobMgrService.Stub]
 * interface. The implementation offers methods to handle msgs
 * from processor client and coprocessors.
 *
 * JobMgrServiceImpl keeps track of the client and coprocessors via their
 * respective ids, the ids are supplied upon registration. The ids are used
 * to reference intended recipients in ProcessJob requests.
 *
 */
class JobMgrServiceImpl
/**
 * JobMgrServiceImpl constructor.
 *
 * @param context   JobMgrService application context. It needed to obtain
 * services.
 * @param serviceHandle The owning service, used to stop the service and
 * to report the progress of ongoing jobs.
 */
(val context: Context, val serviceHandle: JobMgrService) : IJobMgrService.Stub() {
    private val mContext: Context = context
    var mClientMap: MutableMap<Int, Client> = mutableMapOf()
    private var mCoProcMap: MutableMap<RegisteredProcDef, CoProc> = mutableMapOf()
    private val mScheduler: JobMgrScheduler = JobMgrScheduler(this, identity, mContext)
    private lateinit var mProduct: String
    private lateinit var mStaticConfig: ByteArray
    var mState: STATE = STATE.DEINITIALIZED

    override fun getPid(): Int {
        return Process.myPid()
    }

    /**
     * Change the state JobMgrServiceImpl to STATE_INITIALIZED.
     * This method initializes JobMgrScheduler and registers internal coproc.
     */
    @Synchronized
    @Throws(RemoteException::class)
    override fun initialize(product: String, staticConfig: ByteArray): ReturnCode {
        if (Utils.DEBUG) {
            Log.d(TAG, "initialize")
        }
        if (mState != STATE.INITIALIZED) {
            mProduct = product
            mStaticConfig = staticConfig

            mScheduler.initialize()
            mSchedulerMsgChannel = mScheduler.executor
            if (mSchedulerMsgChannel == null) {
                Log.e(TAG, "initialize: Failed to obtain scheduler")
                return ReturnCode.FAILED_TRANSACTION
            }

            // State must be INITIALIZED before the coprocs are set up, because registerCoProc
            // refuses with -1 in any other state. If the scheduler channel is missing, the method
            // returns before this line and the state stays DEINITIALIZED, so initialize can be
            // called again.
            mState = STATE.INITIALIZED
            initializeCoProcs(mProduct, mStaticConfig)
            mScheduler.onStartUp()
        } else {
            Log.e(TAG, "initialize: service already initialized")
            return ReturnCode.FAILED_TRANSACTION
        }

        return ReturnCode.OK
    }

    /**
     * Change the state JobMgrServiceImpl to STATE_DEINITIALIZED.
     * This method cancels any outstanding watch dog, deinits
     * JobMgrScheduler and deregisters internal coproc.
     */
    @Synchronized
    override fun deinitialize() {
        if (Utils.DEBUG) {
            Log.d(TAG, "deinitialize")
        }
        if (mState != STATE.DEINITIALIZED) {
            // The watchdog is cancelled before the scheduler and coprocs are torn down, so a
            // timeout during teardown cannot kill the process.
            cancelWatchDog()
            mScheduler.deinitialize()
            deinitializeCoProcs()
            mState = STATE.DEINITIALIZED
        } else {
            Log.e(TAG, "deinitialize: service already deinitialized")
        }
    }

    /**
     * Register a Client Processor for processor client services.
     *
     * @param procIntf  Interface of the client process.
     * @param type      Client Type
     * @param id        Client processor id. A client Id indicate process id
     * of the client throughout the life of the service.
     * @param name      Client process name
     * @return          Client Id, or -1 on failure
     */
    @Synchronized
    override fun registerClient(procIntf: IBgMsgIntf, type: ClientType, id: Int, name: String): Int {
        if (Utils.DEBUG) {
            Log.d(TAG, "registerClient:($procIntf, $type, $name)")
        }

        if (mState == STATE.INITIALIZED) {

            // Re-registration is detected by interface equality, not by id. A different interface
            // registering under an existing id replaces that entry.
            for ((key, value) in mClientMap) {
                if (value.procIntf == procIntf) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "registerClient: id=$key [" + type + ", " + value.name + "]" + " client attempting re-registration")
                    }
                    return -1
                }
            }

            mClientMap[id] = Client(procIntf, type, id, name, Priority.DEFAULT)

            if (Utils.DEBUG) {
                Log.d(TAG, "registerClient: registered: id=" + id + " type=" +
                        type + " data=" + mClientMap[id])
            }
        } else {
            Log.e(TAG, "registerClient: service not initialized")
            return -1
        }
        // The id returned is the one the caller supplied; -1 means rejected.
        return id
    }

    /**
     * Unregister a client processor for processor service.
     *
     * @param id    Client processor id.
     */
    @Synchronized
    override fun unregisterClient(id: Int) {
        if (Utils.DEBUG) {
            Log.d(TAG, "unregisterClient: id)")
        }
        if (mState == STATE.INITIALIZED) {
            if (Utils.DEBUG) {
                Log.d(TAG, "Jobs Remaining " + mScheduler.jobsRemaining())
            }
            if (mClientMap.containsKey(id)) {
                val data = mClientMap[id]
                if (Utils.DEBUG) {
                    Log.d(TAG, "unregisterClient: unregistered: id=$id" + ", data.name=" + (data?.name))
                }
                // Only the map entry is removed; jobs already queued for this client are left to
                // the scheduler.
                mClientMap.remove(id)
            } else {
                Log.e(TAG, "unregisterClient: unknown id=$id")
            }
        } else {
            Log.e(TAG, "unregisterClient: service not initialized")
        }
    }

    /**
     * Sets the priority value of an existing client.
     *
     * @param id        Client process Id
     * @param priority  Client priority Value
     */
    @Synchronized
    override fun setPriority(id: Int, priority: Priority) {
        if (Utils.DEBUG) {
            Log.d(TAG, "setPriority :($id,$priority)")
        }
        if (mState == STATE.INITIALIZED) {
            if (mClientMap.containsKey(id)) {
                val data = mClientMap[id] ?: throw NullPointerException()
                data.priority = priority
                if (Utils.DEBUG) {
                    Log.d("ContentValues", "setPriority: id=$id, priority=$priority")
                }
            } else {
                Log.e(TAG, "setPriority: unknown id=$id")
            }
        } else {
            Log.e(TAG, "setPriority: service not initialized")
        }
    }

    /**
     * Gets the priority of an existing client.
     *
     * @param id            Client process Id
     * @return      priority Client Priority Value
     */
    @Synchronized
    override fun getPriority(id: Int): Priority {
        if (Utils.DEBUG) {
            Log.d(TAG, "getPriority:($id)")
        }

        // DEFAULT is returned for an unknown id or when the service is not initialized. The inner
        // pri shadows this one.
        val pri = Priority.DEFAULT

        if (mState == STATE.INITIALIZED) {
            if (mClientMap.containsKey(id)) {
                val data = mClientMap[id] ?: throw NullPointerException()
                val pri = data.priority
                if (Utils.DEBUG) {
                    Log.d(TAG, "getPriority: id=$id result=$pri")
                }
                return pri
            } else {
                Log.e(TAG, "getPriority: unknown id=$id")
            }
        } else {
            Log.e(TAG, "getPriority: service not initialized")
        }
        return pri
    }

    /**
     * Retrieves any pending jobs requests the JobMgrService hasn't processed.
     *
     * @return the number of pending job request messages
     */
    override fun numPendingJobs(): Int {
        // Not synchronized; the watchdog task calls this from its own thread.
        return mScheduler.numPendingJobs()
    }

    /**
     * Terminates the JobMgrService
     *
     * @param force Whether to forceable shutdown the service
     */
    @Synchronized
    fun shutDownService(force: Boolean) {
        if (Utils.DEBUG) {
            Log.d(TAG, "Attempting to shutDownService")
        }
        serviceHandle._stopSelf(force)
    }

    /**
     * Reschedules the unfinished job request of the indicated coprocessor
     *
     * @param coProcId The coprocessor whose unfinished job request is rescheduled
     */
    @Synchronized
    fun schedulePendingCoProcJobRequest(coProcId: Int) {
        mScheduler.scheduleUnfinishedJobRequest(coProcId, -1)
    }

    /**
     *
     * @return true if any clients are registered
     */
    fun areClientsRegistered(): Boolean {
        return !mClientMap.isEmpty()
    }

    /**
     * Cleans up the connections of all coprocs
     */
    @Synchronized
    override fun cleanUp(): Boolean {
        if (Utils.DEBUG) {
            Log.d(TAG, "cleanUp: $mCoProcMap")
        }

        for ((_, coproc) in mCoProcMap) {
            if (Utils.DEBUG) {
                Log.d(TAG, "Stopping CoProc: id=" + coproc.id)
            }
            if (coproc.connection != null) {
                coproc.connection.cleanUp()
            }
        }

        return true
    }

    // Returns null when the coproc is unknown or has no connection. The interface is read from the
    // connection each time.
    fun getCoProcInterface(id: RegisteredProcDef): ICoProcServiceIntf? {
        val coproc = mCoProcMap[id]
        if (coproc != null) {
            val connection = coproc.connection
            if (connection != null) {
                return connection.serviceIntf
            }
        }
        return null
    }

    /**
     * Gets the service connection of an existing coProc.
     *
     * @param id            CoProc Id
     * @return      Service connection, or null if unknown
     */
    fun getCoProcConnection(id: RegisteredProcDef): CoProcServiceConnectionIntf? {
        val coproc = mCoProcMap.get(id)
        if (coproc != null) {
            return coproc.connection
        }
        return null
    }

    fun getClientInterface(id: Int): IBgMsgIntf? {
        val data = mClientMap[id]
        return data?.procIntf

    }

    fun updateProgress(progress: Int, progressMax: Int, pending: Int) {
        serviceHandle.updateProgress(progress, progressMax, pending)
    }

    /**
     * Returns a new [MsgHandler], an implementation of the
     * [IBgMsgIntf] interface typically exported
     * to the client service.
     */
    override fun msgIntf(): IBgMsgIntf? {
        // Every call creates a new handler. All handlers share this service's client and coproc
        // maps and scheduler channel.
        return MsgHandler()
    }

    enum class STATE {
        INITIALIZED,
        DEINITIALIZED
    }

    data class Client(
            val procIntf: IBgMsgIntf,
            val type: ClientType,
            val id: Int,
            val name: String = "<unknown client>",  // client name
            var priority: Priority = Priority.DEFAULT  // Priority of client
    )

    data class CoProc(
            val id: RegisteredProcDef,  // coproc name
            val procIntf: ICoProcServiceIntf?,
            val connection: CoProcServiceConnectionIntf?,
            var priority: Priority = Priority.DEFAULT  // Priority of coproc
    )

    /**
     * The class [MsgHandler] is an implementation of the
     * [IBgMsgIntf] interface typically exported
     * to the client service.
     *
     */
    inner class MsgHandler : IBgMsgIntf.Stub() {
        /**
         * Method to process IBgMsgIntf msg synchronously.
         *
         * @param callerId Calling pid id of the client processor/coprocessor.
         * @param msgType Type of message
         * @param taskId TaskId to identify the job.
         * @param msg process command in json format
         * @param rc Represents setup success or error messages, typically used with
         * responses
         * @return Actual return status code of operation.
         *
         * @see ReturnCode
         */
        @Synchronized
        override fun processMsg(
                callerId: Int,
                msgType: MsgType,
                taskId: TaskId,
                msg: String,
                rc: ReturnCode
        ): ReturnCode {

            var ret = ReturnCode.OK

            if (mState != STATE.INITIALIZED) {
                Log.e(TAG, "processMsg: Service not initialized")
                ret = ReturnCode.NO_INIT
                return ret
            }

            // The watchdog is reset only by messages accepted in the INITIALIZED state. If 30 s
            // pass without one while numPendingJobs() > 0, the process is killed.
            checkWatchDog()
            when (msgType) {

                // Unrecognised message types are logged and still answered with OK.
                MsgType.PROCESS_JOB, MsgType.PROCESS_JOB_IMAGE -> ret = handleProcessJob(callerId, taskId, msgType, msg)

                MsgType.PROCESS_JOB_COMPLETE, MsgType.PROCESS_JOB_COMPLETE_IMAGE -> ret = handleProcessJobComplete(callerId,
                        taskId, msgType, msg, rc)

                else -> Log.e(TAG, "processMsg: unknown type: $msgType")
            }
            return ret
        }

        // Handles control messages: job cancellation and progress indication
        @Synchronized
        override fun processCtlMsg(
                callerId: Int,
                msgType: MsgType,
                taskId: TaskId,
                msg: String,
                rc: ReturnCode
        ): ReturnCode {

            var ret = ReturnCode.OK

            if (mState != STATE.INITIALIZED) {
                Log.e(TAG, "processCtlMsg: Service not initialized")
                ret = ReturnCode.NO_INIT
                return ret
            }

            checkWatchDog()
            when (msgType) {
                MsgType.CANCEL_JOB_IMAGE, MsgType.CANCEL_JOB -> ret = handleProcessCtlMsg(callerId, taskId,
                        msgType, msg)

                MsgType.PROGRESS_INDICATOR -> ret = handleProgressIndicator(callerId, taskId, msgType,
                        msg)

                else -> Log.e(TAG, "processCtlMsg: unknown type: $msgType")
            }
            return ret
        }

        private fun handleProcessJob(callerId: Int, taskId: TaskId, msgType: MsgType, msg: String): ReturnCode {

            if (Utils.DEBUG) {
                Log.d(TAG, "handleProcessJob:callerId = $callerId taskId=$taskId msgType=$msgType")
                Log.d(TAG, "handleProcessJob:jobDescription = $msg")
            }

            //First ensure that source is a source client and target is a sink client
            val request = synchronized(this@JobMgrServiceImpl) {
            var clientSrc = false
            var clientDst = false

            // A job is accepted only if the source id is registered with a source type and the
            // target id is registered with a sink type. A coproc must also support msgType;
            // otherwise OBJECT_MISSING is returned.
            if (mClientMap.containsKey(taskId.clientId)) {
                val client = mClientMap[taskId.clientId]
                clientSrc = (client != null) && client.type.isSource
            }
            if (mClientMap.containsKey(taskId.targetId)) {
                val client = mClientMap[taskId.targetId]
                clientDst = (client != null) && client.type.isSink
            }

            //At this point only supporting handling from client to coProc
            val coProcId = findValidCoProc(msgType)

            if ((coProcId == null) || !clientSrc || !clientDst) {
                Log.e(TAG, "processJob: clients and/or coprocessor not registered" + " clientSrc=" + taskId.clientId +
                        " clientDst=" + taskId.targetId + ", coProc=" + coProcId)
                return ReturnCode.OBJECT_MISSING
            }

            val client = mClientMap[taskId.clientId]
            // Priority is copied from the source client into the request. A later setPriority
            // affects only jobs requested after it.
            val priority = client?.priority ?: throw NullPointerException()

            val coProcIntf = getCoProcInterface(coProcId)

            if (Utils.DEBUG) {
                Log.d(TAG, "processJob:callerId = $callerId taskId=$taskId" +
                        " coProc=" + coProcId + " c=" + mCoProcMap[coProcId])
            }

            JobRequest(callerId, msgType, taskId, msg, priority, Utils.getCurrentTime(),
                    (coProcId as RegisteredProcDef).id, coProcIntf, getCoProcConnection(coProcId), false)
            }

            if (Utils.DEBUG) {
                Log.d(TAG, "processJob: Request new job =$request")
            }

            runBlocking {
                // The local copy snapshots the mutable property so it can be smart-cast to
                // non-null. If no channel has been obtained yet, nothing is sent and the caller
                // still gets OK.
                val mSchedulerMsgChannel = mSchedulerMsgChannel ?: return@runBlocking
                // send suspends until the channel accepts the message, and runBlocking holds the
                // calling binder thread for that whole time.
                mSchedulerMsgChannel.send(ExecutorMsg.RequestMsg(callerId, request))
            }

            return ReturnCode.OK
        }

        private fun handleProcessJobComplete(callerId: Int, taskId: TaskId, msgType: MsgType, msg: String,
                                             rc: ReturnCode
        ): ReturnCode {

        if (Utils.DEBUG) {
            Log.d(TAG, "handleProcessJobComplete: caller=" + callerId + ",  taskId=(" + taskId + ") msgType=" + msgType)
            Log.d(TAG, "handleProcessJobComplete:msg = $msg")
        }

        val result = JobResult(callerId, msgType, taskId, rc, msg)
        runBlocking {
            val mSchedulerMsgChannel = mSchedulerMsgChannel ?: return@runBlocking
            mSchedulerMsgChannel.send(ExecutorMsg.ResultMsg(callerId, result))
        }

        return ReturnCode.OK
    }

    //Control messages - related to canceling or other asynchronous messages
    private fun handleProcessCtlMsg(callerId: Int, taskId: TaskId, msgType: MsgType, msg: String): ReturnCode {
        if (Utils.DEBUG) {
            Log.d(TAG, "handleProcessCtlMsg:callerId = $callerId taskId=$taskId" + "msgType=$msgType")
            Log.d(TAG, "handleProcessCtlMsg:jobDescription = $msg")
        }

        val request = synchronized(this@JobMgrServiceImpl) {
        val coProcId = findValidCoProc(msgType)

        if (coProcId == null) {
            Log.e(TAG, "processJob: Coprocessor not registered")
            return ReturnCode.BAD_VALUE
        }

        val coProcIntf = getCoProcInterface(coProcId)

        val coproc = mCoProcMap[coProcId]
        // Control messages are queued with the coproc's priority, not the client's. A missing
        // coproc yields BAD_VALUE here, where handleProcessJob would return OBJECT_MISSING.
        val coProcPriority = coproc?.priority ?: throw NullPointerException()
        // Add the job into scheduler queue
        JobRequest(callerId, msgType, taskId, msg, coProcPriority,
                Utils.getCurrentTime(), (coProcId as RegisteredProcDef).id, coProcIntf, getCoProcConnection(coProcId), false)
        }

        runBlocking {
            val mSchedulerMsgChannel = mSchedulerMsgChannel ?: return@runBlocking
            mSchedulerMsgChannel.send(ExecutorMsg.ControlMsg(callerId, request))
        }

        return ReturnCode.OK
    }

    private fun handleProgressIndicator(callerId: Int, taskId: TaskId, msgType: MsgType, msg: String): ReturnCode {
        // The message is parsed whether or not debugging is on. The result is only logged, and OK
        // is always returned.
        val progressInfo = MsgProgressIndicator.parseMsg(msg)
        if (Utils.DEBUG) {
            Log.d(TAG, "handleProgressIndicator: msgType= $msgType id=$callerId, taskId=($taskId)," +
                    " progress(" + progressInfo.stepsCompleted + ", " + progressInfo.stepsTotal + ")")
        }

        return ReturnCode.OK
    }
}

@Throws(RemoteException::class)
private fun initializeCoProcs(product: String, staticConfig: ByteArray) {
    // Both built-in coprocs start at DEFAULT priority, and their return codes are not checked
    // here.
    val coprocPriority = Priority.DEFAULT

    //Register PostProcess and SaveImage coprocs
    registerCoProc(RegisteredProcDef.POST_PROCESS_SERVICE, product, staticConfig, coprocPriority)
    registerCoProc(RegisteredProcDef.SAVE_IMAGE_SERVICE, product, staticConfig, coprocPriority)
}

private fun deinitializeCoProcs() {
    if (Utils.DEBUG) {
        Log.d(TAG, "start deinitializeCoProcs: size=" + mCoProcMap.size)
    }

    var deregisteredCount = 0
    val expectedCount = mCoProcMap.size

    // unregisterCoProc does not modify the map, so iterating it here is allowed. The map is
    // cleared afterwards even for entries that were not counted.
    for ((key) in mCoProcMap) {
        val destCoProc = unregisterCoProc(key)
        if (destCoProc) {
            deregisteredCount++
        }
    }

    if (deregisteredCount != expectedCount) {
        Log.e(TAG, "deinitializeCoProcs, deinit count=$deregisteredCount out of $expectedCount")
    }

    mCoProcMap.clear()

    // Unlike deinitializeCoProcs, cleanUp leaves every coproc entry in the map and always returns
    // true.
    if (Utils.DEBUG) {
        Log.d(TAG, "done deinitializeCoProcs")
    }
}

/**
 *
 * Register a coprocessor service.
 *
 * @param coProcId  coprocessor id
 * @param product       Product Name
 * @param staticConfig  Static config JSon metadata
 * @param priority Coprocessor priority
 */
@Throws(RemoteException::class)
private fun registerCoProc(coProcId: RegisteredProcDef, product: String,
                           staticConfig: ByteArray, priority: Priority): Int {
    if (Utils.DEBUG) {
        Log.d(TAG, "registerCoProc ($coProcId)")
    }
    if (mState == STATE.INITIALIZED) {

        // A coproc id can be registered only once; a repeat returns -1 and 0 means success.
        for ((_, coproc) in mCoProcMap) {
            if (coproc.id == coProcId) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "registerCoProc: id=$coProcId" + " coproc attempting re-registration")
                }
                return -1
            }
        }

        // Only POST_PROCESS_SERVICE and SAVE_IMAGE_SERVICE have connections. Any other id returns
        // -1 before anything is stored.
        val coProcConnection: CoProcServiceConnectionIntf = when (coProcId) {
            RegisteredProcDef.POST_PROCESS_SERVICE -> PostProcServiceConnection(this,
                    mContext, coProcId,
                    identity as RegisteredProcDef, MsgHandler(), product, staticConfig)
            RegisteredProcDef.SAVE_IMAGE_SERVICE -> SaveImageServiceConnection(this.mContext,
                    coProcId, identity as RegisteredProcDef, MsgHandler(),this)
            else -> {
                Log.e(TAG, "registerCoproc: Invalid coproc $coProcId")
                return -1
            }
        }

        // getCoProcInterface runs before this entry is stored, so CoProc.procIntf is always null
        // here. Callers read the interface live through the connection instead.
        mCoProcMap[coProcId!!] = CoProc(coProcId, getCoProcInterface(coProcId), coProcConnection, priority)

        if (Utils.DEBUG) {
            Log.d(TAG, "registerCoProc: registered: id=$coProcId")
        }

        coProcConnection.start(true)
    } else {
        Log.e(TAG, "registerCoProc: service not initialized")
        return -1
    }
    return 0
}

private fun unregisterCoProc(coProcId: RegisteredProcDef): Boolean {

    var coproc: CoProc?

    if (mCoProcMap.containsKey(coProcId)) {
        coproc = mCoProcMap[coProcId]
        if (Utils.DEBUG) {
            Log.d(TAG, "Stopping CoProc: id=" + coproc?.id)
        }
        if (coproc?.connection != null) {
            coproc.connection.stop()
        }

        // Counted as unregistered even when the coproc has no connection to stop.
        return true
    }
    return false
}

// Returns the first registered coproc that supports the given message type
private fun findValidCoProc(msgType: MsgType): RegisteredProcDef? {
    if (Utils.DEBUG) {
        Log.d(TAG, "findValidCoProc: list=${this.mCoProcMap}")
    }

    // mutableMapOf keeps insertion order. POST_PROCESS_SERVICE is registered before
    // SAVE_IMAGE_SERVICE, so if both support a message type, the post-process coproc is picked.
    val coProcs = mCoProcMap.filterValues { it.id.type == ClientType.COPROC }

    if (coProcs.isNotEmpty()) {
        for ((_, coproc) in coProcs) {
            // Coprocs without a connection are skipped. The first remaining one whose connection
            // supports msgType wins.
            if (coproc.connection != null) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "findValidCoProc: id=${coproc.id}")
                }
                if (coproc.connection.isMsgTypeSupported(msgType)) {
                    return coproc.id
                } else {
                    Log.d(TAG, "findValidCoProc: id=${coproc.id} does not support $msgType")
                }
            }
        }
    }
    return null
}

private fun checkWatchDog() {
    mActivityWatchdog.reset()
}

private fun cancelWatchDog() {
    mActivityWatchdog.cancel()
}

companion object {
    val TAG: String? = JobMgrServiceImpl::class.simpleName

    /**
     * This service's own id, handed to the scheduler and to each coproc connection.
     */
    val identity = RegisteredProcDef.PROCESS_MANAGER_SERVICE
}

// Milliseconds, so 30000L is 30 s.
private val WATCHDOG_TIMEOUT = 30000L

inner class WatchDogTask : Runnable {
    override fun run() {
        // When the timer fires with no pending jobs, nothing happens.
        if (numPendingJobs() > 0) {
            completeTask()
        }
    }

    private fun completeTask() {
        Log.e(TAG, "JobMgrService: WatchDog triggered - killing JMS")
        Process.killProcess(getPid())
    }
}

private val mActivityWatchdog = SimpleWatchDog("JMS watch dog", WATCHDOG_TIMEOUT, WatchDogTask())

// Null until initialize obtains the scheduler executor; it is replaced on each successful
// initialize.
private var mSchedulerMsgChannel: SendChannel<ExecutorMsg>? = null
}
