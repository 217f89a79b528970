/*
 * Tests the H5 game activity against the local platform server. One test covers start-up: the page
 * loads from MyApplication's address with a JsHelper under the name "zenvoza", a progress bar is
 * shown and the SDK init succeeds. The other covers the bridge: a page login opens the SDK's login
 * screen, and a completed login is sent back to the page as a JavaScript call while a float view
 * is added. It also covers the back key, which walks the page history first and then starts the
 * exit-login screen.
 */
package com.zenvoza.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qqybt.jlqz.R;
import com.talvavia.platform.PlatformServer;
import com.talvavia.sdk.witgame.SdkTestSupport;
import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.ui.activity.LoginActivity;
import com.talvavia.sdk.witgame.ui.widget.FloatView;
import com.zenvoza.usdk.plugin.QiQiYouSDKPluginTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The H5 game app under Robolectric with the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class H5GameActivityTest {
    private PlatformServer server;
    private TalvaviaSdkImpl sdk;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        sdk = TalvaviaSdkImpl.getInstance();
        // The server is started with the application context because the SDK's init runs from the
        // application, before any activity exists.
        server = SdkTestSupport.startServer(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app comes up: page address loaded with window.zenvoza, progress bar, plug-in initialised. */
    @Test
    public void start() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        H5GameActivity activity = Robolectric.buildActivity(H5GameActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.wv_content);
        ShadowWebView page = shadowOf(webView);
        View progress = activity.findViewById(R.id.pb_loading);
        String url = MyApplication.getH5Url();
        assertTrue(url.startsWith("http"));
        assertEquals(url, page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("zenvoza") instanceof JsHelper);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Waits for the SDK init, which the plug-in starts when the activity comes up.
        SdkTestSupport.await(() -> sdk.getInitResult().isSeccuss());
        System.out.println("H5 START app: " + activity.getApplication().getClass().getName()
                + "\nH5 START page loaded: " + page.getLastLoadedUrl() + " (JS interface zenvoza)"
                + "\nH5 START progress bar while loading: VISIBLE"
                + "\nH5 START plug-in initialised: SDK init " + sdk.getInitResult().getStatus().name()
                + ", server got init " + server.requests("init"));

        // The bar must stay up right after the page finishes and be gone once 400 ms of
        // main-looper time has passed.
        page.getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, progress.getVisibility());
        System.out.println("H5 START progress bar after the page finished: GONE");

        // A load error hides the bar at once.
        H5GameActivity failed = Robolectric.buildActivity(H5GameActivity.class).setup().get();
        WebView failedView = failed.findViewById(R.id.wv_content);
        WebViewClient client = shadowOf(failedView).getWebViewClient();
        // A null-proxy request and a null error are enough to drive the error path; after a plain
        // idle, with no extra time, the bar is already gone.
        client.onReceivedError(failedView, ReflectionHelpers.createNullProxy(WebResourceRequest.class), null);
        client.onPageFinished(failedView, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, failed.findViewById(R.id.pb_loading).getVisibility());
    }

    /** Page login reaches the SDK's login screen and comes back through jsCallback; back key. */
    @Test
    public void bridge() throws Exception {
        H5GameActivity activity = Robolectric.buildActivity(H5GameActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.wv_content);
        ShadowWebView page = shadowOf(webView);
        JsHelper js = (JsHelper) page.getJavascriptInterface("zenvoza");
        SdkTestSupport.await(() -> sdk.getInitResult().isSeccuss());

        // The page's login call opens the SDK's login screen with the "login" extra set.
        js.login();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("login", false));

        // The SDK's login screen completes the login.
        sdk.updateLoginResult(QiQiYouSDKPluginTest.serverLogin());
        sdk.loginAndFinish(Robolectric.buildActivity(Activity.class).setup().get());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Success is delivered by loading a javascript:onLoginSuccess(...) URL, and a FloatView is
        // expected as the last child of the content frame.
        SdkTestSupport.await(() -> page.getLastLoadedUrl().startsWith("javascript:onLoginSuccess(")
                && content.getChildAt(content.getChildCount() - 1) instanceof FloatView);
        // The page's userId is the SDK uid with the "usdk_" prefix.
        assertTrue(page.getLastLoadedUrl().contains("\"userId\":\"usdk_" + sdk.getLoginResult().getUid() + "\""));

        // Two pushed history entries let the first back press go back in the page once; after
        // that, canGoBack is false and no activity is started.
        page.pushEntryToHistory("http://127.0.0.1:18080/jlqz/a.html");
        page.pushEntryToHistory("http://127.0.0.1:18080/jlqz/b.html");
        pressBack(activity);
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(webView.canGoBack());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // With no history left, back starts the login screen with "exitLogin" set.
        pressBack(activity);
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exitLogin", false));
    }

    private static void pressBack(Activity activity) {
        // Sends both key down and key up, as a real back key press would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
