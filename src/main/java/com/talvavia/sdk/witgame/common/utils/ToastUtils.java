/*
 * Shows short toasts through one shared Toast. It ignores null or blank text and suppresses a
 * repeat of the last shown text within two seconds.
 */
package com.talvavia.sdk.witgame.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast帮助类
 */
public class ToastUtils {

    /**
     * One Toast is reused, so a new message replaces the shown text instead of stacking. The Toast
     * keeps the application context of the first call.
     */
    private static String lastMessage = "";
    private static long lastShowTime;
    private static Toast toast;

    public static void showToast(Context context, int messageId) {
        if (context != null) {
            // Resolves the string resource first; an id with no string makes Resources throw.
            String msg = context.getResources().getString(messageId);
            showToast(context, msg);
        }
    }

    public static void showToast(Context context, String msg) {
        if (context != null && msg != null && !msg.trim().isEmpty()) {
            if (toast == null) {
                toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            }
            if (lastMessage == null) {
                lastMessage = msg;
                toast.setText(msg);
                toast.show();
                lastShowTime = System.currentTimeMillis();
            } else {
                // 相同内容 2 秒内不重复显示
                if (lastMessage.equals(msg)) {
                    // The window is measured from the last time a toast was actually shown, and a
                    // skipped call leaves that time unchanged. So "A" at 0 ms and again at 1500 ms
                    // shows once, and at 2500 ms shows again. Any different text shows at once.
                    if (System.currentTimeMillis() - lastShowTime < 2000) {
                        return;
                    }
                }
                lastMessage = msg;
                toast.setText(msg);
                toast.show();
                lastShowTime = System.currentTimeMillis();
            }
        }
    }
}
