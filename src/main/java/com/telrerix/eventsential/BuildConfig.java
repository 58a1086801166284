package com.telrerix.eventsential;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telrerix.eventsential.branded.aae";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "aae";
    public static final boolean IS_EXPRESS = false;
    public static final boolean USE_ENGAGEFULLY_BRANDING = false;
    public static final int VERSION_CODE = 5200014;
    public static final String VERSION_NAME = "2023.v2.0";
}
