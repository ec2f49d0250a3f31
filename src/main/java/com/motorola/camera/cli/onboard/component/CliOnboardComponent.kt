/*
 * Shows the onboarding fragment while the state machine is in the state keyed by
 * FIRST_USE_CLI_KEY, and removes it on exit. The same one-key list both registers the state
 * listener and names the state that inflates the view stub. Showing and removing go through the
 * fragment container of the parent view's activity. Both do nothing when that context is not a
 * FragmentActivity.
 */
package com.motorola.camera.cli.onboard.component

import android.view.View
import android.view.ViewStub

import androidx.fragment.app.FragmentActivity

import com.motorola.camera.CameraApp
import com.motorola.camera.EventListener
import com.motorola.camera.R
import com.motorola.camera.arch.view.BaseFragment
import com.motorola.camera.arch.view.ViewComponent
import com.motorola.camera.cli.onboard.fragment.CliOnboardFragment
import com.motorola.camera.fsm.ChangeEvent
import com.motorola.camera.fsm.camera.FsmContext
import com.motorola.camera.fsm.camera.StateKey
import com.motorola.camera.fsm.camera.states.FirstUseStates
import com.motorola.camera.utility.addFragment
import com.motorola.camera.utility.removeFragment

class CliOnboardComponent(stubView: View, parent: EventListener)
    : ViewComponent(stubView as ViewStub, parent) {

    private val stateList = mutableListOf<StateKey>(FirstUseStates.FIRST_USE_CLI_KEY)

    override fun getStatesToListenFor(): Collection<StateKey> = stateList

    override fun viewStubInflationStates(): List<StateKey> = stateList

    override fun <T : BaseFragment<*>> show(baseView: T) {
        val context = mParentView.context
        if (context is FragmentActivity) {
            baseView.addFragment(context, R.id.fragmentContainer)
        }
    }

    override fun remove() {
        val context = mParentView.context
        if (context is FragmentActivity) {
            // Removes whatever fragment currently occupies the container, which may not be a
            // CliOnboardFragment.
            val categories = context.supportFragmentManager
                    .findFragmentById(R.id.fragmentContainer)
            if (categories != null) {
                categories.removeFragment(context)
            }
        }
    }

    override fun stateChanged(changeEvent: ChangeEvent<StateKey, FsmContext>) {
        super.stateChanged(changeEvent)
        if (changeEvent.mState == FirstUseStates.FIRST_USE_CLI_KEY) {
            if (changeEvent.isEntering(FirstUseStates.FIRST_USE_CLI_KEY)) {
                // The add is posted through postRunnable rather than done here, while removal on
                // exit runs at once inside this callback.
                CameraApp.getInstance().postRunnable { show(CliOnboardFragment()) }
            } else if (changeEvent.isExiting(FirstUseStates.FIRST_USE_CLI_KEY)) {
                remove()
            }
        }
    }
}
