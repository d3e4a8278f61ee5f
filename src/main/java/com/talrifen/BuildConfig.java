package com.talrifen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.talrifen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stable";
}
