/*
 * These tests drive SDK start-up, role upload and the analytics plugin wrappers against a local
 * platform server, under Robolectric. Each test starts from fresh singletons and a newly set-up
 * activity, and the server is stopped afterwards. Init answers land in the init reference. Tests
 * poll that reference with SdkTestSupport.await, which idles the main looper until the answer
 * arrives. plug puts a Recorder inside a plugin so that the calls the SDK forwards can be compared
 * as printed lists. Tests that check calls made during init plug before calling initSdk.
 */
package com.talvavia.sdk.witgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.talvavia.platform.PlatformServer;
import com.talvavia.sdk.witgame.common.ui.activity.PermissionActivity;
import com.talvavia.sdk.witgame.common.ui.dialog.LoadingDialog;
import com.talvavia.sdk.witgame.entity.InitParams;
import com.talvavia.sdk.witgame.entity.InitResult;
import com.talvavia.sdk.witgame.entity.NormalResult;
import com.talvavia.sdk.witgame.entity.RoleData;
import com.talvavia.sdk.witgame.plugins.SdkPlugin;
import com.talvavia.sdk.witgame.plugins.gism.GismPlugin;
import com.talvavia.sdk.witgame.plugins.gism.IOaidCallBack;
import com.talvavia.sdk.witgame.plugins.qq.QQPlugin;
import com.talvavia.sdk.witgame.plugins.trackingio.TrackingPlugin;
import com.talvavia.sdk.witgame.plugins.wechat.WechatPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    /**
     * Started in setUp on the port from the app's settings, with the app's cp id and game id
     * registered. Stopped in tearDown so the next test can bind the same port.
     */
    private PlatformServer server;
    private Activity activity;
    /**
     * Holds the last InitResult passed to the callback. Null means no answer yet, so tests set it
     * back to null before a second init.
     */
    private final AtomicReference<InitResult> init = new AtomicReference<>();

    /** An analytics library stand-in: records the wrappers' calls. */
    public static class Recorder {
        /**
         * Each entry is the list of a method name and its arguments, so toString gives text such
         * as [[trackStart, s1], [trackEnd, s1]].
         */
        public final List<Object> calls = new ArrayList<>();
        private void rec(Object... call) { calls.add(Arrays.asList(call)); }
        public void initSdk(Activity a, String key, String channel) { rec("initSdk", key, channel); }
        public void trackStart(String id) { rec("trackStart", id); }
        public void trackEnd(String id) { rec("trackEnd", id); }
        public void setOrder(String order, String currency, float amount) { rec("setOrder", order, currency, amount); }
        public void payment(String key, String order, String currency, float amount) { rec("payment", key, order, currency, amount); }
        public void createRoleEvent() { rec("createRoleEvent"); }
        /**
         * Only the map's roleid value is kept, so the expected text stays short.
         */
        public void onCreateRoleEvent(Map<?, ?> role) { rec("onCreateRoleEvent", role.get("roleid")); }
        /**
         * The role map is dropped and only the level is kept. In pluginWrappers a level of "x"
         * arrives here as 1.
         */
        public void onRoleUpgradeEvent(Map<?, ?> role, int level) { rec("onRoleUpgradeEvent", level); }
        public void onLaunchApp() { rec("onLaunchApp"); }
        public void loginSuccess(String uid) { rec("loginSuccess", uid); }
        public void onLoginEvent(String uid) { rec("onLoginEvent", uid); }
        /**
         * Answers at once with "oaid-1" and records nothing. That is why the oaid init test sees
         * only onLaunchApp in the calls and "oaid-1" in the request.
         */
        public void getOaId(Object callback) { ((IOaidCallBack) callback).onOaidGet("oaid-1"); }
    }

    @Before
    public void setUp() throws Exception {
        // Resets first, so an SDK initialised by an earlier test, or its data store and toast,
        // cannot leak into this one.
        SdkTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Needs the activity as its context, because the server's port and game ids are read from
        // the app's manifest settings.
        server = SdkTestSupport.startServer(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the named private plugin field of the current TalvaviaSdkImpl singleton and sets that
     * plugin's private SdkPlugin.instance to a new Recorder. The name must match a declared field,
     * or getDeclaredField throws NoSuchFieldException. Because resetSingletons builds a new
     * singleton, a plugged Recorder lasts only for the current test.
     */
    public static Recorder plug(String field) throws Exception {
        Field f = TalvaviaSdkImpl.class.getDeclaredField(field);
        f.setAccessible(true);
        Field instance = SdkPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Recorder recorder = new Recorder();
        instance.set(f.get(TalvaviaSdkImpl.getInstance()), recorder);
        return recorder;
    }

    private void initAndWait() throws Exception {
        ShunbgnSdk.getInstance().initSdk(activity, init::set);
        SdkTestSupport.await(() -> init.get() != null);
    }

    @Test
    public void initFromTheAppSettings() throws Exception {
        // Plugged before init, so the initSdk call made during start-up is recorded.
        Recorder tracking = plug("trackingPlugin");
        ShunbgnSdk.getInstance().initSdk(activity, init::set);
        // No started activity means no permission screen was requested on this path.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loading dialog is shown at once, before the server answers.
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        SdkTestSupport.await(() -> init.get() != null);
        assertFalse(dialog.isShowing());
        assertEquals(InitResult.Status.SECCUSS, init.get().getStatus());
        Map<String, String> sent = server.requests("init").get(0);
        assertEquals("1001", sent.get("cpid"));
        assertEquals("2001", sent.get("cpgameid"));
        assertEquals("1.0.2", sent.get("gameversion"));
        // trk-2001 matches the key startServer registered for game 2001. The channel is _default_.
        assertEquals("[[initSdk, trk-2001, _default_]]", tracking.calls.toString());
        // A second initSdk after success sends nothing and gives no callback; the request count
        // stays at 1.
        init.set(null);
        ShunbgnSdk.getInstance().initSdk(activity, init::set);
        assertNull(init.get());
        assertEquals(1, server.requests("init").size());
    }

    @Test
    public void imeiOnAndroid5IsTheOneDeviceId() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("86001");
        int sdk = Build.VERSION.SDK_INT;
        // Lowers SDK_INT to Android 5.1 for this init only. The finally block puts the real value
        // back even if init throws, so later tests see the normal level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            initAndWait();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("86001", server.requests("init").get(0).get("imei"));
    }

    @Test
    public void initRefusedOrInvalid() throws Exception {
        // An empty cp id makes initSdk throw at once, and the SDK's init result is left at FAIL.
        InitParams params = new InitParams().setCpId("").setGameId("2001").setGameVersion("1");
        assertThrows(RuntimeException.class, () -> ShunbgnSdk.getInstance().initSdk(activity, params, init::set));
        assertEquals(InitResult.Status.FAIL, ShunbgnSdk.getInstance().getInitResult().getStatus());
        // Cp id 9 passes the local check but is not a game registered with the server, so the
        // answer is a failure carrying the parameter error message.
        ShunbgnSdk.getInstance().initSdk(activity, params.setCpId("9"), init::set);
        SdkTestSupport.await(() -> init.get() != null);
        assertEquals(InitResult.Status.FAIL, init.get().getStatus());
        assertEquals("游戏参数错误，初始化失败", init.get().getErrorMsg());
        // Before a successful init, uploadRole must not call back; fail() trips if it does. It
        // only shows the toast checked next.
        ShunbgnSdk.getInstance().uploadRole(new RoleData().setRoleId("r1"), r -> fail());
        assertEquals("请在初始化成功后调此api", ShadowToast.getTextOfLatestToast());
        // The sleep and looper idle give any stray background request time to reach the server
        // before asserting that none arrived.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(server.requests("uploadRole").isEmpty());
    }

    @Test
    public void initWithOaidLibraryAsksForThePhonePermissionFirst() throws Exception {
        // With an oaid library plugged in, init first opens the phone-permission screen instead of
        // going straight to the server.
        Recorder oaid = plug("gismPlugin");
        String phone = Manifest.permission.READ_PHONE_STATE;
        // Denied: init fails, nothing sent.
        ShunbgnSdk.getInstance().initSdk(activity, init::set);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // The view id is looked up by resource name, because the screen's ids are not referenced
        // as constants here.
        screen.findViewById(screen.getResources().getIdentifier("shunbsdk_witgame_permission_btn_cancel", "id", screen.getPackageName())).performClick();
        // Cancelling answers init at once with a failure, without any request.
        assertEquals("授权失败", init.get().getErrorMsg());
        assertEquals(InitResult.Status.FAIL, init.get().getStatus());
        assertTrue(server.requests("init").isEmpty());
        // Granted: the oaid is fetched, then init runs with it.
        init.set(null);
        ShunbgnSdk.getInstance().initSdk(activity, init::set);
        ask = shadowOf(activity).getNextStartedActivity();
        screen = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // The grant goes into the shadow before the result is delivered, so a re-check inside the
        // screen also sees it. The request code is taken from the screen's own intent.
        shadowOf(activity.getApplication()).grantPermissions(phone);
        screen.onRequestPermissionsResult(ask.getIntExtra(PermissionActivity.EXTRA_REQUEST_CODE, 0),
                new String[]{phone}, new int[]{PackageManager.PERMISSION_GRANTED});
        SdkTestSupport.await(() -> init.get() != null);
        assertEquals(InitResult.Status.SECCUSS, init.get().getStatus());
        assertEquals("oaid-1", server.requests("init").get(0).get("oaid"));
        assertEquals("[[onLaunchApp]]", oaid.calls.toString());
    }

    @Test
    public void uploadRoleAnswersWithTheExt() throws Exception {
        initAndWait();
        AtomicReference<NormalResult> role = new AtomicReference<>();
        ShunbgnSdk.getInstance().uploadRole(new RoleData().setRoleId("r1").setExt("e1"), role::set);
        SdkTestSupport.await(() -> role.get() != null);
        assertTrue(role.get().isSuccess());
        assertEquals("e1", role.get().getExt());
        role.set(null);
        ShunbgnSdk.getInstance().uploadRole(new RoleData().setExt("e2"), role::set);
        SdkTestSupport.await(() -> role.get() != null);
        assertFalse(role.get().isSuccess());
        assertEquals("角色信息不完整", role.get().getMsg());
        assertEquals("e2", role.get().getExt());
    }

    /**
     * First, each wrapper is built with no library instance, and every public method is called
     * with default arguments. No call may return Boolean.TRUE. Void methods return null and pass.
     */
    @Test
    public void pluginWrappers() throws Exception {
        for (SdkPlugin plugin : new SdkPlugin[]{new GismPlugin(), new TrackingPlugin(), new QQPlugin(), new WechatPlugin()}) {
            assertTrue(plugin.isInstanceNull());
            for (Method m : plugin.getClass().getDeclaredMethods()) {
                if (!Modifier.isPublic(m.getModifiers())) continue;
                Object[] args = new Object[m.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    // Element 0 of a new one-element array of a primitive type is that type's
                    // default, boxed: 0, false and so on. Reference types get null.
                    args[i] = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
                }
                assertNotEquals(Boolean.TRUE, m.invoke(plugin, args));
            }
        }
        initAndWait();
        Recorder tracking = plug("trackingPlugin");
        Recorder gism = plug("gismPlugin");
        TalvaviaSdkImpl sdk = TalvaviaSdkImpl.getInstance();
        sdk.trackStart("s1");
        sdk.trackEnd("s1");
        sdk.recordValue("o1", 6f);
        sdk.recordValueWithKey("wx", "o2", 12f);
        // A non-numeric level of "x" reaches the library as level 1. A null callback is accepted.
        sdk.uploadRole(new RoleData().setRoleId("r1").setLevel("x"), null);
        // recordValue is forwarded as setOrder and recordValueWithKey as payment, both with
        // currency CNY. A role upload gives createRoleEvent on the tracking side.
        assertEquals("[[trackStart, s1], [trackEnd, s1], [setOrder, o1, CNY, 6.0], [payment, wx, o2, CNY, 12.0], [createRoleEvent]]", tracking.calls.toString());
        assertEquals("[[onCreateRoleEvent, r1], [onRoleUpgradeEvent, 1]]", gism.calls.toString());
    }
}
