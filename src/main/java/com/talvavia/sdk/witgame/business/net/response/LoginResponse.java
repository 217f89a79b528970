/*
 * Login answer that reads uid, username and token from the data object; each stays "" when absent,
 * because the fields start empty and optString defaults to "".
 */
package com.talvavia.sdk.witgame.business.net.response;

import org.json.JSONObject;

public class LoginResponse extends ApiResult {

    private String uid = "";
    private String userName = "";
    private String token = "";

    @Override
    protected void readData(JSONObject data) {
        uid = data.optString("uid");
        // The JSON key here is "username", unlike the "user_name" key that Account uses.
        userName = data.optString("username");
        token = data.optString("token");
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }
}
