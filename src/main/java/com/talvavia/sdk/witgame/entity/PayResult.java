/*
 * Reports a payment's outcome as one of three statuses, together with an optional error message
 * and the game's extra data, through chainable setters.
 */
package com.talvavia.sdk.witgame.entity;

public class PayResult {

    /**
     * The status starts at FAIL, so a result no setter has touched reads as a failure. errorMsg
     * and extra start as null.
     */
    private Status status = Status.FAIL;
    private String errorMsg;
    private String extra;

    /**
     * Each status carries a fixed code (0, 1 and 2 in declaration order) and a description string.
     */
    public enum Status {
        SECCUSS(0, "支付成功"), FAIL(1, "支付失败"), CANCEL(2, "支付取消");
        private final int code;
        private final String desc;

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
    }

    public boolean isSeccuss() {
        return status == Status.SECCUSS;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The three status setters overwrite one another, so the last one called wins.
     */
    public PayResult setSeccuss() {
        this.status = Status.SECCUSS;
        return this;
    }

    public PayResult setFail() {
        this.status = Status.FAIL;
        return this;
    }

    public PayResult setCancel() {
        this.status = Status.CANCEL;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public PayResult setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    /**
     * The game's pass-through data (PayParams' ext).
     */
    public String getExtra() {
        return extra;
    }

    public PayResult setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    @Override
    public String toString() {
        return "{" +
                "status=" + status +
                ", errorMsg='" + errorMsg + '\'' +
                ", extra='" + extra + '\'' +
                '}';
    }
}
