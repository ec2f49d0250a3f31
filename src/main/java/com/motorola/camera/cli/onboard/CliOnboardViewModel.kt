/*
 * Builds a fixed list of two onboarding pages and hands it to whichever callback is registered.
 * The view side must call observe before onCreate runs, or the list is dropped. The remaining
 * lifecycle hooks do nothing.
 */
package com.motorola.camera.cli.onboard

import android.content.Context
import android.content.Intent

import com.motorola.camera.R
import com.motorola.camera.arch.view.BaseViewModel
import com.motorola.camera.cli.onboard.model.Onboard

class CliOnboardViewModel : BaseViewModel() {

    private var callback: CliOnboardCallback? = null

    override fun onCreate(context: Context, intent: Intent?) {
        val onboardList = ArrayList<Onboard>()
        onboardList.add(Onboard(R.drawable.cli_onboarding_volume_anim,
                R.string.onboard_cli_tap_volume, true))
        onboardList.add(Onboard(R.drawable.cli_onboarding_tapanywhere,
                R.string.onboard_cli_tap_anywhere))

        // If no callback is registered, this call does nothing and the built list is discarded.
        callback?.showOnboard(onboardList)
    }

    fun observe(callback: CliOnboardCallback) {
        this.callback = callback
    }

    override fun onNewIntent(intent: Intent?) {}

    override fun onResume(context: Context) {}

    override fun onPause(context: Context) {}

    override fun onDestroy(context: Context) {}

    interface CliOnboardCallback {
        fun showOnboard(onboardList: List<Onboard>)
    }
}
