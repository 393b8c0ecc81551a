package eu.quamera.baxi.paypoint;

/**
 * Build constants in the form the Android build generates them. The Maven build does not
 * generate this class, so it is kept by hand: VERSION_CODE and VERSION_NAME must equal the
 * manifest's versionCode and versionName.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "eu.quamera.baxi.paypoint";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
