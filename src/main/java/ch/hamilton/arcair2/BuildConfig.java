package ch.hamilton.arcair2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ch.hamilton.arcair2";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 312010;
    public static final String VERSION_NAME = "3.12.1";
}
