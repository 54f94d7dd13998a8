package com.example.ibeaconsample;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.ibeaconsample";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.3";
  public static final boolean IS_DEV_MODE = false;
  public static final String BASE_URL = "http://203.0.113.10:3881/";
}
