package com.nx.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.zlport.game.g0000000000000000";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.3.0-alpha05";
    public static final int VERSION_CODE = 5;
    public static final boolean NX_LSFG = true;
}
