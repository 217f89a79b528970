/*
 * Filters the PayWay constants once in onCreate, shows each with its icon and name, and on a tap
 * starts PayActivity with the order, the chosen way and finish mode 0, then dismisses. Cancelling
 * through the close control, back or a touch outside instead reports a cancelled PayResult
 * carrying the order's ext through the SDK singleton. The two paths are kept apart because
 * dismiss() does not fire the cancel listener, while cancel() does.
 */
package com.talvavia.sdk.witgame.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.annotation.ResInject;
import com.talvavia.sdk.witgame.common.annotation.ResInjectType;
import com.talvavia.sdk.witgame.common.ui.adapter.BaseListAdapter;
import com.talvavia.sdk.witgame.common.ui.adapter.ViewHolder;
import com.talvavia.sdk.witgame.common.utils.ViewInjector;
import com.talvavia.sdk.witgame.entity.PayParams;
import com.talvavia.sdk.witgame.entity.PayResult;
import com.talvavia.sdk.witgame.model.PayWay;
import com.talvavia.sdk.witgame.ui.activity.PayActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the player pick a pay way for the order. Picking one opens the pay screen, which delivers
 * the result; closing the dialog delivers a cancellation.
 */
@LayoutInject(name = "shunbsdk_witgame_dialog_pay")
public class PayDialog extends Dialog {

    /**
     * These four fields are filled by ViewInjector.injectDialog from the annotation names and stay
     * null until onCreate runs it.
     */
    @ResInject(name = "shunbsdk_witgame_pay_lview_way", type = ResInjectType.VIEW)
    private ListView payWayView;
    @ResInject(name = "shunbsdk_witgame_pay_btn_close", type = ResInjectType.VIEW)
    private View closeView;
    @ResInject(name = "shunbsdk_witgame_text_pay_title", type = ResInjectType.STRING)
    private String title;
    @ResInject(name = "shunbsdk_witgame_msg_fail_pay_cancel", type = ResInjectType.STRING)
    private String cancelMessage;

    /**
     * Serves as the dialog's context, as the adapter's context and as the activity that starts the
     * pay screen.
     */
    private final Activity activity;
    private final PayParams payParams;

    public PayDialog(Activity activity, PayParams payParams) {
        super(activity);
        this.activity = activity;
        this.payParams = payParams;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come before setTitle and the listeners below, which read the injected
        // fields.
        ViewInjector.injectDialog(this);
        setTitle(title);

        // Only the pay ways that have a web page can be paid on the pay screen.
        final List<PayWay> payWays = new ArrayList<>();
        // The constants are checked in declaration order, so the list shows the ways in that
        // order.
        for (PayWay payWay : PayWay.values()) {
            if (payWay.getType() == PayWay.Type.WEB && !"".equals(payWay.getPath())) {
                payWays.add(payWay);
            }
        }

        payWayView.setAdapter(new BaseListAdapter<PayWay>(activity, payWays, "shunbsdk_witgame_item_pay_way") {
            @Override
            public void bindView(ViewHolder holder, PayWay item) {
                ImageView iconView = holder.findView("shunbsdk_witgame_pay_iview_way");
                TextView nameView = holder.findView("shunbsdk_witgame_pay_tview_way");
                iconView.setImageResource(getResourceId(item.getIconResName()));
                nameView.setText(item.getName());
            }
        });
        payWayView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, PayActivity.class);
                intent.putExtra(PayActivity.EXTRA_PAY_PARAMS, payParams);
                // position indexes payWays directly, which holds because the adapter was built on
                // this same list.
                intent.putExtra(PayActivity.EXTRA_PAY_WAY, payWays.get(position));
                // No amount extra is put, so PayActivity's request code stays at its default of 0.
                intent.putExtra(PayActivity.EXTRA_FINISH_MODE, 0);
                activity.startActivity(intent);
                // Dismissed, not cancelled: the pay screen delivers the result now.
                dismiss();
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() rather than dismiss() is what makes the cancel listener below run and
                // report the cancellation.
                cancel();
            }
        });
        // The close control, back and a touch outside all cancel.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reports CANCEL with the localized cancel message and the order's ext value,
                // through handlePayResult on the SDK singleton.
                TalvaviaSdkImpl.getInstance().handlePayResult(new PayResult().setCancel().setErrorMsg(cancelMessage).setExtra(payParams.getExt()));
            }
        });
    }
}
