/*
 * Tests the payment flow from the SDK's public pay entry through to the result callback. Each test
 * resets singletons, starts the local platform server and initialises the SDK. It logs in when
 * needed, then pay() shows the pay-way dialog and pick() opens the pay screen for one way.
 * orderReturned() then feeds the page's order link to the WebView client and waits for the
 * PayResult callback. The shared result reference is cleared on every pay() call, so each
 * assertion reads only the outcome of the latest payment.
 */
package com.talvavia.sdk.witgame.ui.dialog;

import static com.talvavia.sdk.witgame.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavia.platform.PlatformServer;
import com.talvavia.sdk.witgame.SdkCoreTest;
import com.talvavia.sdk.witgame.SdkTestSupport;
import com.talvavia.sdk.witgame.ShunbgnSdk;
import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.business.ApiService;
import com.talvavia.sdk.witgame.business.net.response.LoginResponse;
import com.talvavia.sdk.witgame.common.res.ResourceHelper;
import com.talvavia.sdk.witgame.common.ui.adapter.ViewHolder;
import com.talvavia.sdk.witgame.entity.InitResult;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.entity.PayParams;
import com.talvavia.sdk.witgame.entity.PayResult;
import com.talvavia.sdk.witgame.ui.activity.PayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PayDialogTest {
    /**
     * Local platform server that answers the SDK's requests; it is stopped after each test so the
     * next one can start its own.
     */
    private PlatformServer server;
    private Activity activity;
    private ResourceHelper res;
    /**
     * Receives the PayResult handed to the pay callback; it stays null until the flow finishes,
     * which is what the await calls poll for.
     */
    private final AtomicReference<PayResult> result = new AtomicReference<>();
    /**
     * One order shared by all tests; fee 6 later shows up as 6.0 in the tracking calls, and
     * "ext-1" is expected back as the result's extra on success, failure and cancel.
     */
    private final PayParams params = new PayParams().setCpOrder("CP-1").setFee(6).setGoodsName("钻石").setExt("ext-1");

    @Before
    public void setUp() throws Exception {
        // Singletons carry login and init state across tests, so they are cleared before the SDK
        // is set up again.
        SdkTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        res = new ResourceHelper(activity);
        server = SdkTestSupport.startServer(activity);
        AtomicReference<InitResult> init = new AtomicReference<>();
        ShunbgnSdk.getInstance().initSdk(activity, init::set);
        // pay() relies on a finished init, so setup blocks until the init callback has delivered a
        // result.
        await(() -> init.get() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("username", "player1");
        form.put("password", "secret1");
        AtomicReference<LoginResponse> login = new AtomicReference<>();
        // Logs in against the server with fixed credentials; the uid and token it returns are then
        // pushed into the SDK so pay() sees a logged-in user.
        ApiService.getInstance(activity).login(form, login::set);
        await(() -> login.get() != null);
        TalvaviaSdkImpl.getInstance().updateLoginResult(new LoginResult().setSeccuss().setUid(login.get().getUid()).setToken(login.get().getToken()));
    }

    /** pay() through the public entry; returns the dialog it shows. */
    private Dialog pay() {
        result.set(null);
        ShunbgnSdk.getInstance().pay(activity, params, result::set);
        // The dialog is shown through queued main-thread work, so the looper is drained before the
        // latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayDialog && dialog.isShowing());
        return dialog;
    }

    /** Picks the pay way by its shown name and opens the pay screen the dialog started. */
    private PayActivity pick(Dialog dialog, String wayName) {
        ListView ways = dialog.findViewById(res.getId("shunbsdk_witgame_pay_lview_way"));
        // Scans the visible rows for the one whose label matches and clicks it; if no row matches,
        // no click happens and the isShowing assertion fails.
        for (int i = 0; i < ways.getChildCount(); i++) {
            TextView name = ways.getChildAt(i).findViewById(res.getId("shunbsdk_witgame_pay_tview_way"));
            if (wayName.equals(name.getText().toString())) {
                ways.performItemClick(ways.getChildAt(i), i, i);
            }
        }
        // Choosing a way must dismiss the dialog before the pay screen takes over.
        assertFalse(dialog.isShowing());
        // The dialog only asks the host activity to start the pay screen, so the test builds
        // PayActivity itself from that recorded intent.
        return Robolectric.buildActivity(PayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private WebView webView(PayActivity payActivity) {
        return payActivity.findViewById(res.getId("shunbsdk_witgame_pay_webview"));
    }

    private void orderReturned(PayActivity payActivity) throws Exception {
        WebView webView = webView(payActivity);
        // The test expects the client to consume this link (return true) rather than let the
        // WebView load it; that link is what triggers the order query and the result callback.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sbsdk://order/NO-9"));
        await(() -> result.get() != null);
    }

    @Test
    public void paysAPaidOrderWithAlipay() throws Exception {
        login();
        SdkCoreTest.Recorder tracking = SdkCoreTest.plug("trackingPlugin");
        Dialog dialog = pay();
        ListView ways = dialog.findViewById(res.getId("shunbsdk_witgame_pay_lview_way"));
        // Two pay ways are expected; the second row's icon must come from the Alipay background
        // drawable.
        assertEquals(2, ways.getAdapter().getCount());
        // A lookup for an id that does not exist must give null rather than throw.
        assertNull(((ViewHolder) ways.getChildAt(0).getTag()).findView("shunbsdk_witgame_no_such_view"));
        ImageView icon = ways.getChildAt(1).findViewById(res.getId("shunbsdk_witgame_pay_iview_way"));
        assertEquals(res.getId("shunbsdk_witgame_btn_login_pay_alipay_bg"), shadowOf(icon.getDrawable()).getCreatedFromResId());

        PayActivity payActivity = pick(dialog, "支付宝支付");
        String url = shadowOf(webView(payActivity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://pay.example/payment/alipay?") && url.contains("cporder=CP-1"));

        // Only after the server marks the order paid does the order query report success;
        // unpaidOrderAndMissingWechatFail runs the same flow without this step.
        server.markOrderPaid("CP-1");
        orderReturned(payActivity);
        assertEquals(PayResult.Status.SECCUSS, result.get().getStatus());
        assertEquals("ext-1", result.get().getExtra());
        // The tracking plug-in is expected to record the order first and then the payment, each
        // with order id, currency and fee.
        assertEquals("[[setOrder, CP-1, CNY, 6.0], [payment, 微信支付, CP-1, CNY, 6.0]]", tracking.calls.toString());
        assertEquals("CP-1", server.requests("queryPayOrder").get(0).get("cporder"));
        assertTrue(payActivity.isFinishing());
    }

    @Test
    public void unpaidOrderAndMissingWechatFail() throws Exception {
        login();
        PayActivity payActivity = pick(pay(), "支付宝支付");
        orderReturned(payActivity);
        assertEquals(PayResult.Status.FAIL, result.get().getStatus());
        assertEquals("订单未支付", result.get().getErrorMsg());
        assertEquals("ext-1", result.get().getExtra());

        // pay() has cleared the earlier result, so the failure read next comes from the WeChat
        // attempt alone, which fails at once without loading any page.
        payActivity = pick(pay(), "微信支付");
        assertEquals(PayResult.Status.FAIL, result.get().getStatus());
        assertEquals("未安装微信，请安装后再支付", result.get().getErrorMsg());
        assertNull(shadowOf(webView(payActivity)).getLastLoadedUrl());
        assertTrue(payActivity.isFinishing());
    }

    @Test
    public void backOrClosingCancels() throws Exception {
        login();
        PayActivity payActivity = pick(pay(), "支付宝支付");
        // Backing out of the pay screen cancels and finishes it.
        payActivity.onBackPressed();
        assertEquals(PayResult.Status.CANCEL, result.get().getStatus());
        assertTrue(payActivity.isFinishing());

        Dialog dialog = pay();
        // The dialog's close button is expected to cancel with the order's extra.
        dialog.findViewById(res.getId("shunbsdk_witgame_pay_btn_close")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(PayResult.Status.CANCEL, result.get().getStatus());
        assertEquals("ext-1", result.get().getExtra());

        dialog = pay();
        // Backing out of the dialog itself also cancels.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PayResult.Status.CANCEL, result.get().getStatus());
    }

    @Test
    public void notLoggedInOnlyToasts() {
        // Without a login, pay only shows a toast: no dialog is shown and the callback never runs,
        // so result stays null.
        ShunbgnSdk.getInstance().pay(activity, params, result::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof PayDialog);
        assertNull(result.get());
    }
}
