/*
 * Component base whose stub inflation fills mParentView; subclasses decide how to show a fragment.
 */
package com.motorola.camera.arch.view

import android.view.ViewStub
import com.motorola.camera.EventListener
import com.motorola.camera.ui.uicomponents.AbstractComponent

abstract class ViewComponent(stubView: ViewStub?, parent: EventListener):
        AbstractComponent(stubView, parent) {
        /**
         * Superclass step runs first; afterwards the stub reference is dropped.
         */
        override fun inflateViewStub() {
                super.inflateViewStub()
                mParentView = mViewStub.inflate()
                mViewStub = null
        }

        abstract fun <T: BaseFragment<*>> show(baseView: T)
}
