package com.talvavia.sdk.witgame.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.annotation.ResInject;
import com.talvavia.sdk.witgame.common.annotation.ResInjectType;
import com.talvavia.sdk.witgame.common.ui.activity.InjectActivity;
import com.talvavia.sdk.witgame.entity.LogoutResult;

/**
 * Shows the extra "msg". With "opt" 10000 or 10001 (the server says the user may not play on)
 * its button logs the user out; with 10002 (float icon tapped before login) it only closes.
 */
@LayoutInject(name = "shunbsdk_witgame_activity_tips")
public class TipsActivity extends InjectActivity {

    @ResInject(name = "shunbsdk_witgame_tips_tview_msg", type = ResInjectType.VIEW)
    private TextView messageView;
    @ResInject(name = "shunbsdk_witgame_tips_btn_confirm", type = ResInjectType.VIEW)
    private Button confirmButton;

    private int opt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the button closes it, so a user who may not play cannot skip the log-out.
        setFinishOnTouchOutside(false);
        opt = getIntent().getIntExtra("opt", 0);
        messageView.setText(getIntent().getStringExtra("msg"));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    @Override
    public void onBackPressed() {
        confirm();
    }

    private void confirm() {
        if (opt == 10000 || opt == 10001) {
            TalvaviaSdkImpl.getInstance().handleLogout(new LogoutResult().setSeccuss());
        }
        finish();
    }
}
