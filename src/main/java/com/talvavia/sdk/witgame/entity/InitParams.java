/*
 * Holds the three values a start needs, set through chainable setters, and reports which of them
 * are blank.
 */
package com.talvavia.sdk.witgame.entity;

public class InitParams {

    /**
     * These start as empty strings, so checkValidity reports them until they are set. A setter
     * given null is reported too, because isBlank treats null as blank.
     */
    private String cpId = "";
    private String gameId = "";
    private String gameVersion = "";

    /**
     * Returns "" when every field is set, otherwise the names of the missing ones.
     */
    public String checkValidity() {
        // Each blank field appends its message and a space, and trim drops the last space. For
        // example, cpId and gameVersion blank give their two messages joined by one space, and no
        // blank field gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (isBlank(cpId)) {
            sb.append("cpId为空 ");
        }
        if (isBlank(gameId)) {
            sb.append("gameId为空 ");
        }
        if (isBlank(gameVersion)) {
            sb.append("gameVersion为空 ");
        }
        return sb.toString().trim();
    }

    private static boolean isBlank(String value) {
        // A value of only whitespace counts as blank, so "  " fails the check.
        return value == null || value.trim().isEmpty();
    }

    public String getCpId() {
        return cpId;
    }

    public InitParams setCpId(String cpId) {
        this.cpId = cpId;
        return this;
    }

    public String getGameId() {
        return gameId;
    }

    public InitParams setGameId(String gameId) {
        this.gameId = gameId;
        return this;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public InitParams setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
        return this;
    }

    @Override
    public String toString() {
        return "{" +
                "cpId='" + cpId + '\'' +
                ", gameId='" + gameId + '\'' +
                ", gameVersion='" + gameVersion + '\'' +
                '}';
    }
}
