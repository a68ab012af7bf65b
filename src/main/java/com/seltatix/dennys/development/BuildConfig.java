package com.seltatix.dennys.development;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dennys.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.2.0";
  public static final int VERSION_CODE = 1329;
}
