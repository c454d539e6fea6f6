package com.calrolix.pos;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calrolix.pos";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4660;
    public static final String VERSION_NAME = "1.0.4660";
}
