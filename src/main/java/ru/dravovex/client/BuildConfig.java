package ru.dravovex.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "ru.dravovex.client";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.7.1";
}
