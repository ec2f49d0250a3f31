/*
 * Presentation window on a secondary display that hosts stacked content views. A stack of layout
 * ids keeps their order, and a sparse map links each id to its view holder; hideContent removes
 * only the top entry, calls its onViewRemoved, then takes its root view out of the container. The
 * window runs full screen, shows over the lock screen, and frees the wake lock on stop.
 */
package com.motorola.camera.cli.content.presentation

import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.motorola.camera.R
import com.motorola.camera.arch.view.BasePresentation
import com.motorola.camera.cli.content.CliContentViewModel
import com.motorola.camera.cli.util.WakeLockHelper
import java.util.Stack

class CliPresentation(
    outerContext: Context?, display: Display, orientation: Int
) : BasePresentation<CliContentViewModel>(outerContext, display, orientation) {

    /**
     * Layout ids of shown content, most recent on top.
     */
    private val contentStack = Stack<Int>()
    private val viewMap = SparseArray<BaseCliPresentationViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.also { window ->
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    override fun onStop() {
        super.onStop()
        // Releases the lock taken in acquireCliWakeLock.
        WakeLockHelper.getInstance(context).mMainWakeLock?.release()
    }

    override fun show() {
        window?.also {
            it.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        super.show()
    }

    fun hideContent(
        layoutRes: Int,
        animated: Boolean
    ) {
        // Only the topmost content can be hidden; any other id, or an empty stack, is ignored.
        if (contentStack.empty() || contentStack.peek() != layoutRes) return
        contentStack.pop()
        val view = viewMap[layoutRes]
        viewMap.remove(layoutRes)
        view?.onViewRemoved()
        val root = view?.view ?: return
        // Removal is posted to the view's queue, so it runs on the UI thread after current work.
        root.post {
            if (animated) {
                root.animate()
                    .alpha(0f)
                    .withEndAction {
                        findViewById<FrameLayout>(R.id.presentationContainer).removeView(root)
                    }.start()
            } else {
                findViewById<FrameLayout>(R.id.presentationContainer).removeView(root)
            }
        }
    }
}
