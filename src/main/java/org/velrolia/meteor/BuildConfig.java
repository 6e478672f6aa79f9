package org.velrolia.meteor;

import org.velrolia.lib.MLog;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.velrolia.meteor.development";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "development";
  public static final int VERSION_CODE = 400000;
  public static final String VERSION_NAME = "4.0.0";
  public static final boolean LOGGING_DEBUG = true;
  public static final MLog.LoggerType LOGGING_TYPE = MLog.LoggerType.LOGCAT;
  public static final String AD_SERVER_URL = "http://adserver.example:9999";
  public static final boolean DEBUG_SERVER = false;
  public static final String AD_GA_TRACKING_ID = "UA-00000000-0";
  public static final String UDP_LOGGING_HOST = "udplogger.example";
  public static final int UDP_LOGGING_PORT = 2010;
  public static final boolean WIDGET_DESIGN = false;
}
