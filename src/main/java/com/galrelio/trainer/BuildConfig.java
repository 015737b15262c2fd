package com.galrelio.trainer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galrelio.trainer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.187";
  public static final int VERSION_CODE = 128957;
}
