/*
 * Mutable, chainable record of a login attempt: its Status, the account Platform, a string code,
 * an error message, account fields such as uid, names, avatar and token, an integer identityCode
 * and channel identifiers. There is no separate success flag; isSeccuss compares the status with
 * SECCUSS, so setSeccuss, setCancel, setFail and setStatus are the only ways to change it. Every
 * setter returns this for chaining, and clone hands out a shallow copy.
 */
package com.talvavia.sdk.witgame.entity;

import com.talvavia.sdk.witgame.data.database.Platform;

public class LoginResult implements Cloneable {
    /**
     * Starts as NONE, the not-logged-in state; the constructor sets the same value again.
     */
    private Status status = Status.NONE;
    /**
     * Never null: setPlatform ignores a null argument, so this default stays until a non-null
     * value arrives.
     */
    private Platform platform = Platform.TALVAVIA;

    private String code = "0_-1";
    private String errorMsg;
    private String uid;
    private String userName;
    private String nickName;
    private String avatar;
    private String token;
    private int identityCode = 0;

    private String channelId;
    private String channelUid;

    public LoginResult() {
        this.status = Status.NONE;
    }

    public boolean isSeccuss() {
        return this.status == Status.SECCUSS;
    }

    public LoginResult setSeccuss() {
        this.status = Status.SECCUSS;
        return this;
    }

    public LoginResult setCancel() {
        this.status = Status.CANCEL;
        return this;
    }

    public LoginResult setStatus(Status status) {
        this.status = status;
        return this;
    }

    public LoginResult setFail() {
        this.status = Status.FAIL;
        return this;
    }

    public String getCode() {
        return code;
    }

    public LoginResult setCode(String code) {
        this.code = code;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public LoginResult setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    /**
     * Same rule as InitResult.setErrorMsg(Exception): null stores a fixed placeholder, anything
     * else stores its toString.
     */
    public LoginResult setErrorMsg(Exception e) {
        this.errorMsg = e == null ? "发生异常" : e.toString();
        return this;
    }

    /**
     * Normalizes on read: null becomes an empty string and surrounding whitespace is trimmed, so "
     * u1 " returns "u1". WebPayPage puts this value straight into its recharge URL, while toString
     * prints the raw field instead.
     */
    public String getUid() {
        return uid == null?"":uid.trim();
    }

    public LoginResult setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public LoginResult setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getNickName() {
        return nickName;
    }

    public LoginResult setNickName(String nickName) {
        this.nickName = nickName;
        return this;
    }

    public String getAvatar() {
        return avatar;
    }

    public LoginResult setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public String getToken() {
        return token;
    }

    public LoginResult setToken(String token) {
        this.token = token;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public Platform getPlatform() {
        return platform;
    }

    public LoginResult setPlatform(Platform platform) {
        if (platform != null) {
            this.platform = platform;
        }
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public LoginResult setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public String getChannelUid() {
        return channelUid;
    }

    public LoginResult setChannelUid(String channelUid) {
        this.channelUid = channelUid;
        return this;
    }

    public int getIdentityCode() {
        return identityCode;
    }

    public LoginResult setIdentityCode(int identityCode) {
        this.identityCode = identityCode;
        return this;
    }

    @Override
    public String toString() {
        return "LoginResult{" +
                "status=" + status +
                ", platform=" + platform +
                ", code='" + code + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                ", uid='" + uid + '\'' +
                ", userName='" + userName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", token='" + token + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelUid='" + channelUid + '\'' +
                ", identityCode='" + identityCode + '\'' +
                '}';
    }

    /**
     * Since the class implements Cloneable, Object.clone copies the fields directly and does not
     * throw. The catch branch rebuilds through getters, so there the copy's uid would be the
     * trimmed, never-null form from getUid rather than the raw field.
     */
    @Override
    public LoginResult clone() {
        LoginResult ret;
        try {
            ret = (LoginResult) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            ret = new LoginResult();
            ret.setStatus(getStatus())
                    .setPlatform(getPlatform())
                    .setCode(getCode())
                    .setErrorMsg(getErrorMsg())
                    .setUid(getUid())
                    .setUserName(getUserName())
                    .setNickName(getNickName())
                    .setAvatar(getAvatar())
                    .setToken(getToken())
                    .setChannelId(getChannelId())
                    .setChannelUid(getChannelUid())
                    .setIdentityCode(getIdentityCode());
        }
        return ret;
    }

    /**
     * Login states with a numeric code from code(). The codes don't follow declaration order:
     * NONE, declared sixth, has code 6, and ING, declared seventh, has code 5, so code() and
     * ordinal() differ for both.
     */
    public enum Status {
        SECCUSS(0, "登录成功"), FAIL(1, "登录失败"), CANCEL(2, "登录取消"), LOGOUT(3, "已登出"), EXIT_GAME(4, "退出游戏"), NONE(6, "未登录"), ING(5, "登录中");
        private int code;
        private String desc;

        Status() {
        }

        Status(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int code() {
            return this.code;
        }

        public String desc() {
            return this.desc;
        }

        /**
         * Prints code and description; LoginResult.toString embeds this form for the status.
         */
        @Override
        public String toString() {
            return "Status{" +
                    "code=" + code +
                    ", desc='" + desc + '\'' +
                    '}';
        }
    }
}
