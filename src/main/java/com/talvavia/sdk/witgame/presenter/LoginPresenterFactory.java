/*
 * Each call returns a new LoginPresenter on the stored Context with only one view set; the other
 * view fields stay null, and no presenter is reused.
 */
package com.talvavia.sdk.witgame.presenter;

import android.content.Context;

import com.talvavia.sdk.witgame.ui.view.PayPswView;
import com.talvavia.sdk.witgame.ui.view.PayView;

/**
 * Creates a LoginPresenter bound to the view that asks for it.
 */
public class LoginPresenterFactory {

    private final Context context;

    public LoginPresenterFactory(Context context) {
        this.context = context;
    }

    public LoginPresenter bindView(PayView payView) {
        return new LoginPresenter(context).setPayView(payView);
    }

    public LoginPresenter setPayPswView(PayPswView payPswView) {
        return new LoginPresenter(context).setPayPswView(payPswView);
    }
}
