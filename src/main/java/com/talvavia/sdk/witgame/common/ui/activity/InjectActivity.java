/*
 * Base activity whose onCreate lays out and fills the subclass through ViewInjector, with toast
 * and log helpers.
 */
package com.talvavia.sdk.witgame.common.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.common.utils.ToastUtils;
import com.talvavia.sdk.witgame.common.utils.ViewInjector;

/**
 * An activity that sets its @LayoutInject layout and fills its @ResInject fields in onCreate.
 */
public class InjectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so a subclass must call super.onCreate before it touches
        // injected views or strings.
        ViewInjector.injectActivity(this);
    }

    protected void showToast(String msg) {
        ToastUtils.showToast(this, msg);
    }

    protected void log(String msg) {
        // Logs at error level, under the subclass's simple name.
        LogHelper.e(getClass().getSimpleName(), msg);
    }
}
