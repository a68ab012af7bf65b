package com.brarilio.storefrontconsumer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dennys.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dennys";
  public static final int VERSION_CODE = 2051001;
  public static final String VERSION_NAME = "2.51.1";
  public static final String BASE_URL = "https://order.online";
  public static final String OAUTH_BASE_URL = "dennys://oauth";
  public static final String UL_BASE_URL = "dennys://stores";
}
