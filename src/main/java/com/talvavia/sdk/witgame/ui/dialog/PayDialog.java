package com.talvavia.sdk.witgame.ui.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.talvavia.sdk.witgame.entity.PayParams;

// SHELL: to be written (issue work in progress)
public class PayDialog extends Dialog {
    public PayDialog(Activity activity, PayParams payParams) {
        super(activity);
    }
}
