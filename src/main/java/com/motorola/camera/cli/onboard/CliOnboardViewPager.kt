/*
 * A pager that hides layout direction from its caller. In right-to-left layouts the pages are
 * loaded in reverse, and the helpers below judge "last" and "next" against that reversed order, so
 * setAdapterFromList must run before the other two.
 */
package com.motorola.camera.cli.onboard

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.ViewPager

import com.motorola.camera.CameraApp
import com.motorola.camera.cli.onboard.adapter.OnboardAdapter
import com.motorola.camera.cli.onboard.model.Onboard

class CliOnboardViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setAdapterFromList(onboardList: List<Onboard>) {
        val isRtlLayout = CameraApp.getInstance().isRtlLayout()
        if (isRtlLayout) {
            // In RTL the pages are reversed, so the first page is the last index
            adapter = OnboardAdapter(onboardList.reversed())
            // Example: with two pages reversed, count is 2, so the pager opens at index 1, which
            // holds the original first page.
            currentItem = (adapter as OnboardAdapter).count - 1
        } else {
            adapter = OnboardAdapter(onboardList)
            currentItem = 0
        }
    }

    fun isCurrentItemLast(): Boolean {
        val isRtlLayout = CameraApp.getInstance().isRtlLayout()
        return if (isRtlLayout) {
            currentItem == 0
        } else {
            // With no adapter this compares against -1, so it returns false.
            currentItem == (adapter?.count ?: 0) - 1
        }
    }

    fun setNextItem() {
        val isRtlLayout = CameraApp.getInstance().isRtlLayout()
        if (isRtlLayout) {
            currentItem -= 1
        } else {
            currentItem += 1
        }
    }
}
