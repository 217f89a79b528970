/*
 * Drives a two-step pay-password form. The first panel requests and verifies an SMS code, and a
 * successful verification swaps to a second panel where the password is typed twice and submitted.
 * Button handlers call a LoginPresenter, which reports back through the SmsCodeView and PayPswView
 * methods below; those methods update the panels, the error labels and the resend countdown.
 * setPhoneStr must supply the sessionId before any request, because sending, verifying and setting
 * the password all pass it, and setting the password also passes the token kept from a successful
 * verification. The owner learns of success and close through Callback.
 */
package com.talvavia.sdk.witgame.ui.widget;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvavia.sdk.witgame.presenter.LoginPresenter;
import com.talvavia.sdk.witgame.presenter.LoginPresenterFactory;
import com.talvavia.sdk.witgame.business.net.response.ApiResult;
import com.talvavia.sdk.witgame.business.http.result.SessionResult;
import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.annotation.ResInject;
import com.talvavia.sdk.witgame.common.annotation.ResInjectType;
import com.talvavia.sdk.witgame.ui.view.PayPswView;
import com.talvavia.sdk.witgame.ui.view.SmsCodeView;

@LayoutInject(name = "shunbsdk_witgame_layout_payway_getpaypsw")
public class GetPayPswLayout extends BaseRelativeLayout implements SmsCodeView, PayPswView {

    /**
     * The shorter constructors all end here with null attributes and zero style values, so every
     * construction path runs the same base-class setup.
     */
    public GetPayPswLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GetPayPswLayout(Context context) {
        this(context, null);
    }

    public GetPayPswLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GetPayPswLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    private Callback callback;

    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_view_1", type = ResInjectType.VIEW)
    private View phoneInfoView;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_view_2", type = ResInjectType.VIEW)
    private View codeInputView;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_tview_label_1", type = ResInjectType.VIEW)
    private TextView phoneTipLabel;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_edit_yzm", type = ResInjectType.VIEW)
    private EditText codeEdit;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_btn_getyzm", type = ResInjectType.VIEW)
    private TextView getCodeButton;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_tview_error_yzm", type = ResInjectType.VIEW)
    private TextView codeErrorText;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_edit_psw", type = ResInjectType.VIEW)
    private EditText pswEdit;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_edit_psw_re", type = ResInjectType.VIEW)
    private EditText pswConfirmEdit;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_tview_error", type = ResInjectType.VIEW)
    private TextView pswErrorText;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_iview_eye1", type = ResInjectType.VIEW)
    private ImageView pswEyeIcon;
    @ResInject(name = "shunbsdk_witgame_layout_payway_getpaypsw_iview_eye2", type = ResInjectType.VIEW)
    private ImageView pswConfirmEyeIcon;

    /**
     * Seconds left in the resend countdown, with 60 as the idle value; it is decremented before
     * each label update, so the first label shown is (59).
     */
    private int countdown = 60;

    private LoginPresenter presenter;
    private String phoneStr = "";
    /**
     * Empty until setPhoneStr is called; it is passed to every presenter request.
     */
    private String sessionId = "";
    /**
     * Null until the first verification result arrives, then set to the returned token on success
     * or to an empty string on failure; the password submit passes it along.
     */
    private String sessionToken;

    @Override
    protected void initViews(final Context context) {
        // 实例化presenter
        presenter = new LoginPresenterFactory(context).setPayPswView(this).setSmsCodeView(this);

        // 关闭图标
        findViewByName("shunbsdk_witgame_layout_payway_getpaypsw_view_close").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the pending tick and puts the button back to its idle label and
                // background, so a closed form stops updating and a later send counts down from 60
                // again.
                handler.removeCallbacks(countdownTask);
                countdown = 60;
                getCodeButton.setText("发送验证码");
                getCodeButton.setBackgroundResource(getResId("shunbsdk_witgame_payway_setpaypsw_btn_getyzm_normal"));
                codeErrorText.setVisibility(GONE);
                if (callback != null) {
                    callback.onClose();
                }
            }
        });
        // 获取验证码按钮
        getCodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two idle labels pass this check; during the countdown the label carries
                // a (n) suffix and never matches, so taps are ignored until the countdown
                // finishes.
                if ("发送验证码".equals(getCodeButton.getText()) || "重新发送".equals(getCodeButton.getText())) {
                    presenter.sendSmsCode(4, sessionId);
                }
            }
        });
        // 下一步按钮
        findViewByName("shunbsdk_witgame_layout_payway_getpaypsw_btn_next").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEdit.getText().toString().trim();
                // A code that is empty after trimming is rejected locally and no request is sent.
                if ("".equals(code)) {
                    codeErrorText.setVisibility(VISIBLE);
                    codeErrorText.setText("验证码不能为空");
                } else {
                    // The countdown is stopped and the button reset before verifying, so if
                    // verification fails the user can ask for a new code at once.
                    codeErrorText.setVisibility(GONE);
                    // 停止倒计时
                    handler.removeCallbacks(countdownTask);
                    countdown = 60;
                    getCodeButton.setText("发送验证码");
                    getCodeButton.setBackgroundResource(getResId("shunbsdk_witgame_payway_setpaypsw_btn_getyzm_normal"));
                    presenter.verifySmsCode(code, sessionId);
                }
            }
        });

        // 第二个关闭图标，同时重置页面
        findViewByName("shunbsdk_witgame_layout_payway_getpaypsw_iview_close2").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // resetPage returns the form to the first panel with cleared password fields and
                // masked eye icons before the owner is told.
                resetPage();
                if (callback != null) {
                    callback.onClose();
                }
            }
        });
        // 密码输入框的小眼睛
        pswEyeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String state = (String) v.getTag();
                // A tag of "0" means the field is masked. Any other value, including no tag at
                // all, takes the else branch and masks the field, so before resetPage has set a
                // tag the first tap only records "0".
                if ("0".equals(state)) {
                    v.setTag("1");
                    ((ImageView) v).setImageResource(getResId("shunbsdk_witgame_setpaypsw_eye_open"));
                    pswEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    v.setTag("0");
                    ((ImageView) v).setImageResource(getResId("shunbsdk_witgame_setpaypsw_eye_close"));
                    pswEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // 确认密码输入框的小眼睛
        pswConfirmEyeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String state = (String) v.getTag();
                // Uses the same tag rule as the password eye, applied to the confirmation field.
                if ("0".equals(state)) {
                    v.setTag("1");
                    ((ImageView) v).setImageResource(getResId("shunbsdk_witgame_setpaypsw_eye_open"));
                    pswConfirmEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    v.setTag("0");
                    ((ImageView) v).setImageResource(getResId("shunbsdk_witgame_setpaypsw_eye_close"));
                    pswConfirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // 确定按钮
        findViewByName("shunbsdk_witgame_layout_payway_getpaypsw_btn_ok").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed before comparison, so surrounding spaces neither count
                // as a password nor cause a mismatch. The empty check comes before the mismatch
                // check, and the trimmed value is the one submitted.
                String psw = pswEdit.getText().toString().trim();
                if ("".equals(psw)) {
                    pswErrorText.setVisibility(VISIBLE);
                    pswErrorText.setText("密码不能为空");
                } else if (!psw.equals(pswConfirmEdit.getText().toString().trim())) {
                    pswErrorText.setVisibility(VISIBLE);
                    pswErrorText.setText("两次密码不一致");
                } else {
                    pswErrorText.setVisibility(GONE);
                    hideKeyboard();
                    // sessionToken comes from the last verification result; the password panel
                    // only becomes visible after a successful one.
                    presenter.setPayPassword(psw, sessionId, sessionToken);
                }
            }
        });
    }

    /**
     * Each run with countdown above zero decrements it, updates the label and reposts itself after
     * 1000 ms. The run after the label shows (0) finds countdown at 0, shows the idle resend label
     * and restores 60. Example: a successful send shows (59), ticks follow with 58, 57 … 0, and
     * one second later the button reads 重新发送 again, about 60 seconds in total.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown <= 0) {
                getCodeButton.setBackgroundResource(getResId("shunbsdk_witgame_payway_setpaypsw_btn_getyzm_normal"));
                getCodeButton.setText("重新发送");
                countdown = 60;
            } else {
                countdown--;
                getCodeButton.setBackgroundResource(getResId("shunbsdk_witgame_payway_setpaypsw_btn_getyzm_ing"));
                getCodeButton.setText("重新发送" + "(" + countdown + ")");
                handler.postDelayed(this, 1000);
            }
        }
    };


    @Override
    public void onSendSmsCodeResult(ApiResult result) {
        // On failure the server message is shown and the countdown is left as it was, so the
        // button stays tappable.
        if (!result.isSuccess()) { // 获取验证码失败
            codeErrorText.setVisibility(VISIBLE);
            codeErrorText.setText(result.getMsg());
        } else {// 获取验证码成功
            codeErrorText.setVisibility(GONE);
            showMessage(result.getMsg());
            // Decrements at once so the label reads (59) immediately when starting from 60. Any
            // pending tick is removed before posting, so two copies of the task never run together
            // at double speed.
            countdown--;
            getCodeButton.setText("重新发送" + "(" + countdown + ")");
            getCodeButton.setBackgroundResource(getResId("shunbsdk_witgame_payway_setpaypsw_btn_getyzm_ing"));

            handler.removeCallbacks(countdownTask);
            handler.postDelayed(countdownTask, 1000);
        }
    }

    @Override
    public void onVerifySmsCodeResult(SessionResult result) {
        if (!result.isSuccess()) { // 失败
            // Cleared on failure so that a token from an earlier successful verification is not
            // submitted.
            sessionToken = "";
            // 显示错误信息
            codeErrorText.setVisibility(VISIBLE);
            codeErrorText.setText(result.getMsg());
        } else {// 成功
            sessionToken = result.getToken();
            codeErrorText.setVisibility(GONE);
            hideKeyboard();
            // 显示输入密码界面
            phoneInfoView.setVisibility(GONE);
            codeInputView.setVisibility(VISIBLE);
            codeEdit.setText("");
        }
    }

    @Override
    public void onSetPayPswResult(ApiResult result) {
        if (result.isSuccess()) {
            // 隐藏输入框界面
            resetPage();
            if (callback != null) {
                callback.onSuccess();
            }

            // 显示成功的提示
            showMessage(result.getMsg());
        } else {
            // On failure the form stays on the password panel with the server message, so the user
            // can retry.
            pswErrorText.setVisibility(VISIBLE);
            pswErrorText.setText(result.getMsg());
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Stores the phone text and the session id used by every presenter request. The tip label gets
     * the phone text put into a format string resource; this step is skipped if the label was not
     * injected.
     */
    public void setPhoneStr(String phoneStr, String sessionId) {
        this.phoneStr = phoneStr;
        this.sessionId = sessionId;
        if (phoneTipLabel != null) {
            String text = getResources().getString(getResId("shunbsdk_witgame_tips_payway_setpaypsw_label_1"));
            phoneTipLabel.setText(String.format(text, this.phoneStr));
        }
    }

    /**
     * 隐藏虚拟键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this view's window token, so the soft keyboard is hidden for whichever field in
        // this window has it.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * 停止倒计时的执行
     */
    public void stopCountdown() {
        // Only removes the pending tick; unlike the close handler, it does not reset countdown or
        // the button label.
        handler.removeCallbacks(countdownTask);
    }

    /**
     * 将页面重置到初始状态
     */
    private void resetPage() {
        // Leaves both password fields masked with eye tags of "0", which matches the masked state
        // the eye handlers expect. codeEdit and the countdown are not changed here.
        phoneInfoView.setVisibility(VISIBLE);
        codeInputView.setVisibility(GONE);
        // 错误提示
        codeErrorText.setVisibility(GONE);
        pswErrorText.setVisibility(GONE);
        // 两个输入框
        pswEdit.setText("");
        pswEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pswConfirmEdit.setText("");
        pswConfirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // 两个小眼睛
        pswEyeIcon.setTag("0");
        pswEyeIcon.setImageResource(getResId("shunbsdk_witgame_setpaypsw_eye_close"));
        pswConfirmEyeIcon.setTag("0");
        pswConfirmEyeIcon.setImageResource(getResId("shunbsdk_witgame_setpaypsw_eye_close"));

        hideKeyboard();
    }

    /**
     * 结果回调
     */
    public interface Callback {
        /**
         * 密码设置成功
         */
        void onSuccess();

        /**
         * 关闭按钮
         */
        void onClose();
    }
}
