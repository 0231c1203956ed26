package com.raldano.tmmmtmerchant;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raldano.tmmmtmerchant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "2.1.34";
  public static final Boolean RELEASE_MODE = true;
  public static final String NODE_SERVER_URL = "https://napi2.example";
}
