/*
 * Fragment base that asks the subclass for its ViewModel on attach and stores an event listener
 * set from outside.
 */
package com.motorola.camera.arch.view

import android.content.Context
import androidx.fragment.app.Fragment
import com.motorola.camera.EventListener

abstract class BaseFragment<VM : BaseViewModel> : Fragment(), BaseView {
    /**
     * Stays null until onAttach calls loadViewModel; each new attach replaces it.
     */
    var viewModel : VM? = null
    private var activity: BaseActivity<*>? = null

    var eventListener : EventListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        viewModel =  loadViewModel()
    }

    open fun onOrientationChanged() {
    }

    abstract fun loadViewModel(): VM

    fun registerEventListener(eventListener: EventListener?) {
        this.eventListener = eventListener
    }


}
