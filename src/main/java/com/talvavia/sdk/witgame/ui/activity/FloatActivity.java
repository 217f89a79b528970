/*
 * Shows the user centre for the current login, with a recharge amount field, two pay buttons,
 * logout and close. The annotated views and strings must be filled by the time super.onCreate
 * returns, because the body uses them at once. The user line is built from TalvaviaSdkImpl's login
 * result. A pay button checks the amount, registers a callback on TalvaviaSdkImpl that writes the
 * pay screen's message into rechargeView, and then starts PayActivity. Logout hands a successful
 * LogoutResult to finishLogout, and close only finishes the activity.
 */
package com.talvavia.sdk.witgame.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.annotation.ResInject;
import com.talvavia.sdk.witgame.common.annotation.ResInjectType;
import com.talvavia.sdk.witgame.common.ui.activity.InjectActivity;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.entity.LogoutResult;
import com.talvavia.sdk.witgame.entity.PayResult;
import com.talvavia.sdk.witgame.model.PayModel;
import com.talvavia.sdk.witgame.model.PayWay;

/**
 * The user centre: who is logged in, Qi-coin recharge through the pay screen, log out, close.
 */
@LayoutInject(name = "shunbsdk_witgame_activity_float")
public class FloatActivity extends InjectActivity {

    @ResInject(name = "shunbsdk_witgame_float_tview_user", type = ResInjectType.VIEW)
    private TextView userView;
    @ResInject(name = "shunbsdk_witgame_float_edit_amount", type = ResInjectType.VIEW)
    private EditText amountEdit;
    @ResInject(name = "shunbsdk_witgame_float_btn_alipay", type = ResInjectType.VIEW)
    private Button alipayButton;
    @ResInject(name = "shunbsdk_witgame_float_btn_wx", type = ResInjectType.VIEW)
    private Button wxButton;
    @ResInject(name = "shunbsdk_witgame_float_tview_recharge", type = ResInjectType.VIEW)
    private TextView rechargeView;
    @ResInject(name = "shunbsdk_witgame_float_btn_logout", type = ResInjectType.VIEW)
    private Button logoutButton;
    @ResInject(name = "shunbsdk_witgame_float_btn_close", type = ResInjectType.VIEW)
    private Button closeButton;

    /**
     * A format taking two arguments, the user name first and the uid second, as onCreate passes
     * them.
     */
    @ResInject(name = "shunbsdk_witgame_msg_float_user", type = ResInjectType.STRING)
    private String userFormat;
    @ResInject(name = "shunbsdk_witgame_msg_recharge_amount_invalid", type = ResInjectType.STRING)
    private String amountInvalidMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginResult loginResult = TalvaviaSdkImpl.getInstance().getLoginResult();
        userView.setText(String.format(userFormat, loginResult.getUserName(), loginResult.getUid()));

        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recharge(PayWay.ALIPAY);
            }
        });
        wxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recharge(PayWay.WX);
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalvaviaSdkImpl.getInstance().finishLogout(FloatActivity.this, new LogoutResult().setSeccuss());
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Parses the trimmed text. Empty, non-numeric or out-of-int-range input throws and is treated
     * as 0: "abc" and "99999999999" both count as 0, " 30 " gives 30, and "-5" gives -5.
     */
    private void recharge(PayWay payWay) {
        int amount;
        try {
            amount = Integer.parseInt(amountEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        // Zero and negative amounts stop here with the invalid message, and no pay screen is
        // started.
        if (amount <= 0) {
            rechargeView.setText(amountInvalidMessage);
            return;
        }
        // Clears the message left by an earlier attempt before starting a new one.
        rechargeView.setText("");
        // The pay screen in finish mode 1 hands its result to this callback (notifyRecharge).
        TalvaviaSdkImpl.getInstance().setRechargeCallback(new PayModel.PayCallback() {
            @Override
            public void onResult(PayResult result) {
                rechargeView.setText(result.getErrorMsg());
            }
        });
        // The callback is registered before startActivity, so it is in place before the pay screen
        // can report.
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra(PayActivity.EXTRA_PAY_WAY, payWay);
        // The amount passed is the int parsed above, for example 30, sent together with the chosen
        // PayWay.
        intent.putExtra(PayActivity.EXTRA_FINISH_MODE, 1);
        intent.putExtra(PayActivity.EXTRA_AMOUNT, amount);
        startActivity(intent);
    }
}
