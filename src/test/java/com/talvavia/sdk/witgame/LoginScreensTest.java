/*
 * Robolectric tests that drive the SDK's login, exit, user centre, play-time tips and Qi coin
 * recharge screens against a local PlatformServer started for each test. setUp resets the SDK
 * singletons, starts the server on a host activity and stores each login, logout and exit listener
 * result in an atomic reference that tests poll with SdkTestSupport.await. A screen is reached by
 * taking the next intent the shadow application recorded and building that activity from it. Views
 * are found by resource name, and the assertions check both the screens' state and the parameters
 * the server recorded for each API call.
 */
package com.talvavia.sdk.witgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvavia.platform.PlatformServer;
import com.talvavia.sdk.witgame.common.res.ResourceHelper;
import com.talvavia.sdk.witgame.data.DataManager;
import com.talvavia.sdk.witgame.data.model.Account;
import com.talvavia.sdk.witgame.entity.ExitResult;
import com.talvavia.sdk.witgame.entity.InitResult;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.entity.LogoutResult;
import com.talvavia.sdk.witgame.model.PayWay;
import com.talvavia.sdk.witgame.ui.activity.FloatActivity;
import com.talvavia.sdk.witgame.ui.activity.LoginActivity;
import com.talvavia.sdk.witgame.ui.activity.PayActivity;
import com.talvavia.sdk.witgame.ui.activity.TipsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    /**
     * Fake platform server; requests(name) lists the parameters of each call to that API as maps,
     * in the order the calls arrived.
     */
    private PlatformServer server;
    private Activity host;
    private ShadowApplication app;
    /**
     * Last result of each listener; tests set one back to null before an action so that await
     * waits for the new result.
     */
    private final AtomicReference<LoginResult> login = new AtomicReference<>();
    private final AtomicReference<LogoutResult> logout = new AtomicReference<>();
    private final AtomicReference<ExitResult> exit = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // Resetting first keeps SDK state from one test, such as a logged-in account or a running
        // poll, out of the next.
        SdkTestSupport.resetSingletons();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        server = SdkTestSupport.startServer(host);
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Drops intents started during setup, so started() sees only the activities the test
        // itself causes.
        app.clearNextStartedActivities();
        sdk().setLoginListener(login::set);
        sdk().setLogoutListener(logout::set);
        sdk().setExitListener(exit::set);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static TalvaviaSdkImpl sdk() {
        return TalvaviaSdkImpl.getInstance();
    }

    /**
     * Waits for the init callback and requires success; login, exit and the float window all act
     * only after init.
     */
    private void init() throws Exception {
        AtomicReference<InitResult> result = new AtomicReference<>();
        ShunbgnSdk.getInstance().initSdk(host, result::set);
        SdkTestSupport.await(() -> result.get() != null);
        assertTrue(result.get().isSeccuss());
    }

    /**
     * Consumes one recorded intent, checks that it targets the given class, and builds and sets up
     * that activity with the same intent, so its extras reach onCreate.
     */
    private <T extends Activity> T started(Class<T> type) {
        Intent intent = app.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends View> T view(Activity activity, String name) {
        return activity.findViewById(new ResourceHelper(activity).getId(name));
    }

    private static void click(Activity activity, String name) {
        view(activity, name).performClick();
    }

    /**
     * showLoginDialog with true shows the form; savedAccountLogsInWithoutTheForm uses false, where
     * the form is hidden.
     */
    private LoginActivity form() {
        ShunbgnSdk.getInstance().showLoginDialog(host, true);
        LoginActivity activity = started(LoginActivity.class);
        assertEquals(View.VISIBLE, view(activity, "shunbsdk_witgame_login_layout_form").getVisibility());
        return activity;
    }

    private void submit(LoginActivity activity, String name, String password) {
        ((TextView) view(activity, "shunbsdk_witgame_login_edit_username")).setText(name);
        ((TextView) view(activity, "shunbsdk_witgame_login_edit_password")).setText(password);
        click(activity, "shunbsdk_witgame_login_btn_login");
    }

    /**
     * Only used with credentials the server accepts, since it requires the login screen to be
     * finishing once a result arrives.
     */
    private LoginResult login(String name, String password) throws Exception {
        login.set(null);
        LoginActivity activity = form();
        submit(activity, name, password);
        SdkTestSupport.await(() -> login.get() != null);
        assertTrue(activity.isFinishing());
        return login.get();
    }

    /**
     * Polls until a reportLoginStatus call with that type has been recorded; the tests expect type
     * 1 after a login and type 2 after a logout or exit.
     */
    private void awaitReport(String type) throws Exception {
        SdkTestSupport.await(() -> server.requests("reportLoginStatus").stream().anyMatch(p -> type.equals(p.get("type"))));
    }

    @Test
    public void loginWithTheForm() throws Exception {
        init();
        // Recorders plugged in as the tracking and gism plug-ins; each must receive exactly one
        // call carrying the new uid 10001.
        SdkCoreTest.Recorder tracking = SdkCoreTest.plug("trackingPlugin");
        SdkCoreTest.Recorder gism = SdkCoreTest.plug("gismPlugin");
        LoginResult result = login("alice", "pw1");
        assertEquals("[[loginSuccess, 10001]]", tracking.calls.toString());
        assertEquals("[[onLoginEvent, 10001]]", gism.calls.toString());
        assertEquals(LoginResult.Status.SECCUSS, result.getStatus());
        assertEquals("10001", result.getUid());
        assertEquals("alice", result.getUserName());
        Account saved = DataManager.getInstance(host).getCurrentAccount();
        assertEquals("alice", saved.getUserName());
        assertEquals("pw1", saved.getPassword());
        assertEquals(result.getToken(), saved.getAccessToken());
        assertTrue(sdk().isLogin());
        // After a login the SDK reports type 1 and starts polling queryCanPlay, whose first call
        // must carry the token just issued.
        awaitReport("1");
        SdkTestSupport.await(() -> !server.requests("queryCanPlay").isEmpty());
        assertEquals(result.getToken(), server.requests("queryCanPlay").get(0).get("token"));
    }

    /**
     * After logging in as alice and then bob, the saved current account is bob's, so the
     * hidden-form login sends bob's stored password as the third login request (index 2).
     */
    @Test
    public void savedAccountLogsInWithoutTheForm() throws Exception {
        init();
        login("alice", "pw1");
        login("bob", "pw2");
        login.set(null);
        ShunbgnSdk.getInstance().showLoginDialog(host, false);
        LoginActivity activity = started(LoginActivity.class);
        assertEquals(View.GONE, view(activity, "shunbsdk_witgame_login_layout_form").getVisibility());
        SdkTestSupport.await(() -> login.get() != null);
        assertEquals("bob", login.get().getUserName());
        assertTrue(login.get().isSeccuss());
        Map<String, String> sent = server.requests("login").get(2);
        assertEquals("bob", sent.get("username"));
        assertEquals("pw2", sent.get("password"));
    }

    /**
     * An empty name or an empty password is refused on the device with a message and sends
     * nothing; the count of 2 below is one accepted login plus the wrong password.
     */
    @Test
    public void refusedLoginStaysAndBackCancels() throws Exception {
        init();
        LoginActivity activity = form();
        TextView message = view(activity, "shunbsdk_witgame_login_tview_msg");
        submit(activity, "", "pw1");
        assertEquals("账号和密码不能为空", message.getText().toString());
        submit(activity, "alice", "");
        assertEquals("账号和密码不能为空", message.getText().toString());
        login("alice", "pw1");
        login.set(null);
        activity = form();
        message = view(activity, "shunbsdk_witgame_login_tview_msg");
        submit(activity, "alice", "wrong");
        SdkTestSupport.await(() -> server.requests("login").size() == 2);
        LoginActivity refused = activity;
        // Waiting for the button to be enabled again orders the message check after the server's
        // refusal has been handled.
        SdkTestSupport.await(() -> view(refused, "shunbsdk_witgame_login_btn_login").isEnabled());
        assertEquals("密码错误", message.getText().toString());
        assertFalse(activity.isFinishing());
        assertNull(login.get());
        assertEquals(2, server.requests("login").size());

        // Back on the form reports CANCEL to the listener and also stores it as the SDK's current
        // login result.
        activity.onBackPressed();
        assertEquals(LoginResult.Status.CANCEL, login.get().getStatus());
        assertEquals(LoginResult.Status.CANCEL, sdk().getLoginResult().getStatus());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitConfirmedEndsTheProcess() throws Exception {
        init();
        login("alice", "pw1");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ShunbgnSdk.getInstance().showExitDialog(host);
        LoginActivity activity = started(LoginActivity.class);
        assertEquals(View.VISIBLE, view(activity, "shunbsdk_witgame_login_layout_exit").getVisibility());
        assertEquals(View.GONE, view(activity, "shunbsdk_witgame_login_layout_form").getVisibility());

        // The SecurityManager turns the SDK's attempt to end the VM into a recorded flag plus an
        // exception; every other permission check passes, so the test process keeps running.
        AtomicBoolean exitTried = new AtomicBoolean();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exitTried.set(true);
                throw new SecurityException("exit " + status);
            }
        });
        // The exit attempt may throw out of the click itself or happen later in the awaited step,
        // so both the normal path and the catch require exitTried.
        try {
            click(activity, "shunbsdk_witgame_login_btn_exit_yes");
            assertTrue(exit.get().isSeccuss());
            assertTrue(activity.isFinishing());
            assertTrue(game.isFinishing());
            SdkTestSupport.await(exitTried::get);
        } catch (SecurityException e) {
            assertTrue(exitTried.get());
        } finally {
            // Restored in finally so that later tests run without the exit trap.
            System.setSecurityManager(previous);
        }
        // Killing the process is only recorded by ShadowProcess; by then the exit must also have
        // sent a type 2 status report.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(server.requests("reportLoginStatus").stream().anyMatch(p -> "2".equals(p.get("type"))));
    }

    /**
     * Before init and again after init but before login, showExitDialog answers failure at once
     * and starts no screen; after login, choosing no fails the exit but leaves the host and the
     * login intact.
     */
    @Test
    public void exitRefusedBeforeLoginAndOnNo() throws Exception {
        ShunbgnSdk.getInstance().showExitDialog(host);
        assertFalse(exit.getAndSet(null).isSeccuss());
        init();
        ShunbgnSdk.getInstance().showExitDialog(host);
        assertFalse(exit.getAndSet(null).isSeccuss());
        assertNull(app.getNextStartedActivity());

        login("alice", "pw1");
        ShunbgnSdk.getInstance().showExitDialog(host);
        LoginActivity activity = started(LoginActivity.class);
        click(activity, "shunbsdk_witgame_login_btn_exit_no");
        assertFalse(exit.get().isSeccuss());
        assertTrue(activity.isFinishing());
        assertFalse(host.isFinishing());
        assertTrue(sdk().isLogin());
    }

    /**
     * startFloatWindow starts nothing before init, or after init but before login; the null intent
     * below covers both calls.
     */
    @Test
    public void userCentreLogsOut() throws Exception {
        sdk().startFloatWindow(host);
        init();
        sdk().startFloatWindow(host);
        assertNull(app.getNextStartedActivity());

        LoginResult result = login("alice", "pw1");
        sdk().startFloatWindow(host);
        FloatActivity activity = started(FloatActivity.class);
        String user = ((TextView) view(activity, "shunbsdk_witgame_float_tview_user")).getText().toString();
        assertTrue(user, user.contains("alice") && user.contains(result.getUid()));
        SdkTestSupport.await(() -> !server.requests("queryCanPlay").isEmpty());

        click(activity, "shunbsdk_witgame_float_btn_logout");
        assertTrue(logout.get().isSeccuss());
        assertEquals(LoginResult.Status.LOGOUT, sdk().getLoginResult().getStatus());
        assertEquals("已登出", sdk().getLoginResult().getErrorMsg());
        assertTrue(activity.isFinishing());
        awaitReport("2");
        Map<String, String> report = server.requests("reportLoginStatus").stream().filter(p -> "2".equals(p.get("type"))).findFirst().get();
        // uid and token are concatenated so that one comparison checks both against the session
        // that was logged out.
        assertEquals(result.getUid() + result.getToken(), report.get("uid") + report.get("token"));
        int polled = server.requests("queryCanPlay").size();
        // Twenty seconds of main-looper time plus a short real sleep would let any pending poll
        // run, so an unchanged count shows that logout stopped the queryCanPlay polling.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertEquals(polled, server.requests("queryCanPlay").size());
    }

    @Test
    public void canPlayPollingTipsLogOut() throws Exception {
        init();
        LoginResult result = login("alice", "pw1");
        // Each check advances the looper one second so the next poll can fire; two polls with no
        // screen started mean status stays playable.
        SdkTestSupport.await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return server.requests("queryCanPlay").size() >= 2;
        });
        assertNull(app.peekNextStartedActivity());

        // Play status 0 with a message makes the next poll start TipsActivity with opt 10000 and
        // that message; its button then logs out and sends a type 2 report.
        server.setPlayStatus(result.getUid(), 0, "今日游戏时间已用完");
        SdkTestSupport.await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return app.peekNextStartedActivity() != null;
        });
        assertEquals(10000, app.peekNextStartedActivity().getIntExtra("opt", 0));
        TipsActivity tips = started(TipsActivity.class);
        assertEquals("今日游戏时间已用完", ((TextView) view(tips, "shunbsdk_witgame_tips_tview_msg")).getText().toString());
        click(tips, "shunbsdk_witgame_tips_btn_confirm");
        assertTrue(logout.get().isSeccuss());
        assertEquals(LoginResult.Status.LOGOUT, sdk().getLoginResult().getStatus());
        assertTrue(tips.isFinishing());
        awaitReport("2");
    }

    @Test
    public void status2TipsLogOutAndFloatTipOnlyCloses() throws Exception {
        init();
        // Status 2 is set before login, so the first poll starts the tips with opt 10001; a tips
        // screen built directly with opt 10002 only closes and reports no logout.
        server.setPlayStatus("10001", 2, "未实名认证");
        login("alice", "pw1");
        SdkTestSupport.await(() -> app.peekNextStartedActivity() != null);
        assertEquals(10001, app.peekNextStartedActivity().getIntExtra("opt", 0));
        click(started(TipsActivity.class), "shunbsdk_witgame_tips_btn_confirm");
        assertEquals(LoginResult.Status.LOGOUT, sdk().getLoginResult().getStatus());

        logout.set(null);
        Intent intent = new Intent(host, TipsActivity.class).putExtra("msg", "未登录").putExtra("opt", 10002);
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, intent).setup().get();
        click(tips, "shunbsdk_witgame_tips_btn_confirm");
        assertTrue(tips.isFinishing());
        assertNull(logout.get());
    }

    private PayActivity rechargeWith(FloatActivity centre, String order) {
        click(centre, "shunbsdk_witgame_float_btn_alipay");
        Intent intent = app.peekNextStartedActivity();
        assertEquals(PayWay.ALIPAY, intent.getSerializableExtra(PayActivity.EXTRA_PAY_WAY));
        assertEquals(1, intent.getIntExtra(PayActivity.EXTRA_FINISH_MODE, 0));
        assertEquals(6, intent.getIntExtra(PayActivity.EXTRA_AMOUNT, 0));
        PayActivity pay = started(PayActivity.class);
        WebView web = view(pay, "shunbsdk_witgame_pay_webview");
        // The amount reaches the page through the loaded URL's amount=6 query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("amount=6"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sbsdk://order/" + order);
        return pay;
    }

    /**
     * With no amount entered the button shows a message and starts nothing. With 6, order R1 is
     * checked through queryRechargeOrder, reported unpaid and the pay screen finishes. R2, which
     * is marked paid on the server first, shows the success message.
     */
    @Test
    public void qiCoinRecharge() throws Exception {
        init();
        login("alice", "pw1");
        sdk().startFloatWindow(host);
        FloatActivity centre = started(FloatActivity.class);
        TextView message = view(centre, "shunbsdk_witgame_float_tview_recharge");
        click(centre, "shunbsdk_witgame_float_btn_alipay");
        assertEquals("请输入正确的充值数量", message.getText().toString());
        assertNull(app.peekNextStartedActivity());

        ((TextView) view(centre, "shunbsdk_witgame_float_edit_amount")).setText("6");
        PayActivity pay = rechargeWith(centre, "R1");
        SdkTestSupport.await(() -> message.getText().length() > 0);
        assertEquals("订单未支付", message.getText().toString());
        assertTrue(pay.isFinishing());
        assertEquals("R1", server.requests("queryRechargeOrder").get(0).get("orderno"));

        server.markRechargePaid("R2");
        rechargeWith(centre, "R2");
        SdkTestSupport.await(() -> message.getText().length() > 0);
        assertEquals("支付成功", message.getText().toString());
    }
}
