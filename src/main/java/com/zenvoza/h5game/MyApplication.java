package com.zenvoza.h5game;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zenvoza.usdk.bridge.AbsSDKPlugin;
import com.zenvoza.usdk.plugin.QiQiYouSDKPlugin;

/**
 * The H5 game app: reads the game page's address from its settings and loads the channel plug-in
 * as the USDK host does.
 */
public class MyApplication extends Application {

    /** Manifest meta-data holding the game page's address. */
    private static final String META_H5_GAME_URL = "H5_GAME_URL";

    private static String sH5Url = "";
    private static AbsSDKPlugin sSdkPlugin;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String url = info.metaData == null ? null : info.metaData.getString(META_H5_GAME_URL);
            sH5Url = url == null ? "" : url;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sSdkPlugin = new QiQiYouSDKPlugin(this);
        sSdkPlugin.onApplicationCreate(this);
    }

    public static String getH5Url() {
        return sH5Url;
    }

    public static AbsSDKPlugin getSdkPlugin() {
        return sSdkPlugin;
    }
}
