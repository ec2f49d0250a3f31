/*
 * Keeps one job's state in a Tinder StateMachine over State, Event and Command, and turns each
 * Command side effect into calls on the JobMgrScheduler. Subclasses override stateMachine to
 * define the transitions; the base machine only starts in Init. Effects either forward messages to
 * callers, workers or clients, or remove a job. After a removal, stored file data is wiped once
 * nothing is pending and no clients remain, and the service stops once the job map is empty. The
 * companion object converts states to names and back.
 */
package com.motorola.camera.background.service.jms.statemachines

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.os.SystemClock
import com.motorola.camera.background.common.TaskId
import com.motorola.camera.background.common.msg.IBgMsgIntf
import com.motorola.camera.background.common.msg.MsgParameters
import com.motorola.camera.background.common.msg.MsgType
import com.motorola.camera.background.provider.filedatacontract.FileDataContract
import com.motorola.camera.background.provider.filedatacontract.FileUtils
import com.motorola.camera.background.service.jms.JobDatabase
import com.motorola.camera.background.service.jms.JobMgrScheduler
import com.motorola.camera.background.service.jms.JobMgrServiceImpl
import com.tinder.StateMachine
import java.io.File

/**
 * Every side effect goes out through jmsIntf, which gives access to the database, the parent
 * service and the context.
 */
open class StateMachineBase(
    val jmsIntf: JobMgrScheduler,
    dbIntf: JobDatabase
) {

    /**
     * Starts as ProcessOwner.JobMgr; this class never changes it.
     */
    var mProcessOwner: ProcessOwner = ProcessOwner.JobMgr

    /**
     * The base machine declares no transitions, so any event sent to it is rejected and the state
     * stays Init until a subclass overrides this.
     */
    open val stateMachine: StateMachine<State, Event, Command> = StateMachine.create<State, Event, Command> {
        initialState(State.Init)
    }

    /**
     * Read from the machine on each access, so it always reflects the latest accepted transition.
     */
    val currentState: State
        get() = stateMachine.state

    /**
     * Runs the event through the machine; its onTransition dispatches the side effects.
     */
    fun transition(event: Event) = stateMachine.transition(event)

    /**
     * Chooses the action by the command's subtype; ListOfCommands recurses back into this method.
     */
    fun processSideEffects(effect: Command) {
        when (effect) {

            is Command.ProcessJob -> {
                // Sends the command's MsgParameters to calleeId, with the command's own caller as
                // sender; ProcessJobComplete below is handled the same way.
                jmsIntf.callProcessMsg(effect.command.caller, effect.calleeId, effect.command)
            }

            is Command.ProcessJobComplete -> {
                jmsIntf.callProcessMsg(effect.command.caller, effect.calleeId, effect.command)
            }

            is Command.WorkerProcessJob -> {
                // The two worker commands differ only in the MsgType passed with the job request.
                jmsIntf.callWorker(effect.jobRequest, MsgType.PROCESS_MSG)
            }

            is Command.WorkerProcessCtlMsg -> {
                jmsIntf.callWorker(effect.jobRequest, MsgType.PROCESS_CTL_MSG)
            }

            is Command.AckClient -> {
                val ackCommand = effect.ackCommand
                // If no client interface is registered for calleeId, the acknowledgement is
                // dropped without error.
                val clientIntf: IBgMsgIntf? = jmsIntf.getClientIntf(effect.calleeId)
                clientIntf?.processCtlMsg(ackCommand.caller, ackCommand.type, ackCommand.taskId,
                    ackCommand.msg, ackCommand.retCode)
            }

            is Command.ListOfCommands -> {
                // Runs in list order, depth first for nested lists, so the list's order is the
                // order of the calls.
                effect.commands.forEach { processSideEffects(it) }
            }

            is Command.RemoveJob -> {
                val key = effect.key
                val jobDatabase: JobDatabase? = jmsIntf.mJobDatabase
                if (jobDatabase != null) {
                    // Locks the database instance so this removal cannot interleave with other
                    // code that locks the same object.
                    synchronized(jobDatabase) {
                        jobDatabase.DB_removeResources(key, false)
                    }
                }
                // Reports the pending count after the removal; a null database reports 0.
                jmsIntf.parent?.updateProgress(0, 0, jmsIntf.mJobDatabase?.pendingJobCount() ?: 0)
                // Cleanup needs both pending counts to be zero; with a null database both sides
                // compare null to 0, so it is skipped.
                if (jmsIntf.mJobDatabase?.pendingJobCount() == 0 && jmsIntf.mJobDatabase?.DB_pendingJobs() == 0) {
                    // Uses the current elapsed-realtime nanoseconds as the reference time for
                    // judging which jobs are invalid.
                    jmsIntf.mJobDatabase?.DB_removeInvalidJobs(SystemClock.elapsedRealtimeNanos())
                    // With no jobs and no clients left, wipe all stored file data
                    if (jmsIntf.parent?.mClientMap?.isEmpty() ?: true) {
                        // Reached also when the parent is null, because a null client map counts
                        // as empty; without a context nothing is deleted.
                        val context: Context? = jmsIntf.context
                        if (context != null) {
                            val contentResolver: ContentResolver = context.contentResolver
                            val ids = ArrayList<Long>()
                            // Only the id column is read, and all ids are collected and the cursor
                            // closed before any row is deleted.
                            val cursor: Cursor? = contentResolver.query(FileDataContract.CONTENT_URI,
                                arrayOf("id"), null, null, null)
                            if (cursor != null && cursor.count != 0) {
                                while (cursor.moveToNext()) {
                                    ids.add(FileDataContract.cursorCOLUMN_id(cursor))
                                }
                            }
                            cursor?.close()
                            for (id in ids) {
                                FileDataContract.deleteData(context, id)
                            }
                            val basePathFile: File = FileUtils.getBasePathFile(context)
                            // Walks the whole tree under the base path but deletes files only, so
                            // directories remain.
                            for (file in basePathFile.walkTopDown()) {
                                if (file.isFile) {
                                    file.delete()
                                }
                            }
                        }
                    }
                }
                // A null database gives false here, so the service keeps running; otherwise
                // progress is reset to zero before the stop.
                if (jmsIntf.mJobDatabase?.mJobMap?.isEmpty() == true) {
                    jmsIntf.parent?.updateProgress(0, 0, 0)
                    val parent: JobMgrServiceImpl? = jmsIntf.parent
                    if (parent != null) {
                        synchronized(parent) {
                            // Holds the parent's lock while stopping, so the stop is serialised
                            // with other code that locks the parent.
                            parent.serviceHandle._stopSelf(false)
                        }
                    }
                }
            }

        }
    }

    companion object {

        sealed class ProcessOwner {
            object JobMgr : ProcessOwner()
            object CoProc : ProcessOwner()
            object DstClient : ProcessOwner()
        }

        /**
         * Eleven states; each has a matching name in stateMap.
         */
        sealed class State {
            object Unknown : State()
            object Init : State()
            object InQueue : State()
            object JmsTxCoProcProcessJob : State()
            object JmsRxCoProcJobComplete : State()
            object JmsTxDstClientProcessJob : State()
            object JmsRxDstClientJobComplete : State()
            object JmsTxSrcClientJobComplete : State()
            object CompleteJob : State()
            object RemoveJob : State()
            object CancelJob : State()
        }

        /**
         * Each event carries the caller's id and either the job request or the job result.
         */
        sealed class Event {
            data class onProcessJob(
                val callerId: Int,
                val jobRequest: JobMgrScheduler.JobRequest
            ) : Event()
            data class onProcessJobComplete(
                val callerId: Int,
                val jobResult: JobMgrScheduler.JobResult
            ) : Event()
            data class onCancelJob(
                val callerId: Int,
                val jobRequest: JobMgrScheduler.JobRequest
            ) : Event()
        }

        /**
         * Side effects produced by transitions and carried out by processSideEffects.
         */
        sealed class Command {
            data class ProcessJob(
                val calleeId: Int,
                val command: MsgParameters
            ) : Command()
            data class ProcessJobComplete(
                val calleeId: Int,
                val command: MsgParameters
            ) : Command()
            data class WorkerProcessJob(
                val jobRequest: JobMgrScheduler.JobRequest
            ) : Command()
            data class WorkerProcessCtlMsg(
                val jobRequest: JobMgrScheduler.JobRequest
            ) : Command()
            data class AckClient(
                val calleeId: Int,
                val ackCommand: MsgParameters
            ) : Command()
            data class RemoveJob(
                val key: Long,
                val taskId: TaskId
            ) : Command()
            data class ListOfCommands(
                val commands: List<Command>
            ) : Command()
        }

        /**
         * Nullable because simpleName can be null.
         */
        val TAG: String? = StateMachineBase::class.simpleName

        /**
         * Keys spell each state object's name exactly, so a stored name maps back to the same
         * object.
         */
        val stateMap = mapOf(
            "Unknown" to State.Unknown,
            "Init" to State.Init,
            "InQueue" to State.InQueue,
            "JmsTxCoProcProcessJob" to State.JmsTxCoProcProcessJob,
            "JmsRxCoProcJobComplete" to State.JmsRxCoProcJobComplete,
            "JmsTxDstClientProcessJob" to State.JmsTxDstClientProcessJob,
            "JmsRxDstClientJobComplete" to State.JmsRxDstClientJobComplete,
            "JmsTxSrcClientJobComplete" to State.JmsTxSrcClientJobComplete,
            "CompleteJob" to State.CompleteJob,
            "RemoveJob" to State.RemoveJob,
            "CancelJob" to State.CancelJob
        )

        /**
         * Names and states are one-to-one, so no entry is lost when the map is inverted, e.g.
         * State.RemoveJob maps to "RemoveJob".
         */
        val reverseStateMap = stateMap.entries.associate{ (k,v) -> v to k }

        /**
         * The name stored in the database for a state, e.g. State.InQueue gives "InQueue".
         */
        fun stateToString(state: State): String = reverseStateMap[state] ?: "Unknown"

        /**
         * Reverses stateToString; a null or unknown name gives State.Unknown.
         */
        fun stringToState(name: String?): State = stateMap[name] ?: State.Unknown
    }
}
