/*
 * Mutable, chainable record of the SDK initialization outcome: a Status, a success flag, a string
 * code, an error message and the cpId and gameId identifiers. The status setters always write the
 * flag and the status together, so isSeccuss is true exactly when the status is SECCUSS. Every
 * setter returns this, so a result can be built in one expression.
 */
package com.talvavia.sdk.witgame.entity;

public class InitResult implements Cloneable {

    /**
     * Kept in step with status by every setter below; assigning it alone would let isSeccuss and
     * getStatus disagree.
     */
    private boolean seccuss;
    private String code = "0_-1";
    private Status status = Status.UNINIT;

    private String errorMsg;

    /**
     * Placeholder until a setter replaces it; WebPayPage reads gameId into its pay URLs, so an
     * unset value goes out as -1.
     */
    private String cpId = "-1";
    private String gameId = "-1";

    public enum Status {
        UNINIT(0, "未初始化"), SECCUSS(1, "初始化成功"), FAIL(2, "初始化失败"), ING(3, "初始化中...");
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

        @Override
        public String toString() {
            return "{" +
                    "code=" + code +
                    ", desc='" + desc + '\'' +
                    '}';
        }
    }

    /**
     * Object.clone copies each field, which is enough here since every field is an immutable
     * String, an enum or a boolean. The fallback rebuilds the copy through setters, and setStatus
     * runs after setSeccuss, so the copy's flag is re-derived from the status.
     */
    @Override
    public InitResult clone() {
        InitResult ret;
        try {
            ret = (InitResult) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
            ret = new InitResult().setSeccuss(isSeccuss())
                    .setCode(getCode())
                    .setStatus(getStatus())
                    .setErrorMsg(getErrorMsg())
                    .setCpId(getCpId())
                    .setGameId(getGameId());
        }
        return ret;
    }

    public String getCpId() {
        return cpId;
    }

    public InitResult setCpId(String cpId) {
        this.cpId = cpId;
        return this;
    }

    public String getGameId() {
        return gameId;
    }

    public InitResult setGameId(String gameId) {
        this.gameId = gameId;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Only SECCUSS sets the flag; UNINIT, FAIL and ING all clear it.
     */
    public InitResult setStatus(Status status) {
        this.status = status;
        if (this.status == Status.SECCUSS) {
            this.seccuss = true;
        } else {
            this.seccuss = false;
        }
        return this;
    }

    public boolean isSeccuss() {
        return seccuss;
    }

    public InitResult setSeccuss() {
        this.seccuss = true;
        this.status = Status.SECCUSS;
        return this;
    }

    public InitResult setSeccuss(boolean seccuss) {
        this.seccuss = seccuss;
        this.status = seccuss ? Status.SECCUSS : Status.FAIL;
        return this;
    }

    public InitResult setFail() {
        this.seccuss = false;
        this.status = Status.FAIL;
        return this;
    }

    public String getCode() {
        return code;
    }

    public InitResult setCode(String code) {
        this.code = code;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public InitResult setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    /**
     * A null argument stores a fixed placeholder message rather than null.
     */
    public InitResult setErrorMsg(Exception e) {
        this.errorMsg = e == null ? "发生异常" : e.toString();
        return this;
    }

    @Override
    public String toString() {
        return "{" +
                "seccuss=" + seccuss +
                ", code='" + code + '\'' +
                ", status=" + status +
                ", errorMsg='" + errorMsg + '\'' +
                ", cpId='" + cpId + '\'' +
                ", gameId='" + gameId + '\'' +
                '}';
    }
}
