/*
 * Provides a static factory for an OCR activity intent that returns null for any tidbit data.
 */
package com.motorola.camera

import android.content.Intent
import com.motorola.camera.detector.results.tidbit.ITidbitData

/**
 * MobileOCR Helper class
 */
class MobileOcrHelper {

    companion object {
        @JvmStatic
        fun createOcrActivityIntent(data: ITidbitData): Intent? = null
    }
}
