package net.fenbezo.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.fenbezo.app.debug";
  public static final String BUILD_TYPE = "serverDebug";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "0.9.9-server";
  /** The server every call goes to; the JVM system property fenbezo.apiBaseUrl overrides it for a run or test. */
  public static final String API_BASE_URL = System.getProperty("fenbezo.apiBaseUrl", "https://api.example/");
  public static final boolean ADMOB_ENABLED = false;
  public static final String ADMOB_BANNER_AD_UNIT_ID = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
  public static final boolean SELF_UPDATE_ENABLED = true;
  public static final boolean USE_PLAY_BILLING = false;
  public static final String PLAY_PRO_PRODUCT_ID = "fenbezo_pro_yearly";
  public static final String PLAY_MEMBER_PRODUCT_ID = "fenbezo_member_yearly";
  public static final boolean FIREBASE_ENABLED = false;
  public static final boolean IS_CHINA_BUILD = false;
  /** Ads run only when enabled with a real unit id, not the placeholder. */
  public static final boolean isAdConfigured = ADMOB_ENABLED && !ADMOB_BANNER_AD_UNIT_ID.startsWith("YOUR_");
}
