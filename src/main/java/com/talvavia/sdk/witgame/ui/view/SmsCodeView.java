package com.talvavia.sdk.witgame.ui.view;

import com.talvavia.sdk.witgame.business.http.result.SessionResult;
import com.talvavia.sdk.witgame.business.net.response.ApiResult;

/**
 * A screen that asks for an SMS code and has it verified.
 */
public interface SmsCodeView {

    void onSendSmsCodeResult(ApiResult result);

    void onVerifySmsCodeResult(SessionResult result);
}
