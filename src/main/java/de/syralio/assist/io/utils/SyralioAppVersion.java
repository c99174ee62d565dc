package de.syralio.assist.io.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version names of the host app and of this library.
 */
public class SyralioAppVersion {
    /**
     * This is a fixed string, not read from the build, so it changes only when edited here.
     */
    private static final String LIBRARY_VERSION = "1.0.0";

    private final Context context;

    public SyralioAppVersion(Context context) {
        this.context = context;
    }

    /**
     * The host app's versionName, or "" if the package manager does not know it.
     */
    public String getAppVersion() {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none. Returning "" means callers never
            // get null.
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getLibraryVersion() {
        return LIBRARY_VERSION;
    }
}
