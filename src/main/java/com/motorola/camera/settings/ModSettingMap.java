package com.motorola.camera.settings;

/**
 * POJO for mapping legacy mod camera keys to in memory SettingsManager.Key objects
 */
class ModSettingMap {
    SettingsManager.Key mSetting;
    String mLegacyKey;

    /**
     * Arguments come legacy key first, the reverse of the field order.
     */
    ModSettingMap(String legacyKey, SettingsManager.Key setting) {
        mSetting = setting;
        mLegacyKey = legacyKey;
    }
}
