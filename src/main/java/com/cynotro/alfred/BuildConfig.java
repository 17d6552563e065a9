package com.cynotro.alfred;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.cynotro.alfred";

  public static final String BUILD_TYPE = "debug";

  public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";

  public static final String FIREBASE_APPLICATION_ID = "YOUR_FIREBASE_APPLICATION_ID";

  public static final String FIREBASE_GCM_SENDER_ID = "YOUR_FIREBASE_GCM_SENDER_ID";

  public static final String FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";

  public static final int VERSION_CODE = 22;

  public static final String VERSION_NAME = "1.17.0";
}
