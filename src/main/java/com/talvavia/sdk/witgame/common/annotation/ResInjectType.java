/*
 * The kinds of resource a @ResInject field can receive, each carrying a lowercase type name.
 */
package com.talvavia.sdk.witgame.common.annotation;

public enum ResInjectType {
    VIEW("view"), STRING("string");

    private final String value;

    ResInjectType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
