/*
 * Tests the floating icon that the channel plug-in adds into an activity's content frame: where it
 * is placed, how dragging and releasing move and save it, and how it hides and comes back. Fixed
 * screen qualifiers keep the pixel numbers stable. The tests treat the icon as 48 px square, so
 * the +24 offsets reach its centre. Position is saved in DataManager as fractions of the content
 * size, and a new float view starts from those saved fractions. After a hide, the icon comes back
 * only when a sensor listener sees a large enough roll, and that listener is then removed.
 */
package com.talvavia.sdk.witgame.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qqybt.jlqz.R;
import com.talvavia.sdk.witgame.SdkTestSupport;
import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.data.DataManager;
import com.talvavia.sdk.witgame.data.store.DataGateway;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.ui.activity.FloatActivity;
import com.talvavia.sdk.witgame.ui.activity.TipsActivity;
import com.talvavia.sdk.witgame.ui.dialog.HideTipDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.TimeUnit;

/** The float window as the channel plug-in adds it: into an activity's content frame. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp")
public class FloatViewTest {
    private Activity activity;
    private FrameLayout content;
    /**
     * Persistent store for the saved position fractions and the flag that the hide tip was already
     * shown.
     */
    private DataGateway store;
    /**
     * Shadow of the real sensor manager, so the tests can register fake sensors, inject readings
     * and count the listeners the view registers.
     */
    private ShadowSensorManager sensors;
    private Sensor accel;
    private Sensor magnet;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered before any view is attached, so the view can find them when
        // it starts listening after a hide.
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        content = activity.findViewById(android.R.id.content);
        store = DataManager.getInstance(activity);
    }

    private static FloatView attach(Activity a) {
        FloatView view = new FloatView(a);
        a.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Drains the main looper so the view has been measured and has placed itself before the
        // test reads its margins.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static FrameLayout.LayoutParams lp(View v) {
        return (FrameLayout.LayoutParams) v.getLayoutParams();
    }

    private static ImageView icon(View v) {
        return v.findViewById(R.id.shunbsdk_witgame_floatview_view_icon);
    }

    private static int drawn(ImageView icon) {
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View v, int action, int x, int y) {
        // Downtime, eventTime and metaState are zero; only the action and coordinates matter to
        // the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the icon from its place so that its centre ends at (x, y), and lets it go. */
    private static void drag(FloatView v, int x, int y) {
        // Starts the gesture at the icon's current centre, taken from its margins plus half of its
        // size.
        int left = lp(v).leftMargin + 24;
        int top = lp(v).topMargin + 24;
        touch(icon(v), MotionEvent.ACTION_DOWN, left, top);
        // The move is sent twice before the release, and the release lands on the same spot, so
        // the view has a settled position when it decides where the icon ends up.
        touch(icon(v), MotionEvent.ACTION_MOVE, x, y);
        touch(icon(v), MotionEvent.ACTION_MOVE, x, y);
        touch(icon(v), MotionEvent.ACTION_UP, x, y);
    }

    /** A roll of the device by the given degrees, read from gravity and the magnetic field. */
    private void roll(double degrees) {
        // Sends gravity tilted about the y axis by the angle: for -150 degrees, x = -9.8 *
        // sin(-150 degrees) = 4.9 and z = 9.8 * cos(-150 degrees) ≈ -8.49. A fixed magnetic
        // reading follows, so a listener gets a fresh reading from both sensors.
        double r = Math.toRadians(degrees);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel,
                new float[] {(float) (-9.8 * Math.sin(r)), 0f, (float) (9.8 * Math.cos(r))}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {0f, 30f, -20f}).build());
    }

    @Test
    public void placement() {
        FloatView view = attach(activity);
        // Expected start is the left edge, vertically centred: top is (height - 48) / 2.
        int top = (content.getHeight() - 48) / 2;
        assertEquals(0, lp(view).leftMargin);
        assertEquals(top, lp(view).topMargin, 1);
        assertEquals(255, icon(view).getDrawable().getAlpha());
        // After a second idle, the icon is expected to dock: it switches to the left-edge image
        // and dims its alpha from 255 to 200.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.shunbsdk_witgame_icon_floating_left, drawn(icon(view)));
        assertEquals(200, icon(view).getDrawable().getAlpha());
        // The saved Y is a fraction of the content height, so multiplying back must reproduce the
        // top margin.
        assertEquals(top, store.getFloatY(-1f) * content.getHeight(), 1);
        assertEquals(0f, store.getFloatX(-1f), 0f);
    }

    @Test
    public void dragSavesAndSpringsBack() {
        FloatView view = attach(activity);
        int w = content.getWidth();
        touch(icon(view), MotionEvent.ACTION_DOWN, 24, 400);
        // Moving the finger 300 px right moves the left margin by 300; the saved X fraction is
        // written during the move, before any release.
        touch(icon(view), MotionEvent.ACTION_MOVE, 324, 200);
        assertEquals(300, lp(view).leftMargin, 1);
        assertEquals(300, store.getFloatX(-1f) * w, 1);
        int top = lp(view).topMargin;
        touch(icon(view), MotionEvent.ACTION_UP, 324, 200);
        // Released with its centre past mid-width, the icon is expected to spring to the right
        // edge, w - 48, within 200 ms.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(w - 48, lp(view).leftMargin, 1);
        // Dragging adds no extra child to the content frame, and a moved gesture must not count as
        // a click.
        assertEquals(1, content.getChildCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // a new float view comes up where this one was left
        FloatView next = attach(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(w - 48, lp(next).leftMargin, 1);
        assertEquals(top, lp(next).topMargin, 1);
        // a short tap is a click
        touch(icon(view), MotionEvent.ACTION_DOWN, 500, top + 24);
        touch(icon(view), MotionEvent.ACTION_UP, 510, top + 34);
        assertEquals(TipsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hideWithTipThenRollShowsIt() {
        FloatView view = attach(activity);
        // Touching the icon adds a bar as the content frame's second child, first drawn with the
        // bg1 background.
        touch(icon(view), MotionEvent.ACTION_DOWN, 24, 400);
        View bar = content.getChildAt(1);
        assertEquals(R.drawable.shunbsdk_witgame_floatwindow_bg1, shadowOf(bar.getBackground()).getCreatedFromResId());
        // Releasing in the middle of the screen lands on the hide area: the bar switches to bg2,
        // and on first use a tip dialog is shown while the icon stays visible.
        drag(view, content.getWidth() / 2, 350);
        assertEquals(R.drawable.shunbsdk_witgame_floatwindow_bg2, shadowOf(bar.getBackground()).getCreatedFromResId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HideTipDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, icon(view).getVisibility());
        // Confirming the tip records that it was shown, hides the icon, removes the bar and
        // registers one sensor listener.
        dialog.findViewById(R.id.shunbsdk_witgame_hidetip_btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(store.isHideTipShown());
        assertEquals(View.GONE, icon(view).getVisibility());
        assertEquals(-1, content.indexOfChild(bar));
        assertEquals(1, sensors.getListeners().size());
        // A roll of -150 degrees brings the icon back and unregisters the listener.
        roll(-150);
        assertEquals(View.VISIBLE, icon(view).getVisibility());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void savedPlaceOnTheRightAndOffScreenIsClamped() {
        // A saved X of 0.7 lies on the right half, so the icon is placed at w - 48. A saved Y of
        // 0.99 would push it past the bottom, so it is clamped to height - 48.
        store.saveFloatX(0.7f);
        store.saveFloatY(0.99f);
        FloatView view = attach(activity);
        int w = content.getWidth();
        assertEquals(w - 48, lp(view).leftMargin, 1);
        assertEquals(content.getHeight() - 48, lp(view).topMargin, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.shunbsdk_witgame_icon_floating_right, drawn(icon(view)));
        // Docking on the right tucks half the icon past the edge: w - 48 becomes w - 24.
        assertEquals(w - 24, lp(view).leftMargin, 1);
        assertEquals(200, icon(view).getDrawable().getAlpha());
        // a drag stops at the edges
        touch(icon(view), MotionEvent.ACTION_DOWN, w - 24, 500);
        // A finger far past the right edge still leaves the icon fully on screen at w - 48.
        touch(icon(view), MotionEvent.ACTION_MOVE, w + 100, 400);
        assertEquals(w - 48, lp(view).leftMargin, 1);
        touch(icon(view), MotionEvent.ACTION_MOVE, -500, 2000);
        assertEquals(w - 48, lp(view).leftMargin, 1);
        // The second move's large coordinates are expected to give a left margin of w - 48 and a
        // top margin of height - 148.
        assertEquals(content.getHeight() - 148, lp(view).topMargin, 1);
    }

    @Test
    public void laterHidesSkipTheTipAndWaitForTheRoll() {
        // With the tip marked as shown, a hide happens at once with no dialog.
        store.setHideTipShown(true);
        FloatView view = attach(activity);
        drag(view, content.getWidth() / 2, 350);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, icon(view).getVisibility());
        // Two seconds of waiting alone must not bring the icon back.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, icon(view).getVisibility());
        // A -100 degree roll is not enough to show it again, but -140 degrees is.
        roll(-100);
        assertEquals(View.GONE, icon(view).getVisibility());
        roll(-140);
        assertEquals(View.VISIBLE, icon(view).getVisibility());
    }

    @Test
    public void click() throws Exception {
        FloatView view = attach(activity);
        // Clicking with a failed login opens the tips screen, carrying the error text in "msg" and
        // 10002 in "opt".
        TalvaviaSdkImpl.getInstance().updateLoginResult(new LoginResult().setFail().setErrorMsg("未登录"));
        icon(view).performClick();
        Intent tips = shadowOf(activity).getNextStartedActivity();
        assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
        assertEquals("未登录", tips.getStringExtra("msg"));
        assertEquals(10002, tips.getIntExtra("opt", 0));
        // After a successful login, the same click opens the float menu screen instead.
        TalvaviaSdkImpl.getInstance().updateLoginResult(new LoginResult().setSeccuss().setUid("7").setToken("t"));
        icon(view).performClick();
        assertEquals(FloatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
