/*
 * Extension helpers that add, pop and remove fragments through the host activity's support
 * fragment manager, committing each transaction asynchronously.
 */
package com.motorola.camera.utility

import androidx.annotation.IdRes
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** Adds a [Fragment] to a [FragmentActivity] and commits the transaction. */
@MainThread
@JvmOverloads
fun Fragment.addFragment(
        activity: FragmentActivity,
        @IdRes container: Int,
        keepBackStack: Boolean = false
) {
    // The class name serves as the tag, so the add is skipped while a fragment of the same class
    // is already found under that tag.
    val fragmentTag = this::class.java.name

    if (activity.supportFragmentManager.findFragmentByTag(fragmentTag) == null) {
        activity.supportFragmentManager.beginTransaction().apply {
            replace(container, this@addFragment, fragmentTag)

            // With keepBackStack false, back navigation does not undo this replace.
            if (keepBackStack) {
                addToBackStack(null)
            }
        }.commit()
    }
}

fun Fragment.pop() {
    // Pops synchronously, and does nothing when this fragment has no activity.
    activity?.supportFragmentManager?.popBackStackImmediate()
}

/** Removes a [Fragment] from a [FragmentActivity]. */
@MainThread
fun Fragment.removeFragment(activity: FragmentActivity) {
    activity.supportFragmentManager.beginTransaction().apply {
        remove(this@removeFragment)
    }.commit()
}
