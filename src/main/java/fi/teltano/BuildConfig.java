package fi.teltano;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "fi.teltano";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "0.2.8";
    public static final String KAMERAPOSTI_URL = "https://camera.example/";
    public static final String LIITOS_URL = "https://service.example";
    public static final String WEB_URL = "https://service.example";
    public static final Boolean KAUPPA = false;
    public static final String GPS_URL = "https://gps.service.example";
    public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
}
