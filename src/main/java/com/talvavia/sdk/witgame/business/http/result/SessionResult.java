package com.talvavia.sdk.witgame.business.http.result;

import com.talvavia.sdk.witgame.business.net.response.ApiResult;

import org.json.JSONObject;

/**
 * The answer to a verified SMS code: the session token that allows setting the pay password.
 */
public class SessionResult extends ApiResult {

    private String token = "";

    @Override
    protected void readData(JSONObject data) {
        token = data.optString("token");
    }

    public String getToken() {
        return token;
    }
}
