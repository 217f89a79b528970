/*
 * Wraps five business calls. Each method builds a fresh HashMap of string parameters, sends it
 * through the BusinessApi taken from ApiService.getInstance, and in the callback passes the answer
 * to one view field. Order answers go to payView, the SMS send and verify answers to smsCodeView,
 * and the pay password answer to payPswView. The matching view must therefore be set before that
 * call's answer arrives, and the view held in the field at that moment is the one called.
 */
package com.talvavia.sdk.witgame.presenter;

import android.content.Context;

import com.talvavia.sdk.witgame.business.ApiService;
import com.talvavia.sdk.witgame.business.BusinessApi;
import com.talvavia.sdk.witgame.business.BusinessCallback;
import com.talvavia.sdk.witgame.business.api.response.PayOrderStatus;
import com.talvavia.sdk.witgame.business.http.result.SessionResult;
import com.talvavia.sdk.witgame.business.net.response.ApiResult;
import com.talvavia.sdk.witgame.ui.view.PayPswView;
import com.talvavia.sdk.witgame.ui.view.PayView;
import com.talvavia.sdk.witgame.ui.view.SmsCodeView;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the order, SMS code and pay password calls and hands each answer to the bound view.
 */
public class LoginPresenter {

    /**
     * Taken once from ApiService in the constructor; every request goes through it.
     */
    private final BusinessApi api;
    private PayView payView;
    private PayPswView payPswView;
    private SmsCodeView smsCodeView;

    /**
     * Package-private: LoginPresenterFactory creates the instances from within this package.
     */
    LoginPresenter(Context context) {
        this.api = ApiService.getInstance(context);
    }

    LoginPresenter setPayView(PayView payView) {
        this.payView = payView;
        return this;
    }

    LoginPresenter setPayPswView(PayPswView payPswView) {
        this.payPswView = payPswView;
        return this;
    }

    public LoginPresenter setSmsCodeView(SmsCodeView smsCodeView) {
        this.smsCodeView = smsCodeView;
        return this;
    }

    /**
     * payView receives a PayOrderStatus here and an ApiResult from queryRechargeOrder, both
     * through onOrderResult.
     */
    public void queryPayOrder(String cpOrder) {
        Map<String, String> params = new HashMap<>();
        params.put("cporder", cpOrder);
        api.queryPayOrder(params, new BusinessCallback<PayOrderStatus>() {
            @Override
            public void onResult(PayOrderStatus obj) {
                payView.onOrderResult(obj);
            }
        });
    }

    public void queryRechargeOrder(String orderNo) {
        Map<String, String> params = new HashMap<>();
        params.put("orderno", orderNo);
        api.queryRechargeOrder(params, new BusinessCallback<ApiResult>() {
            @Override
            public void onResult(ApiResult obj) {
                payView.onOrderResult(obj);
            }
        });
    }

    public void sendSmsCode(int type, String sessionId) {
        Map<String, String> params = new HashMap<>();
        // type is sent as its decimal text, so 2 becomes "2".
        params.put("type", String.valueOf(type));
        params.put("sessionid", sessionId);
        api.sendSmsCode(params, new BusinessCallback<ApiResult>() {
            @Override
            public void onResult(ApiResult obj) {
                smsCodeView.onSendSmsCodeResult(obj);
            }
        });
    }

    public void verifySmsCode(String code, String sessionId) {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("sessionid", sessionId);
        api.verifySmsCode(params, new BusinessCallback<SessionResult>() {
            @Override
            public void onResult(SessionResult obj) {
                smsCodeView.onVerifySmsCodeResult(obj);
            }
        });
    }

    public void setPayPassword(String password, String sessionId, String sessionToken) {
        Map<String, String> params = new HashMap<>();
        params.put("password", password);
        params.put("sessionid", sessionId);
        // A null token is sent as an empty string rather than stored as null. The password and
        // sessionId go in as given.
        params.put("sessiontoken", sessionToken == null ? "" : sessionToken);
        api.setPayPassword(params, new BusinessCallback<ApiResult>() {
            @Override
            public void onResult(ApiResult obj) {
                payPswView.onSetPayPswResult(obj);
            }
        });
    }
}
