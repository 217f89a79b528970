package com.talvavia.sdk.witgame.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.annotation.ResInject;
import com.talvavia.sdk.witgame.common.annotation.ResInjectType;
import com.talvavia.sdk.witgame.common.utils.ViewInjector;
import com.talvavia.sdk.witgame.data.DataManager;

/**
 * Shown the first time the float icon is dropped on the hide bar: it tells how the icon comes
 * back, records that the tip was shown, and hides the icon when confirmed.
 */
@LayoutInject(name = "shunbsdk_witgame_dialog_hide_tip")
public class HideTipDialog extends Dialog {

    @ResInject(name = "shunbsdk_witgame_hidetip_btn_confirm", type = ResInjectType.VIEW)
    private Button confirmButton;

    private HideCallback hideCallback;

    public HideTipDialog(Context context) {
        super(context);
    }

    public void setHideCallback(HideCallback callback) {
        this.hideCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Confirming is the only way out: the float view removes its hide bar only in onHide.
        setCancelable(false);
        ViewInjector.injectDialog(this);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataManager.getInstance(getContext()).setHideTipShown(true);
                dismiss();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
    }

    public interface HideCallback {
        void onHide();
    }
}
