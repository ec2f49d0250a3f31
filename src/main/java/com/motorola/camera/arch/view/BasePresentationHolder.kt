package com.motorola.camera.arch.view

import android.content.Context
import android.os.Handler
import java.util.Stack

/**
 * Base class for a presentation controller.
 *
 * @param VM ViewModel associated with that presentation controller.
 * @property context Context reference.
 * @property viewModel Reference to the ViewModel.
 */
abstract class BasePresentationHolder<VM : BaseViewModel>(context: Context) {
    protected var context: Context = context
    var viewModel: VM? = null
    private val mainHandler = Handler(context.mainLooper)

    private var isInitialized: Boolean = false
    private val presentationStack = Stack<BasePresentation<VM>>()

    /**
     * @return The current presentation being shown or null if no presentation is shown.
     */
    protected val currentPresentation: BasePresentation<VM>? get() {
        return if (!presentationStack.isEmpty()) {
            presentationStack.peek()
        } else { null }
    }

    /**
     * Called when the holder is initialized.
     */
    protected open fun onCreate() {
        isInitialized = true
        viewModel?.onCreate(context)
    }

    /**
     * Called when the holder is finished.
     */
    protected open fun onDestroy() {
        isInitialized = false
        viewModel?.onDestroy(context)
    }

    /**
     * Initializes the presentation.
     */
    fun initialize() {
        if (isInitialized) {
            return
        }
        // An existing ViewModel is kept, whether set directly or made by an earlier initialize.
        // createViewModel runs again only after viewModel is set back to null.
        if (viewModel == null) {
            viewModel = createViewModel()
        }
        onCreate()
    }

    /**
     * De-initializes the presentation.
     */
    fun finish() {
        // Calling finish without initialize, or calling it twice, does nothing.
        if (!isInitialized) {
            return
        }
        clear()
        onDestroy()
    }

    /**
     * Clear all current stack of presentations and consider that the holder has reset to initial status
     */
    fun clear() {
        // Only the top entry is dismissed here. Lower entries were dismissed when they were
        // covered, so the stack is just emptied.
        currentPresentation?.dismiss()
        presentationStack.clear()
    }

    /**
     * Create and show new presentation.
     *
     * If the new presentation is of the same class as the current one,
     * the new presentation will not be shown.
     *
     * @param createPresentation Lambda used to create the presentation
     */
    fun show(createPresentation: (Context) -> BasePresentation<VM>) {
        val presentation = createPresentation(context)
        // Classes are compared at runtime. When the top has the same class, the new instance is
        // still constructed but is dropped without being shown.
        if (currentPresentation?.let { presentation::class == it::class } == true) {
            return
        }
        // The covered presentation is dismissed but stays on the stack so pop can show it again.
        currentPresentation?.dismiss()
        presentation.show()
        presentationStack.push(presentation)
    }

    /**
     * Dismiss current presentation and show the previous one in the stack.
     */
    fun pop() {
        if (presentationStack.empty()) {
            return
        }
        presentationStack.pop().dismiss()
        // Shows the entry below the popped one. Popping the last entry leaves nothing shown.
        currentPresentation?.show()
    }

    protected abstract fun createViewModel(): VM

    fun runOnUiThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun runOnUiThread(block : () -> Unit) {
        mainHandler.post { block() }
    }
}
