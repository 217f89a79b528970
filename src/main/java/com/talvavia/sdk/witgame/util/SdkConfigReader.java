package com.talvavia.sdk.witgame.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talvavia.sdk.witgame.common.res.ResourceHelper;
import com.talvavia.sdk.witgame.common.utils.LogHelper;

import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * The settings the game app gives the SDK: meta-data of its manifest, its version name, the APK's
 * zip comment and the SDK's data resources.
 */
public final class SdkConfigReader {

    private static final String TAG = SdkConfigReader.class.getSimpleName();
    private static final String META_CP_ID = "SHUNBGN_CP_ID";
    private static final String META_GAME_ID = "SHUNBGN_GAME_ID";
    private static final String META_TRACKING_CHANNEL = "SHUNBGN_TRACKING_CHANNEL";
    private static final String META_API_URL = "SHUNBGN_API_URL";

    private static String apiUrl = "";

    private SdkConfigReader() {
    }

    public static String getCpId(Context context) {
        return readMetaData(context, META_CP_ID);
    }

    public static String getGameId(Context context) {
        return readMetaData(context, META_GAME_ID);
    }

    public static String getReyunChannelId(Context context) {
        return readMetaData(context, META_TRACKING_CHANNEL);
    }

    /**
     * Reads the platform server's address and keeps it for buildApiUrl.
     */
    public static String readApiUrl(Context context) {
        apiUrl = readMetaData(context, META_API_URL);
        return apiUrl;
    }

    /**
     * The platform server's address read by readApiUrl, "" before it.
     */
    public static String buildApiUrl() {
        return apiUrl;
    }

    public static String getGameVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The comment of the app's APK file, "" when it has none or cannot be read.
     */
    public static String readApkZipComment(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            return comment == null ? "" : comment;
        } catch (Exception e) {
            LogHelper.e(TAG, "readApkZipComment " + e);
            return "";
        }
    }

    /**
     * The first two digits of every province's identity number region code.
     */
    public static List<String> getProvinceCodes(Context context) {
        int id = new ResourceHelper(context).getId("shunbsdk_witgame_province_codes");
        return Arrays.asList(context.getResources().getStringArray(id));
    }

    /**
     * A meta-data value as text; aapt stores a number as a number, so it is not read as a string.
     */
    private static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
