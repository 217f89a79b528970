/*
 * Enumerates the payment methods offered, each with a numeric id, a display name, an icon resource
 * name, a WEB or SDK type and a path. For WEB methods the path is appended to the pay site's base
 * URL in WebPayPage.buildPayUrl.
 */
package com.talvavia.sdk.witgame.model;

import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.plugins.SdkPlugin;

public enum PayWay {
    WX(2, "微信支付", "shunbsdk_witgame_btn_login_pay_wx_bg", Type.WEB, "payment/wxpay"),
    ALIPAY(1, "支付宝支付", "shunbsdk_witgame_btn_login_pay_alipay_bg", Type.WEB, "payment/alipay"),
    QIBI(3, "奇币支付", "shunbsdk_witgame_btn_login_pay_alipay_bg", Type.WEB, "");

    public enum Type {WEB, SDK}

    private int id;
    private String name;
    private String iconResName;
    private Type type;
    private String path;//网页支付路径, SDK类型时为类名
    private boolean hasClass = false;

    /**
     * Only SDK entries with a non-empty path are probed with Class.forName, and a missing class is
     * logged and leaves hasClass false. All three constants are WEB, so each has hasClass false.
     */
    PayWay(int id, String name, String iconResName, Type type, String path) {
        this.id = id;
        this.name = name;
        this.iconResName = iconResName;
        this.type = type;
        this.path = path;
        Class clazz = null;
        //SDK类型时检查支付类是否存在
        if (type == Type.SDK && !"".equals(path)) {
            try {
                clazz = Class.forName(path);
            } catch (ClassNotFoundException e) {
                LogHelper.e(SdkPlugin.class.getSimpleName(), "NotFound " + path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.hasClass = (clazz != null);
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isHasClass() {
        return hasClass;
    }

    public String getIconResName() {
        return iconResName;
    }


    public Type getType() {
        return type;
    }

    public int getId() {
        return id;
    }
}
