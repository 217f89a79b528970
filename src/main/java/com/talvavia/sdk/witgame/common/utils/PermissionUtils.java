/*
 * Resolves whether the app holds given Android permissions, and logs digests of its signing
 * certificates. At class load it collects every permission and permission-group name that the
 * platform defines. Requested names are matched against that list: unknown names are reported by
 * toast and dropped, and the rest become CRPermission objects. Their status comes from one of
 * three checks, chosen by platform and target SDK level. The boolean helpers and getPermission all
 * go through checkPermissions and queryPermissions, then read statuses from the returned list.
 */
package com.talvavia.sdk.witgame.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;

import com.talvavia.sdk.witgame.common.entity.CRPermission;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Android运行时权限检测工具类
 */
public final class PermissionUtils {
    /**
     * 通过反射获取的系统权限及权限组名
     */
    private static final List<String> PERMISSION_NAMES = new ArrayList<String>();
    private static String[] permissionsBuffer = null;
    private static String[] permissionGroupsBuffer = null;

    static {
        // Collects the string value of every public constant in Manifest.permission and
        // Manifest.permission_group. Only names the running platform defines are treated as
        // declared. For static fields the argument to get is ignored; an instance field, such as
        // one that Robolectric adds, throws IllegalArgumentException and is skipped.
        for (Field field : Manifest.permission.class.getFields()) {
            field.setAccessible(true);
            try {
                PERMISSION_NAMES.add(field.get(field.getName()).toString());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        for (Field field : Manifest.permission_group.class.getFields()) {
            field.setAccessible(true);
            try {
                PERMISSION_NAMES.add(field.get(field.getName()).toString());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Goes through LogHelper at error level, so nothing is written while LogHelper.debug is false.
     */
    private static void logError(String msg) {
        LogHelper.e(PermissionUtils.class.getSimpleName(), msg);
    }

    /**
     * 判断权限是否为系统定义的权限或权限组
     * @param permission 权限名
     * @return true:权限存在
     */
    public static boolean isPermissionDeclared(String permission) {
        // Does an exact, case-sensitive linear search, so "android.permission.CAMERA" is found but
        // "CAMERA" is not.
        return PERMISSION_NAMES.contains(permission);
    }

    /**
     * 检查单一权限是否授予
     * @param context Context
     * @param permission 要检查的权限
     * @return true:权限已被授予
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        // An empty list means the name was not a declared permission, and that case is reported as
        // not granted.
        List<CRPermission> permissions = checkPermissions(context, new String[] { permission });
        return  (permissions.size() == 0) ? false : permissions.get(0).getStatus() == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查是否授予了一组权限
     * @param context Context
     * @param permissions 要检查的权限列表
     * @return true:权限都被授予
     */
    public static boolean areAllPermissionsGranted(Context context, String[] permissions) {
        // allGranted starts false and init marks the first element, so an empty result yields
        // false. That happens for null or empty input, or when only undeclared names are given.
        // Undeclared names are dropped earlier, so an input of {declared, unknown} is judged on
        // the declared one alone. For statuses {granted, denied, granted} the loop stops at the
        // second element and returns false.
        boolean allGranted = false;
        boolean init = false;
        List<CRPermission> permissionList = checkPermissions(context, permissions);
        for (CRPermission permission : permissionList) {
            if (!init) {
                allGranted = permission.getStatus() == PackageManager.PERMISSION_GRANTED;
                init = true;
            } else {
                allGranted = allGranted && permission.getStatus() == PackageManager.PERMISSION_GRANTED;
            }
            if (!allGranted) {
                break;
            }
        }
        return allGranted;
    }

    /**
     * 获取一个权限对象
     * @param context Context
     * @param permission 要检查的权限
     * @return CRPermission
     */
    public static CRPermission getPermission(Context context, String permission) {
        List<CRPermission> permissions = checkPermissions(context, new String[] { permission });
        // Never returns null. An undeclared name yields a fresh object with status 3, a value that
        // the checks in queryPermissions never assign.
        return  (permissions.size() == 0) ? new CRPermission(permission).setStatus(3).setMessage("不存在权限") : permissions.get(0);
    }

    /**
     * 权限检测<br/>
     * 权限值:<br/>
     * GRANTED(0)  　　PackageManager.PERMISSION_GRANTED 　　授予应用操作要求的权限<br/>
     * NOEXISTS(3)    　权限不存在<br/>
     *
     * @param context Context
     * @param permissions String[]
     * @return List
     */
    public static List<CRPermission> checkPermissions(Context context, String[] permissions) {
        // Fails fast on a null context, because queryPermissions needs it for the toast, the
        // application info and the checks.
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return queryPermissions(context, permissions);
    }

    /**
     * 检查制定的权限是否符合要求
     *
     * @param context Context
     * @param permissions String[]
     * @return List
     */
    private static List<CRPermission> queryPermissions(Context context, String[] permissions) {
        List<CRPermission> results = new ArrayList<CRPermission>();

        if (context == null) {
            throw new NullPointerException("context is null");
        }

        // 外部手动定义要检查的权限
        if (permissions != null && permissions.length != 0) {
            for (String permission : permissions) {
                if (isPermissionDeclared(permission)) {
                    results.add(new CRPermission(permission));
                } else {
                    // The exception is created and caught here only to print its stack trace. The
                    // caller sees no error, just a shorter result list and a toast.
                    ToastUtils.showToast(context, "该权限不存在 " + permission);
                    try {
                        throw(new IllegalArgumentException("该权限不存在 " + permission));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (results.size() != 0) {
                // 权限检测
                logError("系统版本( " + Build.VERSION.SDK_INT + " ) 应用版本( " + context.getApplicationInfo().targetSdkVersion + " )");
                // Below API 23 permissions are granted at install time, so every entry is marked
                // granted without querying.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    for (CRPermission permission : results) {
                        permission.setStatus(PackageManager.PERMISSION_GRANTED)
                                .setMessage("系统版本(" + Build.VERSION.SDK_INT + ")低于6.0的不用检测权限");
                    }
                // 目标版本低于6.0时通过 PermissionChecker 检查
                } else if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
                    for (CRPermission permission : results) {
                        if (permission != null) {
                            // The support library's check also consults app-ops. The status can
                            // therefore be its denied-by-app-op value as well as granted or
                            // denied.
                            int flag = PermissionChecker.checkSelfPermission(context, permission.getName());
                            permission.setStatus(flag);
                            if (flag == PackageManager.PERMISSION_GRANTED) {
                                permission.setMessage("应用已被授权");
                            }
                        }
                    }
                } else {
                    for (CRPermission permission : results) {
                        // Checks against this process's own pid and uid. The result is
                        // PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), and only a grant gets
                        // a message.
                        int flag = context.checkPermission(permission.getName(), android.os.Process.myPid(), android.os.Process.myUid());
                        permission.setStatus(flag);
                        if (flag == PackageManager.PERMISSION_GRANTED) {
                            permission.setMessage("应用已被授权");
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * 打印应用签名摘要
     */
    public static void logSignatureHashes(Context context) {
        if (context == null) {
            return;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // NameNotFoundException, caught at the end, aborts the whole method. A missing package
            // info or an empty signature list returns silently.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return;
            }
            Signature[] signatures = packageInfo.signatures;
            if (signatures == null || signatures.length == 0) {
                return;
            }
            Signature signature;
            MessageDigest digest;
            byte[] cert;
            int count = signatures.length;
            int index = 0;
            // 只对成功计算摘要的签名递增序号
            int logged = 0;
            for(; index < count; ++index) {
                signature = signatures[index];
                try {
                    // Gets a fresh digest for each signature. If SHA1 is unavailable, the catch
                    // below skips this signature without logging it or advancing the counter.
                    digest = MessageDigest.getInstance("SHA1");
                    digest.update(signature.toByteArray());
                    cert = digest.digest();
                    StringBuffer strBuffer = new StringBuffer();
                    for(int j = 0; j < cert.length; ++j) {
                        // Masking with 255 turns the signed byte into 0 to 255. One-digit results
                        // get a leading zero, so byte 0x0A becomes "0A" and every byte takes two
                        // uppercase digits plus a colon.
                        String hex = Integer.toHexString(cert[j] & 255).toUpperCase(Locale.US);
                        if (hex.length() == 1) {
                            strBuffer.append("0");
                        }

                        strBuffer.append(hex);
                        strBuffer.append(":");
                    }

                    String joined = strBuffer.toString();
                    // Drops the trailing colon. A SHA-1 digest is 20 bytes, so the result is
                    // always 59 characters.
                    String sha1 = joined.substring(0, joined.length() - 1);
                    // With Base64.DEFAULT the 28-character encoding of the 20-byte digest ends with a
                    // line break.
                    String sigBase64 = Base64.encodeToString(cert, Base64.DEFAULT);
                    // Tags count from 1 and pass through LogHelper's prefix, so the first
                    // signature's lines appear under tags like "gamesdk_1 SHA1 ". Both MD5 lines
                    // print the same lowercase digits.
                    LogHelper.e(logged + 1 + " SHA1 ", sha1);
                    LogHelper.e(logged + 1 + " 密钥散列 ", sigBase64);
                    LogHelper.e(logged + 1 + " md5 ", md5HexString(signature));
                    LogHelper.e(logged + 1 + " tx md5 ", md5HexChars(signature));
                    logged++;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测权限列表是否都已授权
     *
     * @param permissions CRPermission[]
     * @return boolean
     */
    public static boolean areAllGranted(CRPermission[] permissions) {
        // Reads statuses already set on the objects rather than querying the system.
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        boolean allGranted = false;
        boolean init = false;
        for (CRPermission permission : permissions) {
            // Returns false at the first status that is not granted, so {granted, denied, ...}
            // stops after two elements. The result is true only when every element is granted.
            if (!init) {
                allGranted = (permission.getStatus() == PackageManager.PERMISSION_GRANTED);
                init = true;
            } else {
                allGranted = allGranted && (permission.getStatus() == PackageManager.PERMISSION_GRANTED);
            }
            if (!allGranted) {
                return allGranted;
            }
        }
        return allGranted;
    }

    /**
     * Hex-encodes the 16-byte MD5 of the certificate by table lookup into 32 lowercase characters.
     * It returns an empty string for a null or empty signature, or when hashing fails.
     */
    private static String md5HexChars(Signature sign) {
        String signHex = "";
        if (sign != null) {
            if (sign.toByteArray() != null) {
                if (sign.toByteArray().length > 0) {
                    char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

                    try {
                        MessageDigest digest = MessageDigest.getInstance("MD5");
                        digest.update(sign.toByteArray());
                        byte[] result = digest.digest();
                        int resultLen = result.length;
                        char[] chars = new char[resultLen * 2];
                        int k = 0;

                        for (int i = 0; i < resultLen; ++i) {
                            byte byte0 = result[i];
                            // The byte is sign-extended to int before the shift, and the mask
                            // keeps only the high nibble. For example, byte 0xFF is int -1, -1 >>>
                            // 4 is 0x0FFFFFFF, and & 0xf gives 15, so the digit is 'f'.
                            chars[k++] = hexDigits[byte0 >>> 4 & 0xf];
                            chars[k++] = hexDigits[byte0 & 0xf];
                        }

                        signHex = new String(chars);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return signHex;
                }
            }
        }
        return signHex;
    }

    /**
     * Produces the same MD5 digits as md5HexChars, but builds them with Integer.toHexString and
     * zero padding instead of a lookup table.
     */
    private static String md5HexString(Signature sign) {
        String signHex = null;
        if (sign != null) {
            if (sign.toByteArray() != null) {
                if (sign.toByteArray().length > 0) {
                    try {
                        MessageDigest digest = MessageDigest.getInstance("MD5");
                        digest.update(sign.toByteArray());
                        byte[] md5 = digest.digest();
                        StringBuilder hexString = new StringBuilder();
                        for (int i = 0; i < md5.length; ++i) {
                            // Byte 0x07 gives "7", which is padded to "07"; byte 0xF0 gives "f0".
                            String hex = Integer.toHexString(255 & md5[i]);
                            if (hex.length() == 1) {
                                hexString.append("0");
                            }
                            hexString.append(hex);
                        }
                        signHex = hexString.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Any path that produced no digest, including a failed hash, ends here with an empty
        // string rather than null.
        signHex = signHex != null ? signHex : "";
        return signHex;
    }
}
