package com.talvavia.sdk.witgame.ui.dialog;

import android.app.Dialog;
import android.content.Context;

// SHELL: to be written (issue work in progress)
public class HideTipDialog extends Dialog {
    public HideTipDialog(Context context) {
        super(context);
    }

    public void setHideCallback(HideCallback callback) {
    }

    public interface HideCallback {
        void onHide();
    }
}
