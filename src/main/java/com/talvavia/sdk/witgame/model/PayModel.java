/*
 * Base controller for a pay activity. It holds the activity and PayParams and builds one
 * non-cancelable LoadingDialog on first use. It turns order results, back presses and subclass
 * outcomes into a single PayResult. Success, failure and cancellation all pass through
 * notifyResult, which maps the code to a result state and delivers it according to finishMode.
 * Success and failure also report the parsed fee and pay way to the Gism plugin, and success
 * records the value under the pay-way name when finishMode is 0. The lifecycle hooks are empty, so
 * subclasses override only the ones they need.
 */
package com.talvavia.sdk.witgame.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talvavia.sdk.witgame.business.net.response.ApiResult;
import com.talvavia.sdk.witgame.business.api.response.PayOrderStatus;
import com.talvavia.sdk.witgame.business.BusinessApi;
import com.talvavia.sdk.witgame.business.ApiService;
import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.common.utils.ToastUtils;
import com.talvavia.sdk.witgame.data.DataManager;
import com.talvavia.sdk.witgame.data.store.DataGateway;
import com.talvavia.sdk.witgame.entity.PayParams;
import com.talvavia.sdk.witgame.entity.PayResult;
import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.ui.view.PayView;
import com.talvavia.sdk.witgame.common.res.ResourceHelper;
import com.talvavia.sdk.witgame.common.ui.dialog.LoadingDialog;

public class PayModel implements PayView {

    protected int requestCode;
    protected LoadingDialog progressDialog;
    protected final int payRequestCode = 10000;
    protected Activity activity;
    protected PayParams payParams;
    protected ResourceHelper resourceHelper;
    protected BusinessApi payBusiness;
    protected DataGateway dataModel;
    protected boolean dismissed = false;
    /**
     * 0 hands the result to TalvaviaSdkImpl.finishPay and records the value. 1 finishes the activity,
     * then calls notifyRecharge. Any other value delivers nothing.
     */
    protected int finishMode = 0;


    /**
     * Leaves activity, payParams and the helpers null, so a subclass using this constructor must
     * set them before any result path runs, because notifyResult reads payParams and activity.
     */
    protected PayModel() {
    }

    /**
     * Fails fast with NullPointerException on a null activity or payParams, then derives the
     * resource helper and the API and data singletons from that activity.
     */
    protected PayModel(Activity activity, PayParams payParams) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }
        if (payParams == null) {
            throw new NullPointerException("payParams is null");
        }

        this.activity = activity;
        this.payParams = payParams;
        this.resourceHelper = new ResourceHelper(activity);
        this.payBusiness = ApiService.getInstance(activity);
        this.dataModel = DataManager.getInstance(activity);
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setFinishMode(int finishMode) {
        this.finishMode = finishMode;
    }

    /**
     * Looks the view up by resource name through ResourceHelper instead of an R constant; the
     * generic return is unchecked, so a wrong target type fails only where the caller assigns it.
     */
    protected <T extends View> T findViewById(String id) {
        return this.activity.findViewById(resourceHelper.getId(id));
    }

    protected String getString(String key) {
        return activity.getResources().getString(getResId(key));
    }

    protected int getResId(String key) {
        return this.resourceHelper.getId(key);
    }

    /**
     * Created once and reused; neither the back key nor an outside tap can dismiss it.
     */
    @Override
    public LoadingDialog getProgressDialog() {
        if (this.progressDialog == null) {
            this.progressDialog = new LoadingDialog(this.activity);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
        }
        return this.progressDialog;

    }

    @Override
    public void showProgress(final String msg) {
        // Going through getProgressDialog lets showProgress be the first call, with no dialog
        // created beforehand.
        this.progressDialog = this.getProgressDialog();
        this.progressDialog.setMessage(msg);
        this.progressDialog.show();
    }

    @Override
    public void dismissProgress() {
        // The null check makes it harmless to dismiss before anything was shown.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Both overloads branch only on isSuccess, and both always report the pay way as WX.
     */
    @Override
    public void onOrderResult(PayOrderStatus payOrderStatus) {
        if (payOrderStatus.isSuccess()) {
            this.onPaySuccess(PayWay.WX);
        } else {
            this.onPayFailed(payOrderStatus.getMsg(), PayWay.WX);
        }
    }

    @Override
    public void onOrderResult(ApiResult apiResult) {
        if (apiResult.isSuccess()) {
            onPaySuccess(PayWay.WX);
        } else {
            onPayFailed(apiResult.getMsg(), PayWay.WX);
        }
    }

    @Override
    public void onOrderEvent(ApiResult apiResult) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onRestart() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Back counts as a cancellation and reaches notifyResult with code -2.
     */
    public void onBackPressed() {
        this.onPayCancelled();
    }

    protected void logError(String msg) {
        LogHelper.e("PayModel", msg);
    }

    protected void onPaySuccess(PayWay payWay) {
        // A null or non-numeric fee is caught and leaves fee at 0, so delivery and tracking still
        // run: "6.00" gives 6.0, while "abc" gives 0.
        float fee = 0;
        try {
            fee = Float.parseFloat(payParams.getFee());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null payWay records under an empty key.
        if (finishMode == 0) {
            TalvaviaSdkImpl.getInstance().recordValueWithKey(payWay == null ? "" : payWay.getName(), payParams.getCpOrder(), fee);
        }

        // The result is delivered before Gism tracking, so tracking runs after finishPay, or after
        // finish and notifyRecharge.
        this.notifyResult(0, this.getString("shunbsdk_witgame_msg_succ_pay"));

        if (payWay != null) {
            TalvaviaSdkImpl.getInstance().getGismPlugin().trackPay(true, fee, payWay.getName());
        }
    }

    /**
     * Unlike success, the result goes out first and the fee is parsed afterwards; reason becomes
     * the error message unchanged, and nothing is recorded.
     */
    protected void onPayFailed(String reason, PayWay payWay) {
        this.notifyResult(-1, reason);
        float fee = 0;
        try {
            fee = Float.parseFloat(payParams.getFee());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (payWay != null) {
            TalvaviaSdkImpl.getInstance().getGismPlugin().trackPay(false, fee, payWay.getName());
        }
    }

    protected void onPayCancelled() {
        this.notifyResult(-2, this.getString("shunbsdk_witgame_msg_fail_pay_cancel"));
    }

    // code: 0 success, -1 failure, -2 cancelled
    protected void notifyResult(int code, String msg) {
        // The result starts as failed, carrying msg and the params' extra, so a code outside 0, -1
        // and -2 stays failed; code 5, for example, yields a failed result with msg.
        PayResult payResult = new PayResult().setFail().setErrorMsg(msg).setExtra(payParams.getExt());
        if (code == 0) {
            payResult.setSeccuss();
        } else if (code == -1) {
            payResult.setFail();
        } else if (code == -2) {
            payResult.setCancel();
        }


        if (finishMode == 0) {
            TalvaviaSdkImpl.getInstance().finishPay(activity, payResult, true);
        } else if (finishMode == 1) {
            activity.finish();
            TalvaviaSdkImpl.getInstance().notifyRecharge(payResult);
        }
    }


    protected void showToast(String msg) {
        ToastUtils.showToast(activity, msg);
    }

    public interface PayCallback {
        void onResult(PayResult result);
    }

}
