package com.talvavia.sdk.witgame.entity;

public class LogoutResult {

    private boolean seccuss;
    private String errorMsg;

    public boolean isSeccuss() {
        return seccuss;
    }

    public LogoutResult setSeccuss() {
        this.seccuss = true;
        return this;
    }

    public LogoutResult setFail() {
        this.seccuss = false;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public LogoutResult setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    @Override
    public String toString() {
        return "{" +
                "seccuss=" + seccuss +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
