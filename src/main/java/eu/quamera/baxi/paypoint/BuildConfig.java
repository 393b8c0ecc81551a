package eu.quamera.baxi.paypoint;

/**
 * Build constants in the form the Android build generates them. The Maven build does not
 * generate this class, so it is kept by hand: VERSION_NAME must equal the manifest's
 * versionName.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.0";
}
