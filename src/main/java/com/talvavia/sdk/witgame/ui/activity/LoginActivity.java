/*
 * Runs one of two screens, chosen by the exit extra. The first is an exit confirmation whose
 * buttons report a successful or a failed ExitResult to TalvaviaSdkImpl.exitWithResult. The second
 * is a login form: a login sends the name and password through ApiService, and on success it saves
 * an Account through DataManager, stores a successful LoginResult on TalvaviaSdkImpl and calls
 * loginAndFinish. On a refusal, the form shows the server's message instead. In login mode, close
 * and back store a cancelled LoginResult the same way, so success, close and back all end in
 * loginAndFinish.
 */
package com.talvavia.sdk.witgame.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.business.ApiService;
import com.talvavia.sdk.witgame.business.BusinessCallback;
import com.talvavia.sdk.witgame.business.net.response.LoginResponse;
import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.annotation.ResInject;
import com.talvavia.sdk.witgame.common.annotation.ResInjectType;
import com.talvavia.sdk.witgame.common.ui.activity.InjectActivity;
import com.talvavia.sdk.witgame.data.DataManager;
import com.talvavia.sdk.witgame.data.database.Platform;
import com.talvavia.sdk.witgame.data.model.Account;
import com.talvavia.sdk.witgame.entity.ExitResult;
import com.talvavia.sdk.witgame.entity.LoginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Login with name and password, or, with the extra "exitLogin", the exit confirmation. Without
 * the extra "login" (force the form) a saved account logs in at once and the form stays hidden.
 */
@LayoutInject(name = "shunbsdk_witgame_activity_login")
public class LoginActivity extends InjectActivity {

    public static final String EXTRA_FORCE_LOGIN = "login";
    public static final String EXTRA_EXIT = "exitLogin";

    @ResInject(name = "shunbsdk_witgame_login_layout_form", type = ResInjectType.VIEW)
    private View formLayout;
    @ResInject(name = "shunbsdk_witgame_login_layout_exit", type = ResInjectType.VIEW)
    private View exitLayout;
    @ResInject(name = "shunbsdk_witgame_login_edit_username", type = ResInjectType.VIEW)
    private EditText userNameEdit;
    @ResInject(name = "shunbsdk_witgame_login_edit_password", type = ResInjectType.VIEW)
    private EditText passwordEdit;
    @ResInject(name = "shunbsdk_witgame_login_tview_msg", type = ResInjectType.VIEW)
    private TextView messageView;
    @ResInject(name = "shunbsdk_witgame_login_btn_login", type = ResInjectType.VIEW)
    private Button loginButton;
    @ResInject(name = "shunbsdk_witgame_login_btn_close", type = ResInjectType.VIEW)
    private Button closeButton;
    @ResInject(name = "shunbsdk_witgame_login_btn_exit_yes", type = ResInjectType.VIEW)
    private Button exitYesButton;
    @ResInject(name = "shunbsdk_witgame_login_btn_exit_no", type = ResInjectType.VIEW)
    private Button exitNoButton;

    @ResInject(name = "shunbsdk_witgame_msg_login_empty", type = ResInjectType.STRING)
    private String emptyMessage;
    @ResInject(name = "shunbsdk_witgame_msg_exit_cancel", type = ResInjectType.STRING)
    private String exitCancelMessage;

    /**
     * Read once in onCreate from EXTRA_EXIT; onBackPressed uses it to choose between cancelling
     * the exit and cancelling the login.
     */
    private boolean exitMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitMode = getIntent().getBooleanExtra(EXTRA_EXIT, false);
        // Exactly one of the two layouts is visible. Because of the return below, the form's
        // listeners are never set in exit mode.
        formLayout.setVisibility(exitMode ? View.GONE : View.VISIBLE);
        exitLayout.setVisibility(exitMode ? View.VISIBLE : View.GONE);

        if (exitMode) {
            exitYesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalvaviaSdkImpl.getInstance().exitWithResult(LoginActivity.this, new ExitResult().setSeccuss());
                }
            });
            exitNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelExit();
                }
            });
            return;
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = userNameEdit.getText().toString().trim();
                // Only the user name is trimmed; the password is sent exactly as typed, so a
                // password made only of spaces passes the empty check.
                String password = passwordEdit.getText().toString();
                if (userName.isEmpty() || password.isEmpty()) {
                    messageView.setText(emptyMessage);
                    return;
                }
                login(userName, password);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLogin();
            }
        });

        // When EXTRA_FORCE_LOGIN is true, the saved account is skipped and the form stays.
        // Otherwise, DataManager's current account, if there is one, is logged in straight away.
        Account account = getIntent().getBooleanExtra(EXTRA_FORCE_LOGIN, false) ? null : DataManager.getInstance(this).getCurrentAccount();
        if (account != null) {
            // The form shows again only if the saved account is refused.
            formLayout.setVisibility(View.GONE);
            // The fields are filled so that, if the saved account is refused, the form shown again
            // already holds its name and password.
            userNameEdit.setText(account.getUserName());
            passwordEdit.setText(account.getPassword());
            login(account.getUserName(), account.getPassword());
        }
    }

    @Override
    public void onBackPressed() {
        if (exitMode) {
            cancelExit();
        } else {
            cancelLogin();
        }
    }

    private void login(final String userName, final String password) {
        // The button stays disabled while the request is out, so it cannot send a second one; the
        // callback turns it back on.
        loginButton.setEnabled(false);
        messageView.setText("");
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", password);
        ApiService.getInstance(this).login(params, new BusinessCallback<LoginResponse>() {
            @Override
            public void onResult(LoginResponse response) {
                // Closed while the request was out: the listener already had CANCEL.
                if (isFinishing()) {
                    return;
                }
                loginButton.setEnabled(true);
                if (!response.isSuccess()) {
                    // Makes the form visible again, which matters after an automatic login has
                    // hidden it.
                    formLayout.setVisibility(View.VISIBLE);
                    messageView.setText(response.getMsg());
                    return;
                }
                // The saved password is the one that was sent, not anything from the response. The
                // platform is fixed to TALVAVIA, and the time is the wall clock in milliseconds.
                Account account = new Account()
                        .setUserId(response.getUid())
                        .setUserName(response.getUserName())
                        .setPassword(password)
                        .setAccessToken(response.getToken())
                        .setPlatformId(Platform.TALVAVIA.getId())
                        .setLoginTime(System.currentTimeMillis());
                DataManager.getInstance(LoginActivity.this).saveAccount(account);
                LoginResult result = new LoginResult().setSeccuss()
                        .setUid(response.getUid())
                        .setUserName(response.getUserName())
                        .setToken(response.getToken());
                // updateLoginResult comes before loginAndFinish, the same order cancelLogin uses.
                TalvaviaSdkImpl.getInstance().updateLoginResult(result);
                TalvaviaSdkImpl.getInstance().loginAndFinish(LoginActivity.this);
            }
        });
    }

    private void cancelLogin() {
        // The status is CANCEL, and the message is that status's own description.
        LoginResult result = new LoginResult().setCancel().setErrorMsg(LoginResult.Status.CANCEL.desc());
        TalvaviaSdkImpl.getInstance().updateLoginResult(result);
        TalvaviaSdkImpl.getInstance().loginAndFinish(this);
    }

    private void cancelExit() {
        // Reports a failed ExitResult carrying the cancel message; this runs from both the no
        // button and back.
        TalvaviaSdkImpl.getInstance().exitWithResult(this, new ExitResult().setFail().setErrorMsg(exitCancelMessage));
    }
}
