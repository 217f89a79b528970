/*
 * Reads the order, pay way, finish mode and amount from the starting intent, builds the page from
 * them, sets mode and amount, and only then forwards onCreate. Each later callback runs super
 * first and then the page's matching method, so the page always acts after the framework has done
 * its part.
 */
package com.talvavia.sdk.witgame.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvavia.sdk.witgame.entity.PayParams;
import com.talvavia.sdk.witgame.model.PayWay;
import com.talvavia.sdk.witgame.model.WebPayPage;

/**
 * The pay screen: hosts a WebPayPage built from the extras and hands it every lifecycle call.
 * Finish mode 0 pays a game order, 1 recharges Qi coins of the given amount.
 */
public class PayActivity extends Activity {

    /**
     * Extra keys shared with the callers; PayDialog and the float centre's recharge both build
     * their intents with these constants.
     */
    public static final String EXTRA_PAY_PARAMS = "pay_params";
    public static final String EXTRA_PAY_WAY = "pay_way";
    public static final String EXTRA_FINISH_MODE = "finish_mode";
    public static final String EXTRA_AMOUNT = "amount";

    /**
     * Set in onCreate and used by every later callback, which all run after it.
     */
    private WebPayPage payPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        PayParams payParams = (PayParams) intent.getSerializableExtra(EXTRA_PAY_PARAMS);
        // A missing order becomes an empty PayParams; the pay way is passed as read, which is null
        // when that extra is absent.
        payPage = new WebPayPage(this, payParams == null ? new PayParams() : payParams, (PayWay) intent.getSerializableExtra(EXTRA_PAY_WAY));
        // Mode and amount both default to 0 and are set before payPage.onCreate, so the page has
        // them when it starts.
        payPage.setFinishMode(intent.getIntExtra(EXTRA_FINISH_MODE, 0));
        // The recharge page reads its amount from the request code.
        payPage.setRequestCode(intent.getIntExtra(EXTRA_AMOUNT, 0));
        payPage.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        payPage.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        payPage.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        payPage.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        payPage.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        payPage.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        payPage.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        payPage.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super is not called, so back does not finish the activity by itself; what happens is left to
     * the page.
     */
    @Override
    public void onBackPressed() {
        payPage.onBackPressed();
    }
}
