/*
 * Lists the platform server calls the SDK makes; each takes a parameter map and a callback typed
 * to the result class its answer is parsed into. ApiService implements it over HTTP. init, login,
 * queryCanPlay, queryPayOrder and verifySmsCode use a result subclass, and the other five yield a
 * bare ApiResult.
 */
package com.talvavia.sdk.witgame.business;

import com.talvavia.sdk.witgame.business.api.response.PayOrderStatus;
import com.talvavia.sdk.witgame.business.http.result.SessionResult;
import com.talvavia.sdk.witgame.business.net.response.ApiResult;
import com.talvavia.sdk.witgame.business.net.response.InitResponse;
import com.talvavia.sdk.witgame.business.net.response.LoginResponse;
import com.talvavia.sdk.witgame.business.net.response.QueryCanPlayResponse;

import java.util.Map;

/**
 * The game platform's server calls. Each sends the given parameters and the common ones.
 */
public interface BusinessApi {

    void init(Map<String, String> params, BusinessCallback<InitResponse> callback);

    void login(Map<String, String> params, BusinessCallback<LoginResponse> callback);

    void queryCanPlay(Map<String, String> params, BusinessCallback<QueryCanPlayResponse> callback);

    void uploadRole(Map<String, String> params, BusinessCallback<ApiResult> callback);

    void reportLoginStatus(Map<String, String> params, BusinessCallback<ApiResult> callback);

    void queryPayOrder(Map<String, String> params, BusinessCallback<PayOrderStatus> callback);

    void queryRechargeOrder(Map<String, String> params, BusinessCallback<ApiResult> callback);

    void sendSmsCode(Map<String, String> params, BusinessCallback<ApiResult> callback);

    /**
     * The SessionResult it yields carries a token read from the answer's data object.
     */
    void verifySmsCode(Map<String, String> params, BusinessCallback<SessionResult> callback);

    void setPayPassword(Map<String, String> params, BusinessCallback<ApiResult> callback);
}
