package com.talvavia.sdk.witgame.business.net.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer: {"code": 0 on success, "msg": text, "data": {...}}.
 */
public class ApiResult {

    private int code = -1;
    private String msg = "";
    private String data = "";

    public boolean isSuccess() {
        return code == 0;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * The answer's data object as JSON text, "" when it has none.
     */
    public String getData() {
        return data;
    }

    public void parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        code = json.getInt("code");
        msg = json.optString("msg");
        JSONObject dataJson = json.optJSONObject("data");
        if (dataJson != null) {
            data = dataJson.toString();
            readData(dataJson);
        }
    }

    /**
     * Subclasses read their fields from the answer's data object.
     */
    protected void readData(JSONObject data) {
    }

    public void setFailure(String msg) {
        this.code = -1;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", msg='" + msg + "', data=" + data + '}';
    }
}
