/*
 * The base for yes-or-no results: a success flag that defaults to false and an error message that
 * defaults to null. Its setters return the subclass type so calls can be chained.
 */
package com.talvavia.sdk.witgame.entity;

/**
 * A result that is a success or not, with a message: the base of ExitResult and LogoutResult.
 */
public abstract class SimpleResult<T extends SimpleResult<T>> {

    private boolean seccuss;
    private String errorMsg;

    /**
     * The cast holds only while each subclass passes itself as T, as ExitResult and LogoutResult
     * do.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public boolean isSeccuss() {
        return seccuss;
    }

    public T setSeccuss() {
        this.seccuss = true;
        return self();
    }

    public T setFail() {
        this.seccuss = false;
        return self();
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public T setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return self();
    }

    @Override
    public String toString() {
        return "{" +
                "seccuss=" + seccuss +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
