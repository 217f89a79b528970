/*
 * Init answer that also reads tracking_app_key from the data object; the value stays "" when
 * either is absent.
 */
package com.talvavia.sdk.witgame.business.net.response;

import org.json.JSONObject;

public class InitResponse extends ApiResult {

    private String trackingAppKey = "";

    @Override
    protected void readData(JSONObject data) {
        trackingAppKey = data.optString("tracking_app_key");
    }

    public String getTrackingAppKey() {
        return trackingAppKey;
    }
}
