package com.vallezo.tcsmedics;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.vallezo.tcsmedical";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tcs_medical";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "";
    public static final boolean DEBUG = false;
}
