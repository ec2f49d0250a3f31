/*
 * Feeds camera state machine changes and rotation events to the CLI content screen as local
 * broadcasts on CLI_CONTENT_ACTION_RECEIVER, which CliContentViewModel passes to its
 * dispatchAction. Entering app closing asks the content screen to close. Entering idle shows or
 * closes the animation content, depending on the dual-screen animation setting. Each rotation
 * change forwards the new orientation. The presentation holder is built from the same context, and
 * its initialize and finish steps run only when callers invoke the two public wrappers.
 */
package com.motorola.camera.cli.content

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.motorola.camera.OrientationEvent
import com.motorola.camera.fsm.ChangeEvent
import com.motorola.camera.fsm.camera.FsmContext
import com.motorola.camera.fsm.camera.StateChangeListener
import com.motorola.camera.fsm.camera.StateKey
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder
import com.motorola.camera.fsm.camera.states.StateHelper
import com.motorola.camera.settings.SettingsHelper

class CliContentManager(private val context: Context) : StateChangeListener(), OrientationEvent.OnRotationChangeListener {

    /**
     * Cli presentation holder.
     */
    private val cliPresentationHolder = CliPresentationHolder(context)

    /**
     * Initializes the CLIPresentationHolder.
     */
    fun initializePresentationHolder() {
        cliPresentationHolder.initialize()
    }

    /**
     * Notify CliPresentationHolder to finish it self.
     */
    fun finishPresentationHolder() {
        cliPresentationHolder.finish()
    }

    /**
     * Only transitions for these keys reach stateChanged, so a new case handled there also needs
     * its keys added here.
     */
    override fun getStatesToListenFor(): Collection<StateKey> =
        StateKeyCollectionBuilder()
            .add(StateHelper.getAppClosingKeys())
            .add(StateHelper.getIdleKeys())
            .build()

    /**
     * App closing is checked first. Other transitions within the listened states send nothing.
     */
    override fun stateChanged(changeEvent: ChangeEvent<StateKey, FsmContext>) {
        if (StateHelper.isEnteringAppClosing(changeEvent)) {
            finishContentActivity()
        } else if (StateHelper.isEnteringIdle(changeEvent)) {
            if (SettingsHelper.isDualScreenAnimationEnabled()) {
                showContent(CliContentViewModel.CONTENT_ANIMATION)
            } else {
                // For example, with the setting off, entering idle sends ACTION_CLOSE_CONTENT. The
                // view model then pops whatever presentation is current, because it ignores
                // EXTRA_CONTENT for that action.
                closeContent(CliContentViewModel.CONTENT_ANIMATION)
            }
        }
    }

    /**
     * Only orientation is forwarded; displayRotation is dropped.
     */
    override fun onRotationChanged(orientation: Int, displayRotation: Int) {
        val intent = Intent(CliContentViewModel.CLI_CONTENT_ACTION_RECEIVER).apply {
            putExtra(CliContentViewModel.EXTRA_ACTION, CliContentViewModel.ACTION_CHANGE_ORIENTATION)
            putExtra(CliContentViewModel.EXTRA_ORIENTATION, orientation)
        }
        // LocalBroadcastManager delivers only inside this process and only to receivers already
        // registered, so nothing arrives before CliContentViewModel.onCreate has run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun showContent(@CliContentViewModel.Companion.Content content: Int) {
        val intent = Intent(CliContentViewModel.CLI_CONTENT_ACTION_RECEIVER).apply {
            putExtra(CliContentViewModel.EXTRA_ACTION, CliContentViewModel.ACTION_SHOW_CONTENT)
            putExtra(CliContentViewModel.EXTRA_CONTENT, content)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun closeContent(@CliContentViewModel.Companion.Content content: Int) {
        val intent = Intent(CliContentViewModel.CLI_CONTENT_ACTION_RECEIVER).apply {
            putExtra(CliContentViewModel.EXTRA_ACTION, CliContentViewModel.ACTION_CLOSE_CONTENT)
            putExtra(CliContentViewModel.EXTRA_CONTENT, content)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Carries no content extra; the receiver ends up calling its callback's close().
     */
    private fun finishContentActivity() {
        val intent = Intent(CliContentViewModel.CLI_CONTENT_ACTION_RECEIVER).apply {
            putExtra(CliContentViewModel.EXTRA_ACTION, CliContentViewModel.ACTION_CLOSE)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
