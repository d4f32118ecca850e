package jp.telrolix.vplayer.free;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "jp.telrolix.vplayer.free";
  public static final String BUILD_TYPE = "android_release";
  public static final boolean DEBUG = false;
  public static final boolean FEATURE_ENABLED = false;
  public static final int VERSION_CODE = 2301;
  public static final String VERSION_NAME = "4.20.60";

  public static final Boolean TRUE_BOXED = Boolean.TRUE;
  public static final Boolean TRUE_BOXED_ALIAS = TRUE_BOXED;

}
