/*
 * Drives the channel plug-in the way the host app does: it is built on the application and given a
 * result listener that records each call as text in told. It then gets onApplicationCreate,
 * followed by onCreate, login, pay, onSubmitGameInfo or exit. Each case starts from fresh SDK
 * singletons and a platform server listening where the manifest's API address points. Server
 * answers and SDK callbacks arrive on the main looper, so every check that waits on them goes
 * through SdkTestSupport.await. The cases then inspect what the server received, which activities
 * or dialogs opened, and what the listener was told, in order.
 */
package com.zenvoza.usdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.talvavia.platform.PlatformServer;
import com.talvavia.sdk.witgame.SdkTestSupport;
import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.business.ApiService;
import com.talvavia.sdk.witgame.business.net.response.LoginResponse;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.entity.LogoutResult;
import com.talvavia.sdk.witgame.entity.PayResult;
import com.talvavia.sdk.witgame.ui.activity.LoginActivity;
import com.talvavia.sdk.witgame.ui.dialog.PayDialog;
import com.talvavia.sdk.witgame.ui.widget.FloatView;
import com.zenvoza.h5game.H5GameActivity;
import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.bridge.AbsSDKPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The channel plug-in created and driven as the USDK host does it. */
@RunWith(RobolectricTestRunner.class)
public class QiQiYouSDKPluginTest {
    private PlatformServer server;
    private TalvaviaSdkImpl sdk;
    private Application app;
    private Activity activity;
    private QiQiYouSDKPlugin plugin;
    /** What the host was told, in order. */
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Must run before getInstance, or sdk would be the previous case's instance with its init
        // and login state.
        SdkTestSupport.resetSingletons();
        sdk = TalvaviaSdkImpl.getInstance();
        app = RuntimeEnvironment.getApplication();
        // Reading the address here also stores it for SdkConfigReader.buildApiUrl, which the SDK's
        // requests use.
        server = SdkTestSupport.startServer(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new QiQiYouSDKPlugin(app);
        // Each entry is later compared as a whole string, so the wording and spacing written here
        // are part of what is checked.
        plugin.setResultListener(new AbsSDKPlugin.ResultListener() {
            public void onLoginSuccess(UserInfo u) { told.add("login " + u.getUserId() + " " + u.getToken()); }
            public void onLoginFailed(String msg) { told.add("loginFailed " + msg); }
            public void onPaySuccess() { told.add("paid"); }
            public void onPayFailed(String msg) { told.add("payFailed " + msg); }
        });
        plugin.onApplicationCreate(app);
    }

    @After
    public void tearDown() {
        // Stops the server, so the next case's startServer can listen on the same port.
        server.stop();
    }

    /** A login answered by the server stand-in, as the SDK's login screen stores it. */
    public static LoginResult serverLogin() throws Exception {
        AtomicReference<LoginResponse> answer = new AtomicReference<>();
        Map<String, String> params = new HashMap<>();
        params.put("username", "player1");
        params.put("password", "secret1");
        // The answer comes back through the callback on the main looper; answer::set stores it and
        // the await pumps the looper until it is there.
        ApiService.getInstance(RuntimeEnvironment.getApplication()).login(params, answer::set);
        SdkTestSupport.await(() -> answer.get() != null);
        // Only uid and token are copied from the answer into the result the SDK keeps.
        return new LoginResult().setSeccuss().setUid(answer.get().getUid()).setToken(answer.get().getToken());
    }

    private void initPlugin() throws Exception {
        plugin.onCreate(activity);
        // onCreate only starts the init request; waiting for success here keeps later calls off
        // the not-yet-initialised path that login() exercises.
        SdkTestSupport.await(() -> sdk.getInitResult().isSeccuss());
    }

    @Test
    public void createInitsSdk() throws Exception {
        initPlugin();
        // Exactly one request, from onCreate; cpid and cpgameid are the manifest's ids that
        // startServer registered with the server.
        assertEquals(1, server.requests("init").size());
        assertEquals("1001", server.requests("init").get(0).get("cpid"));
        assertEquals("2001", server.requests("init").get(0).get("cpgameid"));
    }

    @Test
    public void login() throws Exception {
        plugin.onCreate(activity);
        // Login arrives before the first init answer, so the plug-in inits again and opens the
        // login screen only after that; the await therefore counts two init requests.
        plugin.login(activity); // before init: init again, then the login screen
        SdkTestSupport.await(() -> server.requests("init").size() == 2 && sdk.getInitResult().isSeccuss());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("login", false));
        // A second null read shows the login screen was started once, not once per init.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Once init has succeeded, login opens the screen at once, with no further wait.
        plugin.login(activity);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        LoginResult login = serverLogin();
        sdk.updateLoginResult(login);
        sdk.loginAndFinish(Robolectric.buildActivity(Activity.class).setup().get());
        // Both the host callback and the float icon on the game activity's content must appear
        // before the check runs.
        SdkTestSupport.await(() -> !told.isEmpty() && floatViews() == 1);
        // The user id given to the host is the server's uid prefixed with "usdk_", and the token
        // must be exactly 32 lowercase hex characters.
        assertTrue(told.get(0), told.get(0).matches("login usdk_" + login.getUid() + " [0-9a-f]{32}"));
    }

    private int floatViews() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            // Counts only direct children of the content view; a FloatView nested deeper is not
            // seen.
            n += content.getChildAt(i) instanceof FloatView ? 1 : 0;
        }
        return n;
    }

    @Test
    public void loginFailureAndCancelTellTheHost() throws Exception {
        initPlugin();
        sdk.updateLoginResult(new LoginResult().setFail().setErrorMsg("密码错误"));
        sdk.loginAndFinish(Robolectric.buildActivity(Activity.class).setup().get());
        // A cancel reports the plug-in's own fixed message to the host; the "ignored" text never
        // reaches it.
        sdk.updateLoginResult(new LoginResult().setCancel().setErrorMsg("ignored"));
        sdk.loginAndFinish(Robolectric.buildActivity(Activity.class).setup().get());
        SdkTestSupport.await(() -> told.size() == 2);
        assertEquals("[loginFailed 密码错误, loginFailed 登录取消]", told.toString());
        // Neither a failed nor a cancelled login adds the float icon.
        assertEquals(0, floatViews());
    }

    @Test
    public void pay() throws Exception {
        initPlugin();
        // Both pays come before any login: one with no server data, one with only a fee; each
        // fails with the same generic message.
        plugin.pay(activity, new PayParams());
        PayParams bad = new PayParams();
        bad.setServerPayData("{\"fee\":600}");
        plugin.pay(activity, bad);
        SdkTestSupport.await(() -> told.size() == 2);
        assertEquals("[payFailed 支付失败., payFailed 支付失败.]", told.toString());

        sdk.updateLoginResult(serverLogin());
        PayParams order = new PayParams();
        order.setServerPayData("{\"fee\":600,\"token\":\"t1\",\"model\":\"m1\",\"cpid\":\"1001\",\"gameid\":\"2001\","
                + "\"cporder\":\"o-1\",\"goodsname\":\"60元宝\",\"timestamp\":1700000000,\"cp_role_id\":\"r1\","
                + "\"cp_server_id\":\"s1\",\"ext\":\"x1\",\"sing\":\"sg\"}");
        // With every field present and a login stored, the pay opens the SDK's pay dialog.
        plugin.pay(activity, order);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayDialog);
        // The SDK's params keep the JSON's values in this order, and the JSON key "sing" arrives
        // as "sign".
        assertEquals("{token=t1, model=m1, cpid=1001, gameid=2001, cporder=o-1, goodsname=60元宝, fee=600, "
                + "timestamp=1700000000, cp_role_id=r1, cp_server_id=s1, ext=x1, sign=sg}", sdkPayParams(dialog));
        // A failed pay's message is appended to the generic failure text after a full-width colon.
        sdk.handlePayResult(new PayResult().setFail().setErrorMsg("订单未支付"));
        // A second dialog for the same order; its success gives the fourth entry, "paid".
        plugin.pay(activity, order);
        sdk.handlePayResult(new PayResult().setSeccuss());
        SdkTestSupport.await(() -> told.size() == 4);
        assertEquals("payFailed 支付失败：订单未支付", told.get(2));
        assertEquals("paid", told.get(3));
    }

    /** The SDK's PayParams the pay dialog was opened with. */
    private static String sdkPayParams(Dialog dialog) throws Exception {
        for (Field field : dialog.getClass().getDeclaredFields()) {
            // Matches the SDK's own PayParams type, not the USDK class of the same simple name;
            // the first such field's toString is returned.
            if (field.getType() == com.talvavia.sdk.witgame.entity.PayParams.class) {
                field.setAccessible(true);
                return String.valueOf(field.get(dialog));
            }
        }
        // Returned instead of thrown, so the assertEquals failure names the dialog class that had
        // no such field.
        return "no PayParams in " + dialog.getClass();
    }

    @Test
    public void submitGameInfoUploadsSignedRole() throws Exception {
        initPlugin();
        GameInfo role = new GameInfo();
        role.setServerId("s3");
        role.setServerName("三区");
        role.setRoleId("r9");
        role.setRoldName("剑客");
        role.setRoleLevel("12");
        plugin.onSubmitGameInfo(role);
        SdkTestSupport.await(() -> server.requests("uploadRole").size() == 1);
        Map<String, String> sent = server.requests("uploadRole").get(0);
        assertEquals("1001", sent.get("cpid"));
        assertEquals("2001", sent.get("gameid"));
        assertEquals("剑客", sent.get("rolename"));
        assertEquals("三区", sent.get("servername"));
        StringBuilder signed = new StringBuilder();
        // Keys in alphabetical order, each written as key=value&, with values read back from the
        // request itself, so only the ordering and signing rule are checked.
        for (String key : new String[]{"cpid", "gameid", "level", "roleid", "rolename", "serverid", "servername", "timestamp", "token", "vip"}) {
            signed.append(key).append('=').append(sent.get(key)).append('&');
        }
        // A fixed string follows the last &, with no key of its own.
        signed.append("9c2e4f7a1b8d3e6f0a5c7b9d2e4f6a8c");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes("UTF-8"));
        // BigInteger(1, …) reads the digest as positive and %032x pads to 32 hex digits, so a
        // digest that starts with zero bytes still matches.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sent.get("sign"));
    }

    @Test
    public void exitAndLogout() throws Exception {
        initPlugin();
        sdk.updateLoginResult(serverLogin());
        plugin.exit(activity, null, null);
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
        // With a login stored, exit opens the login screen with the exitLogin flag set.
        assertTrue(exit.getBooleanExtra("exitLogin", false));

        sdk.handleLogout(new LogoutResult().setSeccuss());
        // The restart is started from the application, so it is read from the app's shadow;
        // FLAG_ACTIVITY_CLEAR_TASK drops the old game activity's task.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(H5GameActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
