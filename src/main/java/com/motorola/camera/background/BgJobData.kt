/*
 * Bundles a background job's optional task id, action code, payload and mutable retry count.
 */
package com.motorola.camera.background

import android.os.Bundle
import com.motorola.camera.background.common.TaskId

/**
 * Only retryCount is var, so it can change after construction.
 */
data class BgJobData(val taskId: TaskId?, val action: Int, val bundle: Bundle, var retryCount: Int)
