/*
 * Maps an intent action to OnLaunchAction: the settings action gives OPEN_SETTINGS, and any other
 * action, including null, gives NONE.
 */
package com.motorola.camera.launch

import android.content.Intent

enum class OnLaunchAction {
  OPEN_SETTINGS,
  NONE;

  companion object {
    private const val INTENT_ACTION_SETTINGS =
        "motorola.camera.intent.action.OPEN_SETTINGS"

    @JvmStatic fun fromIntent(intent: Intent) =
      when (intent.action) {
        INTENT_ACTION_SETTINGS -> OPEN_SETTINGS
        else -> NONE
      }
  }
}
