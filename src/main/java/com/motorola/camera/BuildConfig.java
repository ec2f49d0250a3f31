package com.motorola.camera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.motorola.camera2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "legacy";
  public static final int VERSION_CODE = 770205718;
  public static final String VERSION_NAME = "7.2.57.18";

  public static final String MOT_CFG = "wdGtJbSh";
}
