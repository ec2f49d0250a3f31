package com.motorola.camera.ai.model

import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.ui.widgets.gl.textures.DrawableSprites
import com.motorola.camera2.R

/**
 * Enum class to hold model attributes for tips app-bar items.
 *
 * @param title: resource id for title.
 * @param description: resource id for tip phrase.
 * @param img: image id for related asset displayed on tips page and app-bar.
 * @param setting: key to access related setting detail within settings-manager.
 */
enum class TipsModel(val title: Int, val description: Int,
                     val img: DrawableSprites, val setting: SettingsManager.Key<Boolean>?) {
    /**
     * Each entry pairs a title, a tip phrase, a sprite and an optional boolean setting key. The
     * setting is null when a tip has no backing setting, so callers must handle null before
     * reading it.
     */
    INSTANT_REVIEW(R.string.main_setting_dual_screen_review,
            R.string.main_setting_instant_review_tip, DrawableSprites.TIP_INSTANT_REVIEW,
            SettingsManager.DUAL_SCREEN_REVIEW),
    EYE_CATCHER(R.string.main_setting_dual_screen_animation,
            R.string.main_setting_animation_tip, DrawableSprites.TIP_EYE_CATCHER,
            SettingsManager.DUAL_SCREEN_ANIMATION),
    // No setting key for this tip
    BETTER_SELFIE(R.string.main_setting_better_selfie_title_tip,
            R.string.main_setting_better_selfie_tip, DrawableSprites.TIP_BETTER_SELFIE, null);
}
