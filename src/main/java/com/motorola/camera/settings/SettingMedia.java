package com.motorola.camera.settings;

/**
 * A container to hold media constants associated with a {@link Setting}.
 */
public final class SettingMedia {
  public static final int INVALID = -1;

  public final int mFlagDrawable;
  public final int mDrawable;
  public final int mString;

  /**
   * Arguments are stored unchecked, so INVALID may appear in any field.
   */
  SettingMedia (int flagDrawable, int drawable, int string) {
    mFlagDrawable = flagDrawable;
    mDrawable = drawable;
    mString = string;
  }
}
