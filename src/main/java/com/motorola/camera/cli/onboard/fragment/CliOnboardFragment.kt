/*
 * Shows the onboarding pages and drives their navigation. The fragment registers itself with its
 * view model while creating its view, then asks the model to build the pages once the activity
 * exists, and the model calls back into showOnboard. A single button either advances a page or, on
 * the last page, records that first use is done and dispatches HELP_COMPLETE.
 */
package com.motorola.camera.cli.onboard.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.viewpager.widget.ViewPager

import com.motorola.camera.R
import com.motorola.camera.arch.view.BaseFragment
import com.motorola.camera.cli.onboard.CliOnboardViewModel
import com.motorola.camera.cli.onboard.CliOnboardViewPager
import com.motorola.camera.cli.onboard.model.Onboard
import com.motorola.camera.fsm.camera.Trigger
import com.motorola.camera.settings.SettingsManager

class CliOnboardFragment : BaseFragment<CliOnboardViewModel>(), CliOnboardViewModel.CliOnboardCallback {

    override fun loadViewModel() = CliOnboardViewModel()

    // Fragment.requireView() came with fragment 1.1.0; the build's fragment 1.0.0 lacks it.
    private fun requireView(): View =
            view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registering here comes before onActivityCreated calls onCreate, which is what lets the
        // list reach showOnboard.
        viewModel?.observe(this)
        return inflater.inflate(R.layout.cli_onboard_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        context?.let { viewModel?.onCreate(it) }
    }

    override fun showOnboard(onboardList: List<Onboard>) {
        requireView().findViewById<CliOnboardViewPager>(R.id.viewPager).setAdapterFromList(onboardList)

        requireView().findViewById<CliOnboardViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Intentionally left blank
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Intentionally left blank
            }

            // The button label follows the selected page: "got it" on the last page by the pager's
            // direction-aware test, "next" otherwise.
            override fun onPageSelected(page: Int) {
                if (requireView().findViewById<CliOnboardViewPager>(R.id.viewPager).isCurrentItemLast()) {
                    requireView().findViewById<Button>(R.id.buttonNavigation).text = getString(R.string.help_got_it)
                } else {
                    requireView().findViewById<Button>(R.id.buttonNavigation).text = getString(R.string.help_next)
                }
            }
        })

        requireView().findViewById<Button>(R.id.buttonNavigation).setOnClickListener {
            if (requireView().findViewById<CliOnboardViewPager>(R.id.viewPager).isCurrentItemLast()) {
                // The flag is set to false before HELP_COMPLETE is dispatched.
                SettingsManager.set(SettingsManager.FIRST_TIME_USE_CLI, false)
                eventListener?.dispatchEvent(Trigger(Trigger.Event.HELP_COMPLETE))
            } else {
                // This moves one page left or right depending on layout direction, and ViewPager
                // then reports the change to onPageSelected, which updates the label.
                requireView().findViewById<CliOnboardViewPager>(R.id.viewPager).setNextItem()
            }
        }
    }
}
