package com.motorola.camera.utility

/**
 * This class creates a thread-safe singleton that can take a single argument from an outer caller.
 * Convert java singletons to:
 *
 * class MyManager private constructor() {
 *     companion object {
 *         val INSTANCE : MyManager by lazy { MyManager() }
 *     }
 * }
 *
 * Instances are then accessed using `MyManager.INSTANCE`.
 */
open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    open fun getInstance(arg: A): T {
        // Lock-free fast path: the volatile field is read once and never changes after it is set.
        val checkInstance = instance
        if (checkInstance != null) {
            return checkInstance
        }

        return synchronized(this) {
            // Checked again under the lock because another thread may have created the instance
            // since the first read.
            val synchCheckInstance = instance
            if (synchCheckInstance != null) {
                synchCheckInstance
            } else {
                val created = creator!!(arg)
                instance = created
                // Drops the creator so what it captured can be collected; arg matters only on the
                // first call, later ones are ignored.
                creator = null
                created
            }
        }
    }
}
