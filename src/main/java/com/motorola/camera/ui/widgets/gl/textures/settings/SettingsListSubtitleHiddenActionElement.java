/*
 * A subtitle row whose action fires only after a set number of accepted clicks, with press and
 * release feedback suppressed. A click counts only while the row is enabled and the callback
 * approves it. Reaching mClicks runs doAction and resets the count.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.util.Log;

import com.motorola.camera.ui.widgets.gl.iRenderer;

public class SettingsListSubtitleHiddenActionElement extends SettingsListSubtitleElement {

    private static final String TAG = SettingsListSubtitleHiddenActionElement.class.getSimpleName();

    public interface ActionCallback {
        public boolean isValidClick();
        public void doAction();
    }

    private ActionCallback mAction;
    /**
     * The count survives rejected clicks.
     */
    private int mCounter = 0;
    private int mClicks;

    public SettingsListSubtitleHiddenActionElement(iRenderer renderer, String label,
            ActionCallback action, int clicks, boolean isChecked, int drawableId) {
        super(renderer, label, isChecked, drawableId);
        mAction = action;
        mClicks = clicks;
    }

    @Override
    public void onDown() {
    }

    @Override
    public void onUp() {
    }

    @Override
    public void onClick() {
        if (isEnabled() && mAction != null && mAction.isValidClick()) {
            mCounter++;
            // If mClicks is zero or negative, the count never equals it, so the action never runs.
            if (mCounter == mClicks) {
                Log.d(TAG, "Hidden action triggered with " + mCounter + " taps!");
                mAction.doAction();
                mCounter = 0;
            }
        }
    }

}
