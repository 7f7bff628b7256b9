package com.velvavan.hourface;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvavan.HourFace";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4050203;
  public static final String VERSION_NAME = "4.5.2";
}
