/*
 * Shows a debug spinner that lists every scene type and lets the user force the scene that scene
 * detection works with. The view stub is inflated for the idle states. On entering idle in photo
 * mode the spinner is shown while the scene-detection debug setting is on and hidden otherwise,
 * and entering a mode change, mode UI or top bar idle state hides it with animation. Each show
 * first syncs the selection with SceneDetectionManager's current scene, and a pick goes back
 * through updateScene.
 */
package com.motorola.camera.ui.uicomponents

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.Spinner
import com.motorola.camera.EventListener
import com.motorola.camera.R
import com.motorola.camera.fsm.ChangeEvent
import com.motorola.camera.fsm.camera.FsmContext
import com.motorola.camera.fsm.camera.StateKey
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder
import com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_CHANGE_KEY
import com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_SHOW_UI_KEY
import com.motorola.camera.fsm.camera.states.StateHelper
import com.motorola.camera.fsm.camera.states.TopBarStates.TOP_BAR_IDLE_KEY
import com.motorola.camera.scenedetection.SceneDetectionManager
import com.motorola.camera.scenedetection.factory.SceneFactory
import com.motorola.camera.scenedetection.scene.Scene
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.ui.LayoutManager
import com.motorola.camera.utility.DisplayMetricsHelper

class SceneDetectionDebugComponent(view: View, parent: EventListener) :
        AbstractComponent(view, parent) {

    private lateinit var sceneSpinner: Spinner
    /**
     * Handler() binds to the looper of the constructing thread; UI work is posted to it so it runs
     * after stateChanged returns.
     */
    private val handler = Handler()
    private lateinit var sceneAdapter: ArrayAdapter<Scene.Type>

    override fun viewStubInflationStates(): List<StateKey> {
        return StateHelper.getIdleKeys().toMutableList()
    }

    override fun getStatesToListenFor(): Collection<StateKey> {
        return StateKeyCollectionBuilder().add(StateHelper.getIdleKeys())
                .add(MODE_SHOW_UI_KEY, MODE_CHANGE_KEY, TOP_BAR_IDLE_KEY).build()
    }

    override fun stateChanged(stateEvent: ChangeEvent<StateKey, FsmContext>?) {
        super.stateChanged(stateEvent)  //inflate View

        // super.stateChanged has already run, so a null event only skips the visibility logic.
        stateEvent ?: return

        // Outside photo mode, entering idle leaves the spinner as it was.
        if (stateEvent.isEntering(StateHelper.getIdleKeys()) && SettingsHelper.isPhotoMode()) {
            if (SettingsHelper.isSceneDetectionDebug()) {
                handler.post {
                    adjustLayout()
                    animateShow()
                }
            } else {
                handler.post(Runnable {
                    hide()
                })
            }
        } else if (stateEvent.isEntering(MODE_SHOW_UI_KEY) ||
                stateEvent.isEntering(MODE_CHANGE_KEY) ||
                stateEvent.isEntering(TOP_BAR_IDLE_KEY)) {
            handler.post(Runnable { animateHide() })
        }
    }

    override fun inflateViewStub() {
        mParentView = mViewStub.inflate()
        // A ViewStub can be inflated only once, so the reference is dropped after use.
        mViewStub = null
        sceneSpinner = mParentView.findViewById(R.id.current_scene_picker) as Spinner
        sceneSpinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (parent as Spinner).let {
                    val scene = SceneFactory.factory.getScene(it.selectedItem as Scene.Type)
                    if (SettingsHelper.isSceneDetectionSupported()) {
                        SceneDetectionManager.updateScene(scene, mEventHandler)
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val adapter = ArrayAdapter(
                mParentView.context, android.R.layout.simple_spinner_item, Scene.Type.values())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sceneSpinner.adapter = adapter
        sceneAdapter = adapter
        adjustLayout()
        // adjustLayout syncs the selection first, then the view starts hidden until an idle state
        // in photo mode shows it.
        hide()

    }

    private fun adjustLayout() {
        if (!SettingsHelper.isSceneDetectionDebug()) return

        // With no current scene the spinner falls back to NONE.
        val scene = SceneDetectionManager.currentScene?.sceneType ?: Scene.Type.NONE
        val position = sceneAdapter.getPosition(scene)
        // Compared first so the spinner is only touched when the current scene differs from the
        // shown one.
        if (sceneSpinner.selectedItemPosition != position) {
            sceneSpinner.setSelection(sceneAdapter.getPosition(scene))
        }
        val lp = mParentView.layoutParams as RelativeLayout.LayoutParams
        // The top-bar value is scaled by display density, e.g. 60 at density 2.75 gives a 165
        // pixel top margin.
        lp.topMargin = (LayoutManager.getTopBarAndTopMargin()
                * DisplayMetricsHelper.getDensity(mParentView.context)).toInt()

        mParentView.layoutParams = lp
    }

}
