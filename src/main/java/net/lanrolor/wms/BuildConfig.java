package net.lanrolor.wms;

/**
 * Compile-time constants for the build product.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "net.lanrolor.wms.client";
    public static final String VERSION_NAME   = "1.0.8";
    public static final int    VERSION_CODE   = 11;
    public static final String PORTAL         = "client";
    public static final String FLAVOR         = "client";
    public static final String BUILD_TYPE     = "release";
    public static final boolean DEBUG         = false;

    /**
     * Whether software/data updates are installed directly rather than through a store.
     */
    public static final boolean DIRECT_APK_UPDATES = true;
}
