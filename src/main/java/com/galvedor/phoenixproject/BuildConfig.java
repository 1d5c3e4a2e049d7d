package com.galvedor.phoenixproject;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvedor.phoenixproject";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ncsPlus";
  public static final int VERSION_CODE = 887;
  public static final String VERSION_NAME = "2.3.12";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
