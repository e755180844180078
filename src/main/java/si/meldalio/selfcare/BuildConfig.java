package si.meldalio.selfcare;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "si.meldalio.selfcare";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21012801;
  public static final String VERSION_NAME = "3.2";
}
