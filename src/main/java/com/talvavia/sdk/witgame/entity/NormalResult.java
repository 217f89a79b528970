/*
 * An immutable result holding a success flag, a data string, a message and an extra string, all
 * fixed in the constructor. toString prints the four in that order, with the strings quoted.
 */
package com.talvavia.sdk.witgame.entity;

public class NormalResult {

    private final boolean success;
    private final String data;
    private final String msg;
    private final String ext;

    /**
     * Nothing is checked, so a null string is stored and printed as null.
     */
    public NormalResult(boolean success, String data, String msg, String ext) {
        this.success = success;
        this.data = data;
        this.msg = msg;
        this.ext = ext;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public String getExt() {
        return ext;
    }

    @Override
    public String toString() {
        return "{" +
                "success=" + success +
                ", data='" + data + '\'' +
                ", msg='" + msg + '\'' +
                ", ext='" + ext + '\'' +
                '}';
    }
}
