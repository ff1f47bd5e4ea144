package com.telnedor.prtgandroid;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telnedor.prtgandroid";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_MODE = false;
    public static final String FLAVOR = "droid";
    public static final boolean MDM_MODE = false;
    public static final int VERSION_CODE = 268;
    public static final String VERSION_NAME = "23.1.0";
}
