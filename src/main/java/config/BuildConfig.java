package config;

/**
 * The app's debug flag. The debug menu toggles it at run time.
 */
public final class BuildConfig {
    public static boolean DEBUG = false;
}
