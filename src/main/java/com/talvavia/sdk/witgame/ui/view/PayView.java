package com.talvavia.sdk.witgame.ui.view;

import com.talvavia.sdk.witgame.business.api.response.PayOrderStatus;
import com.talvavia.sdk.witgame.business.net.response.ApiResult;
import com.talvavia.sdk.witgame.common.ui.dialog.LoadingDialog;

/**
 * A pay screen, as LoginPresenter answers it.
 */
public interface PayView {

    LoadingDialog getProgressDialog();

    void showProgress(String msg);

    void dismissProgress();

    /**
     * The pay order query's answer.
     */
    void onOrderResult(PayOrderStatus payOrderStatus);

    /**
     * The recharge order query's answer.
     */
    void onOrderResult(ApiResult apiResult);

    void onOrderEvent(ApiResult apiResult);
}
