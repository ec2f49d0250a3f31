package com.motorola.camera.arch.view

import android.content.Intent
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity

/**
 * Base class for camera activities.
 *
 * @param VM ViewModel associated with that activity.
 */
abstract class BaseActivity<VM : BaseViewModel> : FragmentActivity(), BaseView {
    lateinit var viewModel: VM

    /**
     * Instantiate ViewModel and set activity content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is created before the layout is inflated, so views built by setContentView
        // can read it. Any earlier access throws, because the field is lateinit.
        viewModel = createViewModel()
        setContentView(layoutRes())

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the subclass onCreate has finished and the content view exists.
        viewModel.onCreate(this, intent)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        viewModel.onNewIntent(intent)
    }

    /**
     * Create the ViewModel for that activityes.
     */
    abstract fun createViewModel(): VM

    /**
     * Return the layout resource used for that screen.
     */
    @LayoutRes
    abstract fun layoutRes(): Int
}
