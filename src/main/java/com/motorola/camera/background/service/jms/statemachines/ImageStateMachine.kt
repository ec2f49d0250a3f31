/*
 * Drives one image job through its lifecycle as a Tinder state machine. Each event handler records
 * the job's state and message info through dbIntf, sets mProcessOwner, and moves to the next state
 * with a side effect. The onTransition listener then hands those commands to processSideEffects.
 * On the normal path, InQueue sends the job to the co-processor, the co-processor result goes to
 * the destination client, and the client's completion removes the job. The cancel paths mark the
 * job for delete and replace the forwarded result code with CANCELED.
 */
package com.motorola.camera.background.service.jms.statemachines

import android.util.Log
import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.Utils
import com.motorola.camera.background.common.msg.MsgParameters
import com.motorola.camera.background.common.msg.MsgProcessJobAck
import com.motorola.camera.background.common.msg.MsgType
import com.motorola.camera.background.service.jms.JobDatabase
import com.motorola.camera.background.service.jms.JobMgrScheduler
import com.motorola.camera.background.service.jms.JobMgrServiceImpl
import com.motorola.camera.background.service.jms.statemachines.StateMachineBase.Companion.Command
import com.motorola.camera.background.service.jms.statemachines.StateMachineBase.Companion.Event
import com.motorola.camera.background.service.jms.statemachines.StateMachineBase.Companion.ProcessOwner
import com.motorola.camera.background.service.jms.statemachines.StateMachineBase.Companion.State
import com.tinder.StateMachine

/**
 * Uses the JobMgrScheduler and JobDatabase handed to StateMachineBase, and supplies that base
 * class with the concrete transition graph for image jobs.
 */
class ImageStateMachine(jmsIntf: JobMgrScheduler, dbIntf: JobDatabase):
    StateMachineBase(jmsIntf, dbIntf)
{
    companion object
    {
        internal val TAG = ImageStateMachine::class.simpleName
    }

    /**
     * Built while the instance is constructed, so the graph is fixed per job. Handlers only return
     * commands; nothing is sent until the onTransition listener at the end runs the side effect of
     * a valid transition.
     */
    override val stateMachine: StateMachine<State, Event, Command> =
        StateMachine.create<State, Event, Command>
        {
            initialState(State.InQueue)
            state<State.InQueue>
            {
                // A new job leaves the queue here. Its commands are collected in a list so that
                // the worker command and the optional client ack travel as one ListOfCommands side
                // effect.
                on<Event.onProcessJob>
                {
                    if (Utils.DEBUG) { Log.d(TAG, "State_InQueue: Event_onProcessJob")}
                    val sideEffects = mutableListOf<Command>()
                    val jobRequest = it.jobRequest
                    val taskId = jobRequest.id
                    val jobKey = jobRequest.id.key
                    val msgType = jobRequest.msgType
                    val jobData = jobRequest.rules
                    val resultCode = ReturnCode.OK

                    // Execute process Job
                    sideEffects.add(Command.WorkerProcessJob(jobRequest))

                    // Requests reloaded from the database get no PROCESS_JOB_ACK; only requests
                    // with fromDatabase false get one.
                    if (!jobRequest.fromDatabase)
                    {
                        // Ack Client
                        val targetId = taskId.clientId;
                        val ackMsg = MsgProcessJobAck.createMsg("ProcessJob Msg Ack")
                        val ackParameters = with(taskId) {
                            // Inside with(taskId), this is the task id, so the ack carries this
                            // service's identity as source and the original task id.
                            MsgParameters(JobMgrServiceImpl.identity.id, MsgType.PROCESS_JOB_ACK, this, ackMsg, resultCode)
                        }
                        sideEffects.add(Command.AckClient(targetId, ackParameters))
                    }

                    // Update In-Queue Job state
                    dbIntf.DB_updateState(jobKey, State.InQueue)
                    // The database keeps the caller, message type, rules and OK code, so the job's
                    // last message can be read back from the store.
                    dbIntf.DB_updateMsgInfo(jobKey, it.callerId, msgType, jobData, resultCode)

                    // The owner is set before transitionTo, so it already names the co-processor
                    // when the listener executes the side effects.
                    mProcessOwner = ProcessOwner.CoProc
                    transitionTo(State.JmsTxCoProcProcessJob, Command.ListOfCommands(sideEffects))
                }
                on<Event.onCancelJob>
                {
                    if (Utils.DEBUG) { Log.d(TAG, "State_InQueue: Event_onCancelJob")}
                    // Cancelling a queued job acks the client with CANCELED and also forwards a
                    // ProcessJob to the task's target with CANCELED, both in one command list.
                    val sideEffects = mutableListOf<Command>()
                    val jobRequest = it.jobRequest
                    val taskId = jobRequest.id
                    val resultCode = ReturnCode.CANCELED

                    // Ack Client
                    val targetId = taskId.clientId;
                    val ackMsg = MsgProcessJobAck.createMsg("ProcessJob Msg Ack")
                    val ackParameters = with(taskId) {
                        MsgParameters(JobMgrServiceImpl.identity.id, MsgType.PROCESS_JOB_ACK, this, ackMsg, resultCode)
                    }
                    sideEffects.add(Command.AckClient(targetId, ackParameters))

                    // Cancel Job Command to CoProc
                    val msgType = jobRequest.msgType
                    val jobData = jobRequest.rules
                    val parameters = with(taskId)
                    {
                        MsgParameters(JobMgrServiceImpl.identity.id, msgType, this, jobData, resultCode)
                    }
                    sideEffects.add(Command.ProcessJob(taskId.targetId, parameters))

                    // Update InQueue Job state
                    dbIntf.DB_updateState(taskId.key, State.CancelJob)

                    // Mark for delete
                    dbIntf.DB_updateMarkForDelete(taskId.key, true)

                    // The machine still moves to JmsTxCoProcProcessJob even though the database
                    // state is now CancelJob and the job is marked for delete.
                    mProcessOwner = ProcessOwner.CoProc
                    transitionTo(State.JmsTxCoProcProcessJob, Command.ListOfCommands(sideEffects))
                    }
                }

            state<State.JmsTxCoProcProcessJob>
            {
                on<Event.onProcessJobComplete>
                {
                    if (Utils.DEBUG) { Log.d(TAG, "State_JmsTxCoProcProcessJob: Event_onProcessJobComplete: Received completed job from CoProc")}
                    val respJobResult = it.jobResult
                    val jobKey = respJobResult.taskId.key
                    val sourceId = JobMgrServiceImpl.identity.id
                    val targetId = respJobResult.taskId.targetId
                    val taskId = respJobResult.taskId
                    val msgType: MsgType
                    val resultCode: ReturnCode
                    val jobData: String?
                    when (respJobResult.result)
                    {
                        // Only OK passes through unchanged. Any other code, for example a failure
                        // from the co-processor, is forwarded as CANCELED, while its
                        // resultDescription is still sent as jobData.
                        ReturnCode.OK ->
                        {
                            msgType = respJobResult.msgType
                            resultCode = respJobResult.result
                            jobData = respJobResult.resultDescription

                        }
                        else ->
                        {
                            msgType = respJobResult.msgType
                            resultCode = ReturnCode.CANCELED
                            jobData = respJobResult.resultDescription
                        }
                    }

                    val parameters =
                        MsgParameters(sourceId, msgType, taskId, jobData, resultCode)
                    val procJobCmd = Command.ProcessJob(targetId, parameters)

                    // Update Job state
                    dbIntf.DB_updateState(jobKey, State.JmsTxCoProcProcessJob)
                    // The state written here is the one being left, JmsTxCoProcProcessJob, not the
                    // destination state.
                    dbIntf.DB_updateMsgInfo(jobKey, it.callerId, msgType, jobData, resultCode)

                    // From here the destination client owns the job, and the co-processor result
                    // is sent to taskId.targetId.
                    mProcessOwner = ProcessOwner.DstClient
                    transitionTo(State.JmsTxDstClientProcessJob, procJobCmd)
                }

                on<Event.onCancelJob>
                {
                    if (Utils.DEBUG) { Log.d(TAG, "State_JmsTxCoProcProcessJob: Event_onCancelJob")}
                    val jobRequest = it.jobRequest
                    val jobKey = jobRequest.id.key
                    // A cancel while the co-processor holds the job sends a worker control message
                    // instead of a client ack. It then waits in JmsRxDstClientJobComplete for the
                    // co-processor's completion.
                    val ctrlMsg = Command.WorkerProcessCtlMsg(jobRequest)

                    // Update Job state
                    dbIntf.DB_updateState(jobKey, State.CancelJob)

                    // mark for delete
                    dbIntf.DB_updateMarkForDelete(jobKey, true)

                    mProcessOwner = ProcessOwner.DstClient
                    transitionTo(State.JmsRxDstClientJobComplete, ctrlMsg)
                }
            }

            state<State.JmsRxDstClientJobComplete>
            {
                on<Event.onProcessJobComplete>
                {
                    if (Utils.DEBUG) { Log.d(TAG, "State_JmsRxDstClientJobComplete: Event_onProcessJobComplete: Received completed job from CoProc")}
                    val respJobResult = it.jobResult
                    val jobKey = respJobResult.taskId.key
                    val sourceId = JobMgrServiceImpl.identity.id
                    val targetId = respJobResult.taskId.targetId
                    val taskId = respJobResult.taskId
                    val msgType = respJobResult.msgType
                    // Whatever the co-processor reports, a job cancelled mid-processing is
                    // forwarded with CANCELED. If the result is OK, the target still sees
                    // CANCELED.
                    val resultCode = ReturnCode.CANCELED
                    val jobData = respJobResult.resultDescription

                    val parameters =
                        MsgParameters(sourceId, msgType, taskId, jobData, resultCode)
                    val job = Command.ProcessJob(targetId, parameters)

                    // Update Job state
                    dbIntf.DB_updateState(jobKey, State.CancelJob)

                    // Mark for delete
                    dbIntf.DB_updateMarkForDelete(taskId.key, true)

                    mProcessOwner = ProcessOwner.DstClient
                    // Rejoins the normal path, so the destination client's completion still
                    // removes the job.
                    transitionTo(State.JmsTxDstClientProcessJob, job)
                }
            }

            state<State.JmsTxDstClientProcessJob>
            {
                on<Event.onProcessJobComplete>
                {
                    if (Utils.DEBUG) { Log.d(TAG, "State_JmsTxDstClientProcessJob: Event_onProcessJobComplete:Received Job Complete from Dst Client")}
                    val respJobResult = it.jobResult
                    val taskId = respJobResult.taskId
                    val jobKey = respJobResult.taskId.key
                    val msgType = respJobResult.msgType
                    // The stored result code is always OK here, whatever respJobResult.result
                    // holds.
                    val resultCode = ReturnCode.OK
                    val jobData = respJobResult.resultDescription
                    // RemoveJob is emitted on the client's completion, and the job manager becomes
                    // owner of the finished job.
                    val job = Command.RemoveJob(jobKey, taskId)

                    // Update Job state
                    dbIntf.DB_updateState(jobKey, State.JmsTxDstClientProcessJob)
                    dbIntf.DB_updateMsgInfo(jobKey, it.callerId, msgType, jobData, resultCode)

                    mProcessOwner = ProcessOwner.JobMgr
                    transitionTo(State.CompleteJob, job)
                }
            }

            // No handlers are registered, so any event in CompleteJob gives an invalid transition
            // and the listener runs no command.
            state<State.CompleteJob>
            {
                if (Utils.DEBUG) { Log.d(TAG, "State_CompleteJob: Event_None ")}
               mProcessOwner = ProcessOwner.JobMgr
            }

            state<State.CancelJob>
            {
                // This handler removes the job without updating the database or mProcessOwner,
                // because the earlier cancel steps already set state and delete marks.
                on<Event.onCancelJob>
                {
                    Log.d(TAG, "State_CancelJob: Event_onCancelJob: Cancelling Job")

                    val taskId = it.jobRequest.id
                    val key = taskId.key
                    val job = Command.RemoveJob(key, taskId)

                    transitionTo(State.CompleteJob, job)
                }
            }

            onTransition {
                // Invalid transitions cast to null and are skipped, as is a valid transition with
                // no side effect.
                val validTransition = it as? StateMachine.Transition.Valid<State, Event, Command>
                validTransition?.sideEffect?.let { sideEffect ->
                    if (sideEffect is Command.ListOfCommands)
                    {
                        // The commands of a ListOfCommands run in list order, so for a new job
                        // WorkerProcessJob is processed before AckClient.
                        sideEffect.commands.forEach { anyCommand ->
                            processSideEffects(anyCommand)
                        }
                    }
                    else
                    {
                        processSideEffects(sideEffect)
                    }
                }
            }
        }
}
