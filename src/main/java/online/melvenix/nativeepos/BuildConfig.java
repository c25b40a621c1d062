package online.melvenix.nativeepos;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "online.melvenix.hospitality.mini";

  public static final int VERSION_CODE = 9;

  public static final String VERSION_NAME = "1.4.1";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "mini";

  public static final boolean ENABLE_STAR_PRINTING = false;

  public static final boolean ENABLE_EPSON_PRINTING = false;

  public static final boolean USE_EXTERNAL_BROWSER = false;

  public static final String START_PATH = "/mini?source=native-android";
}
