/*
 * Adds a scene-detection region to the camera state machine: a parent SCENE state that handles
 * ERROR and CLOSE_APP, plus an update substate and an action substate beneath it. Other states use
 * getEntryTransitions to react to SCENE_UPDATE. When a vendor-tag scene exists, the caller's state
 * is recorded in the history bundle, tags are reapplied and the update substate is entered. When
 * an action scene is queued, the action substate is entered. An unguarded entry only finishes the
 * update. Every guard and runnable reads SceneDetectionManager, so that manager's shared state
 * picks the path.
 */
package com.motorola.camera.fsm.camera.states

import com.motorola.camera.fsm.GuardedTransitionRunnable
import com.motorola.camera.fsm.camera.CameraFsm
import com.motorola.camera.fsm.camera.CameraRunnable
import com.motorola.camera.fsm.camera.CameraState
import com.motorola.camera.fsm.camera.CameraTransition
import com.motorola.camera.fsm.camera.FsmContext
import com.motorola.camera.fsm.camera.StateKey
import com.motorola.camera.fsm.camera.Trigger
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable
import com.motorola.camera.scenedetection.SceneDetectionManager

/**
 * Contains the transitions and states implementing the FSM behavior
 * for the scene detection additions.
 */
class SceneDetectionStates : iCameraState {
  companion object {
    @JvmField
    val SCENE_KEY = StateKey(StateKey.Key.SCENE)
    @JvmField
    val SCENE_UPDATE_KEY = StateKey(StateKey.Key.SCENE, StateKey.Key.UPDATE)
    @JvmField
    val SCENE_ACTION_KEY = StateKey(StateKey.Key.SCENE, StateKey.Key.ACTION)

    @JvmStatic
    fun getEntryTransitions(state: StateKey): List<CameraTransition> {
      // Transitions are added in this order: vendor-tag update, queued action, then an unguarded
      // entry with no target state.
      val entryTransitions = mutableListOf<CameraTransition>()

      // The caller's state string is stored under HISTORY_STATE before leaving, so the history
      // bundle names the state this transition left.
      entryTransitions.add(
        CameraTransition.builder()
          .event(Trigger.Event.SCENE_UPDATE)
          .to(SCENE_UPDATE_KEY)
          .guard(VendorTagSceneGuardRunnable(true))
          .doBefore(CameraListRunnable.Builder()
            .add(StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                           "HISTORY_STATE",
                                           state.toString()))
            .add(VendorTagSceneUpdateRunnable())
            .build())
          .build()
      )

      // Stores the same history entry but applies no tags, since this path goes straight to the
      // action substate.
      entryTransitions.add(
        CameraTransition.builder()
          .event(Trigger.Event.SCENE_UPDATE)
          .to(SCENE_ACTION_KEY)
          .guard(ActionSceneQueuedGuardRunnable(true))
          .doBefore(StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                              "HISTORY_STATE",
                                              state.toString()))
          .build()
      )

      // With no target and fireChangeEvent(false), the machine stays in the calling state and only
      // ends the pending scene update.
      entryTransitions.add(
        CameraTransition.builder()
          .event(Trigger.Event.SCENE_UPDATE)
          .fireChangeEvent(false)
          .doBefore(FinishSceneUpdateRunnable())
          .build()
      )

      return entryTransitions
    }
  }

  override fun configure(builder: CameraFsm.Builder<*>?) {
    // Parent of both substates, so the ERROR and CLOSE_APP transitions are declared once and
    // shared by both.
    val sceneState = CameraState.builder()
        .state(SCENE_KEY)
        .transition(CameraTransition.builder()
            .event(Trigger.Event.ERROR)
            .to(ErrorState.ERROR_KEY)
            .doBefore(StoreErrorRunnable())
            .build())
        .transition(CameraTransition.builder()
            .event(Trigger.Event.CLOSE_APP)
            .to(Main.CLOSE_KEY)
            .build())
        .build()
    // With a null builder nothing is registered, not even the parent state.
    builder?.run {
      addState(sceneState)

      // autoTransition makes this state advance at once on AUTO_ADVANCE: to the action substate if
      // an action scene is queued, otherwise to history after finishing the scene update.
      addState(CameraState.builder()
        .state(SCENE_UPDATE_KEY)
        .parent(sceneState)
        .autoTransition(true)
        .transition(CameraTransition.builder()
          .event(Trigger.Event.AUTO_ADVANCE)
          .to(SCENE_ACTION_KEY)
          .guard(ActionSceneQueuedGuardRunnable(true))
          .build())
        .transition(CameraTransition.builder()
          .event(Trigger.Event.AUTO_ADVANCE)
          .to(HistoryState.HISTORY_KEY)
          .doBefore(FinishSceneUpdateRunnable())
          .build())
        .build())

      // exitCode finishes the scene update whenever this state is left, whether through a
      // mode-switch transition or SCENE_ACTION_EXIT to history.
      addState(CameraState.builder()
        .state(SCENE_ACTION_KEY)
        .parent(sceneState)
        .exitCode(FinishSceneUpdateRunnable())
        .transition(CameraModeSwitch.getMonoSwitchEntryTransitions())
        .transitions(CameraModeSwitch.getSwitchEntryTransitions())
        .transition(CameraTransition.builder()
          .event(Trigger.Event.SCENE_ACTION_EXIT)
          .to(HistoryState.HISTORY_KEY)
          .build())
        .build())
    }
  }

  /**
   * Current tags are reverted and the queued ones applied before super.run, so the base
   * repeating-request runnable runs after the tag state has changed.
   */
  class VendorTagSceneUpdateRunnable : SetRepeatingRequestRunnable() {
    override fun run(state: StateKey?, fsmContext: FsmContext?, eventData: Any?) {
      // A null context skips the tag changes, but super.run is still called.
      fsmContext?.run {
        SceneDetectionManager.revertCurrentTags(this)
        SceneDetectionManager.applyQueuedTags(this)
      }
      super.run(state, fsmContext, eventData)
    }
  }

  class FinishSceneUpdateRunnable : CameraRunnable() {
    override fun run(state: StateKey?, fsmContext: FsmContext?, eventData: Any?) {
      // The base runnable runs first, and the manager's update is finished afterwards, even when
      // the context is null.
      super.run(state, fsmContext, eventData)
      SceneDetectionManager.finishSceneUpdate()
    }
  }

  /**
   * The guard passes when the constructor flag equals the manager's answer, so passing false would
   * allow the transition only when no vendor-tag scene exists.
   */
  class VendorTagSceneGuardRunnable(private val hasAnyVendorTagScene: Boolean) :
      GuardedTransitionRunnable<FsmContext> {
    override fun canTransition(fsmContext: FsmContext?, data: Any?): Boolean {
      return hasAnyVendorTagScene == SceneDetectionManager.hasVendorTagScene()
    }
  }

  /**
   * Same equality test as the vendor-tag guard, but against whether an action scene is queued.
   */
  class ActionSceneQueuedGuardRunnable(private val isActionSceneQueued: Boolean) :
      GuardedTransitionRunnable<FsmContext> {
    override fun canTransition(fsmContext: FsmContext?, data: Any?): Boolean {
      return isActionSceneQueued == SceneDetectionManager.isActionSceneQueued()
    }
  }
}
