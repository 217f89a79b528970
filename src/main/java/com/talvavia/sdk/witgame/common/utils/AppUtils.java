/*
 * Static helpers about installed apps; isWxInstalled checks for the package named by WX_PACKAGE.
 */
package com.talvavia.sdk.witgame.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the device's apps.
 */
public final class AppUtils {

    private static final String WX_PACKAGE = "com.tencent.mm";

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isWxInstalled(Context context) {
        try {
            // Only the success of the lookup matters here; NameNotFoundException, the only failure
            // caught, means no such package was found.
            context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
