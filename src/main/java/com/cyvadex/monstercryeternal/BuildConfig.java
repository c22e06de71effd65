package com.cyvadex.monstercryeternal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyvadex.monstercryeternal";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 102030626;
    public static final String VERSION_NAME = "1.2.3.6";
}
