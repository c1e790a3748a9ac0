package com.dravarix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravarix.auditmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "2.2.0 (6006)";
  public static final String config_parse_app_id = "YOUR_PARSE_APP_ID";
  public static final String config_parse_server_url = "https://api.example/parse/";
}
