package com.motorola.camera.background.service.jms

import android.content.Context
import android.util.Log
import com.motorola.camera.background.common.Priority
import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.Utils
import com.motorola.camera.background.common.Utils.Companion.DEBUG
import com.motorola.camera.background.common.msg.MsgType
import com.motorola.camera.background.provider.filedatacontract.FileDataContract
import com.motorola.camera.background.service.jms.JobMgrScheduler.JobRequest
import com.motorola.camera.background.service.jms.db.TransactionRepository
import com.motorola.camera.background.service.jms.statemachines.ImageStateMachine
import com.motorola.camera.background.service.jms.statemachines.StateMachineBase
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenByDescending
import kotlinx.coroutines.runBlocking

/**
 * Recovery Database, used to store different attributes
 * in order to recreate the context of a job during an
 * abnormal service tear down.
 */
class JobDatabase(val context: Context?, val jmsIntf: JobMgrScheduler)
{
    val mTransactionRepository: TransactionRepository = TransactionRepository(context)

    /**
     * LinkedHashMap keeps jobs in insertion order, which is the order listJobs, listJobsIds and
     * listTaskIds return.
     */
    val mJobMap: MutableMap<Long, Job> = LinkedHashMap()

    /**
     * Add a newly created job to the database.
     * @param callerId Caller who started the job.
     * @param newJob Job to be added to teh database.
     *
     * @return true if save successful
     */
    @Synchronized
    fun addNewJob(callerId: Int, newJob: JobRequest): Boolean
    {
        val stateMachine: StateMachineBase
        // Every branch builds an ImageStateMachine, and the cast when the job is stored in the map
        // relies on that.
        when (newJob.msgType)
        {
            MsgType.PROCESS_JOB_IMAGE ->
                stateMachine = ImageStateMachine(this.jmsIntf,
                        this)
            else ->
                stateMachine = ImageStateMachine(this.jmsIntf,
                        this)
        }

        val key = newJob.id.key

        val mark = Utils.getCurrentTime()

        val retryTime = Transaction.calcExpirationTime(mark, MARK_REMOVE_DB_ENTRY)

        val ready = newJob.timeStamp

        val state = stateMachine.currentState.toString()

        var retryCount = DEFAULT_NUM_RETRIES
        var transaction = DB_getJob(key)
        var result = false
        // A new entry is created unless an existing one was updated successfully
        var freshOne = true

        // A persisted entry with this key means the job is being submitted again. Each
        // resubmission uses up one retry: with DEFAULT_NUM_RETRIES of 3 the stored count goes 3,
        // 2, 1, 0. At 0, DB_getInvalidTransactions treats it as exhausted and the next cleanup
        // trims it.
        if (transaction != null)
        {
            transaction.retryCount = transaction.retryCount - 1
            retryCount = transaction.retryCount
            // If the row has vanished since DB_getJob, a fresh entry is created below and it keeps
            // the already decremented retryCount.
            if (DB_updateJob(key, retryCount))
            {
                result = true
                freshOne = false
            }
        }

        if (freshOne)
        {
            transaction = Transaction(key, false, ready, newJob.id.clientId,
                    newJob.id.sourceId, newJob.id.targetId, newJob.id.jobNum,
                    newJob.id.taskNum, newJob.id.priority,
                    newJob.id.useFifo, newJob.id.comment, newJob.coProcId ?: -1,
                    callerId, newJob.msgType.msgCode,
                    newJob.rules, ReturnCode.OK.returnCode, callerId, newJob.msgType.msgCode,
                    newJob.rules, ReturnCode.OK.returnCode, state, 0,
                    retryTime, true, retryCount)
            // This also returns true when a row with this key already exists, even though nothing
            // is inserted.
            result = DB_addNewJobtoDB(transaction, key)
        }
        // The job enters the in-memory map only after the database write or retry update reports
        // success.
        if (result && transaction != null)
        {
            mJobMap.put(key, Job(transaction, stateMachine as ImageStateMachine))
        }
        return result
    }

    fun isJobQueueEmpty() : Boolean = mJobMap.isEmpty()

    /**
     * Get the job state machine current processing state.
     * @param key  Job Id.
     *
     * @return string State name.
     */
    fun showState(key: Long): String
    {
        val job = mJobMap[key]
        // An unknown key yields the text "null" rather than throwing.
        return job?.stateMachine?.currentState.toString()
    }

    /**
     * Apply transition params and process state machine to new state.
     * @param key  Job Id.
     * @param event Event to transition with.
     */
    fun transitionAndProcess(key: Long, event: StateMachineBase.Companion.Event)
    {
        val job = mJobMap[key]
        // An unknown key is silently ignored.
        job?.stateMachine?.transition(event)
    }

    /**
     * A job is valid only while it is in the in-memory map and has no pending cancel.
     */
    fun isJobValid(key: Long): Boolean = (jobExists(key) && !isJobCancelled(key))

    fun jobExists(key: Long) : Boolean = mJobMap.containsKey(key)

    fun isJobCancelled(key: Long): Boolean
    {
        if (jobExists(key))
        {
            val job = mJobMap[key]
            if(job != null)
            {
                return job.mCancelPending
            }
        }
        return false
    }

    class Job(val transaction: Transaction, val stateMachine: ImageStateMachine?)
    {
        // Places an inhibit on state machines processing of this job.
        var mCancelPending: Boolean = false
    }

    /**
     * This always returns true, even for an unknown key. The cancel flag lives only in memory and
     * is not persisted.
     */
    fun setJobCancelled(key: Long): Boolean
    {
        val job = mJobMap[key]
        if (job != null)
        {
            // Do not allow state machine to transition if Job has been cancelled or completed.
            job.mCancelPending = true
        }
        return true
    }

    @Synchronized
    fun removeJob(key: Long): Boolean
    {
        // This also deletes the job's files. It returns true only if a database row was deleted.
        return DB_removeResources(key)
    }

    /**
     * These return copies, so callers can iterate while the map changes.
     */
    @Synchronized
    fun listJobs() : List<Job> = ArrayList(mJobMap.values)

    @Synchronized
    fun listJobsIds() : List<Long> = ArrayList(mJobMap.keys)

    @Synchronized
    fun listTaskIds() : List<Long>
    {
        val taskIds: MutableList<Long> = mutableListOf()
        for (job in mJobMap.entries)
        {
            // This collects each job's jobNum, not the map key.
            taskIds.add(job.value.transaction.jobNum)
        }
        return taskIds
    }

    @Synchronized
    fun flush()
    {
        // Only the in-memory map is cleared. Database rows remain, so DB_GetUnfinishedJobs can
        // still recover them.
        mJobMap.clear()
    }

    fun pendingJobCount() : Int
    {
        return mJobMap.size
    }

    /**
     * Save new job.
     * @param job Job to be saved.
     *
     * @return true if save successful
     */
    fun DB_addNewJobtoDB(job: Transaction, id: Long): Boolean = runBlocking{
        val currentTime = System.currentTimeMillis()
        val transaction : Transaction? = mTransactionRepository.selectById(id)
        transaction?.let{
            if (DEBUG)
            {
                Log.d(TAG, "Database entry already exists: $id. Job not added")
            }
        } ?: run {
            mTransactionRepository.insert(job, id)
        }
        val endTime = System.currentTimeMillis() - currentTime
        if (DEBUG) Log.d(TAG, "Adding new job in db: time=$endTime")
        return@runBlocking true
    }

    /**
     * Update an existing job.
     * @param key Job key to be updated.
     * @param retryCount Job retry count to be updated.
     *
     * @return true if save successful
     */
    fun DB_updateJob(key: Long, retryCount: Int): Boolean = runBlocking{
        // This is false only when no row with this key exists.
        var result = true
        val currentTime = System.currentTimeMillis()
        val transaction : Transaction? = mTransactionRepository.selectById(key)
        transaction?.let{
            mTransactionRepository.updateRetryCount(key, retryCount)
        } ?: run {
            if (DEBUG)
            {
                Log.d(TAG, "Failed to update database entry")
            }
            result = false
        }
        val endTime = System.currentTimeMillis() - currentTime
        if (DEBUG) Log.d(TAG, "Updating job in db: time=$endTime")
        return@runBlocking result
    }

    /**
     * Get persisted job that matches key.
     * @param id Job key lookup.
     *
     * @return job that matches key.
     */
    fun DB_getJob(id: Long): Transaction? = runBlocking {
        return@runBlocking mTransactionRepository.selectById(id)
    }

    /**
     * Update job state.
     * @param key Job key to be updated.
     * @param state New state.
     */
    fun DB_updateState(key: Long, state: StateMachineBase.Companion.State)
    {
        val stateString: String = StateMachineBase.stateToString(state)
        mTransactionRepository.updateState(key, stateString)
    }

    fun DB_getState(jsonState: String?) : StateMachineBase.Companion.State
    {
        return StateMachineBase.stringToState(jsonState)
    }

    /**
     * Update message being processed.
     * @param key Job key to be updated.
     * @param callerId Job caller, used to notify caller for respective messages.
     * @param msgType New message type.
     * @param msg New message.
     * @param returnCode Job status.
     */
    fun DB_updateMsgInfo(key: Long, callerId: Int, msgType: MsgType, msg: String?, returnCode: ReturnCode)
    {
        mTransactionRepository.updateMsg(key, callerId, msgType.msgCode, msg ?: "", returnCode.returnCode)
    }

    /**
     * Update the job expiration time.
     * @param key Job key to be updated.
     * @param expireTime Updated time when the job will expire.
     */
    fun DB_updateExpirationTime(key: Long, expireTime: Long)
    {
        mTransactionRepository.updateTimeExpiration(key, expireTime)
    }

    /**
     * Flag to remove job later.
     * @param key Job key to be updated.
     * @param delete flag value.
     */
    fun DB_updateMarkForDelete(key: Long, delete: Boolean)
    {
        mTransactionRepository.updateMarkForDelete(key, delete)
    }

    /**
     * Get all Pending jobs in database
     *
     * @return Number of pending jobs
     */
    fun DB_pendingJobs(): Int = runBlocking{
        // A null count from the repository is reported as 0 pending jobs.
        return@runBlocking mTransactionRepository.count() ?: 0
    }

    /**
     * Removes all previous resources and removes database entries that are not valid.
     */
    fun DB_cleanUp()
    {
        val currentTime = Utils.getCurrentTime()
        DB_removeInvalidJobs(currentTime)
    }

    /**
     * Removes all previous resources and removes database entries that are not valid.
     * @param timeStamp expiration timestamp to check against.
     */
    fun DB_removeInvalidJobs(timeStamp: Long)
    {
        // The scheduler is told about these jobs before their rows and files are deleted by
        // DB_trimJobs.
        val invalidlist = DB_getInvalidTransactions(timeStamp)

        if (DEBUG && !invalidlist.isEmpty())
        {
            for (transaction in invalidlist)
            {
                Log.d(TAG, "invalidlist: " + transaction.jobNum)
            }
        }
        //Notify the scheduler of the jobs terminated early
        jmsIntf.earlyJobTermination(invalidlist)

        //Trim expired/invalid entries from database
        DB_trimJobs(invalidlist)
    }

    private fun DB_clear(): Boolean
    {
        val count = mTransactionRepository.deleteAll()
        // This is true only if at least one row was deleted, so an empty table gives false.
        return count > 0
    }

    /**
     * Get all unfinished jobs if restart.
     * @param coProcId Coprocessor to filter the in-memory jobs by, or null to read them from the database.
     *
     * @return list of unfinished jobs
     */
    @Synchronized
    fun getUnfinishedJobs(coProcId: Int?): List<JobRequest>
    {
        var activeList: List<JobRequest>? = null
        // let yields a non-null Unit here, so the database path runs only when coProcId is null.
        coProcId?.let{
            activeList = getUnfinishedCoProcJobs(it)
        } ?: run {
            activeList = DB_GetUnfinishedJobs()
        }
        // Both branches assign activeList, so the cast always has a list to convert.
        return activeList as List<JobRequest>
    }

    /**
     * Get all unfinished jobs in database if restart.
     *
     * @return list of all unfinished jobs
     */
    private fun DB_GetUnfinishedJobs(): List<JobRequest>
    {
        var jobList = mutableListOf<JobRequest>()
        var request: JobRequest? = null
        runBlocking{
            val jobs = mTransactionRepository.selectAll()
            jobs?.apply{
                if (DEBUG)Log.d(TAG, "Number of db Jobs left: ${jobs.size}")
                for(job in this)
                {
                    // Recovered jobs are forced to background priority with FIFO before requests
                    // are built. They therefore all share one priority and sort by timestamp
                    // alone. These changes are not written back to the database.
                    job.priority = Priority.BACKGROUND.priority
                    job.useFifo = true
                    request = generateJobRequest(job)
                    request?.let{
                        jobList.add(it)
                    }
                }
            }
        }
        return sortRequests(jobList, true)
    }

    /**
     * Filter by coprocessor.
     * @param coProcId Id of coprocessor to intercept.
     *
     * @return list of coprocessor specific jobs
     */
    private fun getUnfinishedCoProcJobs(coProcId: Int): List<JobRequest>
    {
        val jobList: MutableList<JobRequest> = mutableListOf<JobRequest>()
        var request: JobRequest? = null
        // This loop iterates a filtered copy, so DB_removeResources can delete entries from
        // mJobMap inside it.
        val coProcJobs: MutableMap<Long, Job> = jobsWithCoproc()
        if(coProcJobs.isEmpty()) return jobList
        for (job in coProcJobs.entries)
        {
            val id = job.key
            var transaction = job.value.transaction
            // These changes go into the Transaction shared with the in-memory Job, so that job now
            // also reports background priority and FIFO.
            transaction.priority = Priority.BACKGROUND.priority
            transaction.useFifo = true
            request = generateJobRequest(transaction)
            request?.let {
                // A request is built for every coprocessor-owned job, but only jobs of the
                // requested coprocessor are kept. Their database entry and map entry are removed,
                // while their files stay for the new job.
                if(coProcId == transaction.coProcId)
                {
                    if (DEBUG)Log.d(TAG, "getUnfinishedCoProcJobs: removing original listing: " + transaction.id)
                    DB_removeResources(id, true)
                    if (DEBUG)Log.d(TAG, "getUnfinishedCoProcJobs: Creating new job: " + transaction.id)
                    jobList.add(it)
                }
            }
        }
        return sortRequests(jobList, true)
    }

    /**
     * Filter by coprocessor.
     *
     * @return filtered map by processor owner.
     */
    private fun jobsWithCoproc(): MutableMap<Long, Job>
    {
        val mapFiltered = LinkedHashMap<Long, Job>()
        for (job in mJobMap.entries)
        {
            val id = job.key
            var value = job.value
            val stateMachine: StateMachineBase? = value.stateMachine
            // Jobs without a state machine are never counted as coprocessor-owned.
            if (stateMachine?.mProcessOwner == StateMachineBase.Companion.ProcessOwner.CoProc)
            {
                mapFiltered.put(id, value)
            }
        }
        return mapFiltered;
    }

    /**
     * Create Job request from database transaction.
     *
     * @return Job request.
     */
    private fun generateJobRequest(transaction: Transaction): JobRequest
    {
        var transactionText = Transaction.getMsgInitial(transaction)
        if (DEBUG)Log.d(TAG, "Creating taskId= " + transactionText.taskId)

        var text = ""
        transactionText?.let {
            text = it.msg ?: ""
        }

        // A stored priority value that does not map to a Priority falls back to DEFAULT.
        var priority: Priority = Priority.CREATOR.intToPriority(transaction.priority) ?: Priority.DEFAULT

        var request = JobRequest(transactionText.caller,
                transactionText.type, transactionText.taskId,
                text, priority, transaction.ts,
                transaction.coProcId, jmsIntf.getCoProcIntf(transaction.coProcId),
                jmsIntf.getCoProcConnection(transaction.coProcId), true)
        return request
    }

    /**
     * Sorts Jobs by priority and by timestamps.
     * @param list Pending job requests.
     * @param descendingOrder Order of which to sort.
     *
     * @return sorted list of jobs list
     */
    private fun sortRequests(list: MutableList<JobRequest>, descendingOrder: Boolean): List<JobRequest>
    {
        val sorted : List<JobRequest>
        if (descendingOrder)
        {
            //Sort by priority first then by newer timestamp.
            sorted = list.sortedWith(compareBy<JobRequest> {it.id?.priority}.thenByDescending { it.timeStamp })
        }
        else
        {
            //Sort by priority first then by older timestamp.
            sorted = list.sortedWith(compareBy<JobRequest>({ it.id?.priority }, { it.timeStamp }))
        }
        return sorted
    }

    /**
     * Removes all previous resources and removes database entry.
     * @param key Job key.
     * @param removeEntryOnly true to keep the job files.
     *
     * @return true successful.
     */
    fun DB_removeResources(key: Long, removeEntryOnly: Boolean = false): Boolean
    {
        var result = false
        runBlocking{
            val job: Transaction? = mTransactionRepository.selectById(key)
            job?.apply{
                // The row is flagged for delete first. If the delete below removes nothing, the
                // next DB_getInvalidTransactions still selects it.
                DB_updateMarkForDelete(key, true)
                // Job files are deleted only when a context is present and removeEntryOnly is
                // false.
                context?.apply{
                    if(!removeEntryOnly)
                    {
                        if (DEBUG)Log.d(TAG, "removeResources: removing files for: ${job.jobNum}")
                        FileDataContract.deleteTagData(this, job.jobNum)
                    }
                }
                if (DEBUG)Log.d(TAG, "removeResources: removing database for ${job.id}")
                // Inside this apply block, id resolves to the transaction's own id.
                val deletedRows = mTransactionRepository.deleteById(id)
                result = ((deletedRows ?: 0) > 0)
            }
        }

        // The map entry is dropped even when no database row existed. The result only reports
        // whether a row was deleted.
        synchronized(this)
        {
            if (jobExists(key))
            {
                if (DEBUG)Log.d(TAG, "removeResources: removing MAP for $key")
                mJobMap.remove(key)
            }
        }
        return result
    }

    /**
     * Remove expired or flagged jobs.
     * @param invalidJobList expired list of jobs to be removed.
     *
     * @return number of invalid jobs.
     */
    private fun DB_trimJobs(invalidJobList: List<Transaction>): Int
    {
        var invalidJobCount = 0
        for (job in invalidJobList) {
            // Only jobs whose database row was actually deleted are counted.
            if (DB_removeResources(job.id)) invalidJobCount++
        }
        return invalidJobCount
    }

    /**
     * Check for expired transactions in database.
     * Note: Timestamp is expensive and must always be passed in.
     * @param timeStamp expiration timestamp to check against.
     *
     * @return invalid list of jobs
     */
    fun DB_getInvalidTransactions(timeStamp: Long): MutableList<Transaction>
    {
        val removeList = mutableListOf<Transaction>()
        runBlocking {
            val jobList = mTransactionRepository.selectAll()
            if(jobList != null && !jobList.isEmpty())
            {
                for (job in jobList)
                {
                    // A retry count of zero or below means the job has used up its resubmissions.
                    var reachedMaxRetry = !(job.retryCount > 0)
                    var expired = isTransactionExpired(job, timeStamp)
                    val flaggedForRemoved = job.markForDelete
                    // Any one of these conditions is enough to remove the job.
                    val extracted = flaggedForRemoved || expired || reachedMaxRetry
                    if (DEBUG)Log.d(TAG, "DB_trimJobs: taskId=" + job.jobNum + " (markForDelete=" + job.markForDelete + ", expired= "+ expired + ", retryCount=" + job.retryCount + ")")

                    if (extracted)
                    {
                        removeList.add(job)
                        if (DEBUG) Log.d(TAG, "DB_trimJobs: taskId=" + job.jobNum + " (markForDelete=" + job.markForDelete + ", expired= "+ expired + ", retryCount=" + job.retryCount + ")")
                        if(expired && DEBUG) Log.d(TAG, "DB_trimJobs: Removing taskId=" + job.jobNum + " due to expiration expire=" + job.timeExpiration + "time=" + timeStamp)
                    }
                }
            }
        }
        return removeList
    }

    /**
     * Check if a single transaction has expired relative to a timestamp.
     * Note: Timestamp is expensive and must always be passed in.
     * @param job transaction to check if expired.
     * @param timeStamp expiration timestamp to check against.
     *
     * @return true if expired
     */
    private fun isTransactionExpired(job: Transaction, timeStamp: Long): Boolean
    {
        val currentTime = timeStamp

        return job.isExpired(currentTime)
    }

    companion object
    {
        val TAG: String? = JobDatabase::class.simpleName
        // This is the number of submissions a job key gets before its entry is treated as
        // exhausted.
        val DEFAULT_NUM_RETRIES: Int = 3
        // This is the offset passed to Transaction.calcExpirationTime when a new entry's
        // expiration is computed.
        val MARK_REMOVE_DB_ENTRY = 0L
    }
}
