package com.selvenia.melkfori;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.selvenia.melkfori";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 383;
    public static final String VERSION_NAME = "3.8.3-direct";
    public static final String APP_SOURCE = "mars";

    public static final String IAB_PUBLIC_KEY = "";
}
