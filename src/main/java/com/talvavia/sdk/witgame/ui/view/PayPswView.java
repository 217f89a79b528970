package com.talvavia.sdk.witgame.ui.view;

import com.talvavia.sdk.witgame.business.net.response.ApiResult;

/**
 * A screen that sets the pay password.
 */
public interface PayPswView {

    void onSetPayPswResult(ApiResult result);
}
