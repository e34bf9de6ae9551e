package com.fenvidex.phone2crm;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenvidex.phone2crm.actessential";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CallTrackerForACTEssentialCRM";
  public static final int VERSION_CODE = 1004;
  public static final String VERSION_NAME = "1.0.114";
  // Fields from the variant
  public static final String DEMO_EXPIRES = "";
}
