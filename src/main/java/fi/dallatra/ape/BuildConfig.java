package fi.dallatra.ape;

/**
 * Automatically generated file. DO NOT MODIFY
 * (Kept in the source tree: the Maven build generates none. The server addresses read a JVM system property
 * of the same name, with the built-in value as default.)
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
    public final static String APPLICATION_ID = "fi.dallatra.napapiiri";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "napapiiri";
    public final static int VERSION_CODE = 83;
    public final static String VERSION_NAME = "1.83";
    // Link to google play store product page - showable in browser
    public final static String GOOGLE_PLAY_URL_BROWSER = "https://play.google.com/apps/fi.dallatra.napapiiri";
    // Link to google play store product page - shows in device app store if such exists
    public final static String GOOGLE_PLAY_URL = "http://market.android.com/details?id=fi.dallatra.napapiiri";
    // API url prefix
    public final static String VOLLEY_URL_PREFIX = System.getProperty("VOLLEY_URL_PREFIX", "https://app.example/ajax/Android/");
    // Address of the TMCP server
    public final static String TMCP_ADDRESS = System.getProperty("TMCP_ADDRESS", "203.0.113.10");
    public final static int TMCP_PORT = Integer.getInteger("TMCP_PORT", 6666);
    // Communication address of the loader server
    public final static String LOADER_API_BASE_PATH = System.getProperty("LOADER_API_BASE_PATH", "https://loader.example");
    // Base path for REST api
    public final static String APP_API_BASE_PATH = System.getProperty("APP_API_BASE_PATH", "https://api.example");
    public final static boolean ENABLE_FIREBASE = true;
    // Whether the break toggle button is shown
    public final static boolean SHOW_BREAK_TOGGLE = false;
}
