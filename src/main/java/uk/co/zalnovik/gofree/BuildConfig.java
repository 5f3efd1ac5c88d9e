package uk.co.zalnovik.gofree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.zalnovik.gofree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "freeProd";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "2.44";
  public static final String FLAVOR_version = "free";
  public static final String FLAVOR_buildtype = "prod";
}
