package com.talvavia.sdk.witgame.common.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The SDK's progress dialog: a spinner with a message.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
