package nu.brivotra.fjord;

public final class BuildConfig {
  public static final String APPLICATION_ID = "nu.brivotra.fjord.web";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "web";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0-web";
  public static final String VERSION_TYPE = "WEB";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
