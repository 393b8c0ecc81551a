package com.alnolix.pclservice;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    @Deprecated
    public static final String APPLICATION_ID = "com.alnolix.pclservice";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "full";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "2.09.02";
    public static final String LIBRARY_PACKAGE_NAME = "com.alnolix.pclservice";
    public static final String VersionAddon = "1.19.02";
    public static final String LibraryTag = "PCLSERVICELIB";
    public static final Boolean isTestVersion = false;
    public static final Long LimitTimeUsed = 1590143426873L;
}
