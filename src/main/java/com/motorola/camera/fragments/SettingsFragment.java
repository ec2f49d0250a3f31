package com.motorola.camera.fragments;

/**
 * A developer settings fragment whose rows are reloaded each time the debug UI is shown.
 */
public interface SettingsFragment {
    /**
     * Reads every shown setting again from the SettingsManager.
     */
    void reloadSettings();
}
