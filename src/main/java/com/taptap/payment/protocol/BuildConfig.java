package com.taptap.payment.protocol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.taptap.payment.protocol";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 405010000;
  public static final String VERSION_NAME = "4.5.1";
  // Fields from build type: release
  public static final boolean DEBUG_MODE = false;
}
