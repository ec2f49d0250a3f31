package com.motorola.camera.settings;

/**
 * An object that can be notified of changes to a {@link Setting}.
 */
public interface SettingChangeListener<T> {
  /**
   * Called after the value is assigned, with the setting's lock held.
   */
  void onChange(Setting<T> setting);
}
