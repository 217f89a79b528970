package com.talvavia.sdk.witgame.entity;

public class ExitResult {

    private boolean seccuss;
    private String errorMsg;

    public boolean isSeccuss() {
        return seccuss;
    }

    public ExitResult setSeccuss() {
        this.seccuss = true;
        return this;
    }

    public ExitResult setFail() {
        this.seccuss = false;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public ExitResult setErrorMsg(String errorMsg) {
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
