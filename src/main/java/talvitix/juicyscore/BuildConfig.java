package talvitix.juicyscore;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "talvitix.juicyscore";
  @Deprecated
  public static final String APPLICATION_ID = "talvitix.juicyscore";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String REGIONAL_SERVER_SUFFIX = "vendor.example";
  public static final String MB_HTML_URL = "https://api.vendor.example/static/mb.html";
  public static final String MB_HTML_INTERNAL_URL = "https://api.vendor.example/internal_mb.html";
  public static final String MB_HTML_INTERNAL_NAME = "juicyscore_mb.html";
  public static final boolean SAFETYNET_ENABLED = false;
  public static final String SAFETYNET_API_KEY = "";
  public static final Integer VER_CODE = null;
  public static final String VER_NAME = "null";
}
