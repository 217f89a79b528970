package com.talvavia.sdk.witgame.business.net.response;

import org.json.JSONObject;

/**
 * Whether the logged-in user may keep playing: status 1 yes, 0 and 2 no (the message says why).
 */
public class QueryCanPlayResponse extends ApiResult {

    private int status = 1;

    @Override
    protected void readData(JSONObject data) {
        status = data.optInt("status", 1);
    }

    public int getStatus() {
        return status;
    }
}
