/*
 * Tests the two-step layout for setting a pay password against the local platform server. Step one
 * (view_1) sends an SMS code with a 60-second resend countdown and verifies the typed code. Step
 * two (view_2) takes the password twice and submits it. setPhoneStr must be called first with a
 * phone number and a session id, because the server keys the issued code and the stored password
 * by that session. Results reach the test only through the Callback, which appends "success" or
 * "close" to calls.
 */
package com.talvavia.sdk.witgame.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvavia.platform.PlatformServer;
import com.talvavia.sdk.witgame.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetPayPswLayoutTest {
    private PlatformServer server;
    private Activity activity;
    private GetPayPswLayout layout;
    /**
     * Callback events in arrival order; tests compare it as a whole string to check both order and
     * count.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = SdkTestSupport.startServer(activity);
        layout = new GetPayPswLayout(activity);
        activity.setContentView(layout);
        // The callback is attached before any test clicks, so no success or close event can be
        // missed.
        layout.setCallback(new GetPayPswLayout.Callback() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onClose() {
                calls.add("close");
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every widget id shares this prefix, so the tests pass only the suffix and the id is looked
     * up by name at run time.
     */
    private <T extends View> T v(String name) {
        return activity.findViewById(activity.getResources().getIdentifier(
                "shunbsdk_witgame_layout_payway_getpaypsw_" + name, "id", activity.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) v(name)).getText().toString();
    }

    private void type(String name, String text) {
        ((EditText) v(name)).setText(text);
    }

    private void idleSeconds(int seconds) {
        // Advances the main looper clock by the given seconds, so posted countdown ticks run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void setsPayPasswordWithTheIssuedCode() throws Exception {
        layout.setPhoneStr("13800138000", "s1");
        assertTrue(text("tview_label_1").contains("13800138000"));

        v("btn_getyzm").performClick();
        // The first tick after a send shows a count of 59.
        SdkTestSupport.await(() -> text("btn_getyzm").equals("重新发送(59)"));
        // The click during the countdown must send nothing; the later request count of 2 depends
        // on this.
        v("btn_getyzm").performClick(); // ignored while counting down
        // After 58 more seconds the count is down to a single digit, and 3 seconds later the plain
        // resend label returns, meaning the countdown is over.
        idleSeconds(58);
        assertTrue(text("btn_getyzm").matches("重新发送\\([0-9]\\)"));
        idleSeconds(3);
        assertEquals("重新发送", text("btn_getyzm"));
        v("btn_getyzm").performClick();
        SdkTestSupport.await(() -> text("btn_getyzm").equals("重新发送(59)"));
        assertEquals(2, server.requests("sendSmsCode").size());

        // Types the code the server issued for session s1, so verification passes and the layout
        // moves to step two.
        type("edit_yzm", server.issuedSmsCode("s1"));
        v("btn_next").performClick();
        SdkTestSupport.await(() -> v("view_2").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v("view_1").getVisibility());
        // Moving to step two resets the code button to its first "send code" label.
        assertEquals("发送验证码", text("btn_getyzm"));

        type("edit_psw", "246810");
        type("edit_psw_re", "246810");
        v("btn_ok").performClick();
        // A matching password is stored on the server for s1. The layout then returns to step one
        // with the password field cleared and shows a success toast.
        SdkTestSupport.await(() -> calls.contains("success"));
        assertEquals("246810", server.payPassword("s1"));
        assertEquals(View.VISIBLE, v("view_1").getVisibility());
        assertEquals(View.GONE, v("view_2").getVisibility());
        assertEquals("", text("edit_psw"));
        assertEquals("支付密码设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsErrorsClosesAndTogglesMasking() throws Exception {
        // No session yet: the server refuses and its message is shown.
        v("btn_getyzm").performClick();
        // Before setPhoneStr there is no session; the server refuses, its message appears in the
        // code error view and no countdown starts.
        SdkTestSupport.await(() -> text("tview_error_yzm").equals("会话已失效，请重新进入"));
        assertEquals("发送验证码", text("btn_getyzm"));

        layout.setPhoneStr("13800138000", "s2");
        v("btn_next").performClick();
        // An empty code is rejected locally before any request is made.
        assertEquals("验证码不能为空", text("tview_error_yzm"));
        type("edit_yzm", "12345");
        v("btn_next").performClick();
        // A wrong code fails on the server and the layout stays on step one.
        SdkTestSupport.await(() -> text("tview_error_yzm").equals("验证码错误"));
        assertEquals(View.GONE, v("view_2").getVisibility());
        v("view_close").performClick();
        assertEquals("[close]", calls.toString());

        // The checks on step two run even though step two is not showing: empty password first,
        // then a mismatch, both found locally.
        v("btn_ok").performClick();
        assertEquals("密码不能为空", text("tview_error"));
        type("edit_psw", "1234");
        type("edit_psw_re", "1235");
        v("btn_ok").performClick();
        assertEquals("两次密码不一致", text("tview_error"));
        type("edit_psw_re", "1234");
        // Matching passwords still fail, because s2 never verified a code; nothing is stored.
        v("btn_ok").performClick(); // no verified code: the server refuses
        SdkTestSupport.await(() -> text("tview_error").equals("验证已失效，请重新获取验证码"));
        assertEquals(null, server.payPassword("s2"));

        ImageView eye1 = v("iview_eye1");
        // The eye toggles one field between plain and masked text and swaps its image to the
        // open-eye drawable when shown.
        eye1.performClick();
        assertTrue(((EditText) v("edit_psw")).getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(activity.getResources().getIdentifier("shunbsdk_witgame_setpaypsw_eye_open", "drawable",
                activity.getPackageName()), shadowOf(eye1.getDrawable()).getCreatedFromResId());
        eye1.performClick();
        assertTrue(((EditText) v("edit_psw")).getTransformationMethod() instanceof PasswordTransformationMethod);
        v("iview_eye2").performClick();
        assertTrue(((EditText) v("edit_psw_re")).getTransformationMethod() instanceof HideReturnsTransformationMethod);

        // Closing from step two reports close again, masks the fields again and hides the error.
        v("iview_close2").performClick();
        assertEquals("[close, close]", calls.toString());
        assertTrue(((EditText) v("edit_psw_re")).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(View.GONE, v("tview_error").getVisibility());
    }
}
