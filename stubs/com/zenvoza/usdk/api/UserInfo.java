// Stand-in for the USDK host, which is not rebuilt here (README, "Stand-ins"): the user the host
// is told of after a channel login.
package com.zenvoza.usdk.api;

public class UserInfo {

    private final String userId;
    private final String token;

    public UserInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
