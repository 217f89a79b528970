/*
 * These tests check PermissionUtils on granted, denied and unknown permission names, and the
 * PermissionActivity flow that asks for permissions and hands the outcome to the SDK. setUp resets
 * the singletons and registers a permission callback on the new SDK instance. That callback stores
 * the last request code and appends each CRPermission array it receives, so tests read results by
 * index in order of delivery. start opens the screen with request code 7 and a display name, and
 * keeps its controller so later lifecycle steps apply to the newest screen.
 */
package com.talvavia.sdk.witgame.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.talvavia.sdk.witgame.SdkTestSupport;
import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.common.entity.CRPermission;
import com.talvavia.sdk.witgame.common.res.ResourceHelper;
import com.talvavia.sdk.witgame.common.ui.activity.PermissionActivity;
import com.talvavia.sdk.witgame.common.utils.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private ActivityController<PermissionActivity> controller;
    /**
     * One array per hand-off, in order: index 0 is the first delivery.
     */
    private final List<CRPermission[]> results = new ArrayList<>();
    /**
     * Request code of the most recent hand-off.
     */
    private int code;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Registered after the reset, so it is attached to the SDK instance the screen will use.
        TalvaviaSdkImpl.getInstance().setPermissionCallback((requestCode, permissions) -> {
            code = requestCode;
            results.add(permissions);
        });
    }

    @Test
    public void permissionUtilsForGrantedDeniedAndUnknownNames() {
        shadowOf(app).grantPermissions(PHONE);
        shadowOf(app).denyPermissions(STORAGE);
        String unknown = "android.permission.NO_SUCH_ONE";
        assertTrue(PermissionUtils.isPermissionGranted(app, PHONE));
        assertFalse(PermissionUtils.isPermissionGranted(app, STORAGE));
        // An unknown name counts as not granted on its own.
        assertFalse(PermissionUtils.isPermissionGranted(app, unknown));
        // In a list, an unknown name is passed over when a known permission is granted. {PHONE,
        // unknown} is true, yet {unknown} alone is false.
        assertTrue(PermissionUtils.areAllPermissionsGranted(app, new String[]{PHONE, unknown}));
        assertFalse(PermissionUtils.areAllPermissionsGranted(app, new String[]{PHONE, STORAGE}));
        assertFalse(PermissionUtils.areAllPermissionsGranted(app, new String[]{unknown}));
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionUtils.getPermission(app, PHONE).getStatus());
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionUtils.getPermission(app, STORAGE).getStatus());
        // Unknown names get status 3, apart from the granted and denied values.
        assertEquals(3, PermissionUtils.getPermission(app, unknown).getStatus());
    }

    /**
     * The controller field is overwritten on each call, so pause and resume later act on the last
     * screen started.
     */
    private PermissionActivity start(String... permissions) {
        Intent intent = new Intent(app, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_REQUEST_CODE, 7)
                .putExtra(PermissionActivity.EXTRA_REQUEST_PERMISSIONS, permissions)
                .putExtra(PermissionActivity.EXTRA_PERMISSION_NAME, "电话");
        controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        return controller.get();
    }

    private static void click(PermissionActivity activity, String name) {
        // ResourceHelper maps a resource name to its id so the button can be found and clicked.
        activity.findViewById(new ResourceHelper(activity).getId(name)).performClick();
    }

    @Test
    public void permissionScreenAsksAndHandsTheGrantToTheSdk() {
        String unknown = "android.permission.NOT_THERE";
        PermissionActivity activity = start(PHONE, unknown);
        // The unknown name is reported by toast as soon as the screen starts. The toast uses the
        // application context, not the activity.
        assertEquals("该权限不存在 " + unknown, ShadowToast.getTextOfLatestToast());
        assertSame(app, ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mContext"));
        ResourceHelper res = new ResourceHelper(app);
        TextView message = activity.findViewById(res.getId("shunbsdk_witgame_permission_tview_msg"));
        assertEquals(app.getString(res.getId("shunbsdk_witgame_msg_request_permission_desc"), "电话"), message.getText().toString());
        click(activity, "shunbsdk_witgame_permission_btn_toshow");
        var request = shadowOf(activity).getLastRequestedPermission();
        // Only PHONE is requested; the unknown name was dropped before asking.
        assertArrayEquals(new String[]{PHONE}, request.requestedPermissions);
        assertEquals(7, request.requestCode);
        // Nothing is handed on until the system result arrives.
        assertTrue(results.isEmpty());
        shadowOf(app).grantPermissions(PHONE);
        activity.onRequestPermissionsResult(7, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(7, code);
        assertEquals(1, results.get(0).length);
        assertEquals(PackageManager.PERMISSION_GRANTED, results.get(0)[0].getStatus());
        // After handing on the result, the screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedCancelledAndSettingsPaths() {
        // Denied while a rationale may show: handed on.
        PermissionActivity activity = start(PHONE);
        click(activity, "shunbsdk_witgame_permission_btn_toshow");
        // Rationale is set to true after the click, so the denial is treated as one the user may
        // still be asked about again. It is passed straight on.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        activity.onRequestPermissionsResult(7, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PackageManager.PERMISSION_DENIED, results.get(0)[0].getStatus());
        assertTrue(activity.isFinishing());
        // Cancel hands on the denial with its message.
        activity = start(PHONE);
        click(activity, "shunbsdk_witgame_permission_btn_cancel");
        // Cancel hands on a denied entry at index 1 with the cancel message.
        assertEquals("您已取消权限申请", results.get(1)[0].getMessage());
        // Denied for good: settings open; a grant made there is handed on on return.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
        activity = start(PHONE);
        click(activity, "shunbsdk_witgame_permission_btn_toshow");
        activity.onRequestPermissionsResult(7, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(2, results.size());
        shadowOf(app).grantPermissions(PHONE);
        // Resuming the third screen re-checks the permission and hands on the grant made in
        // settings, as delivery 3.
        controller.pause().resume();
        assertEquals(3, results.size());
        assertEquals(PackageManager.PERMISSION_GRANTED, results.get(2)[0].getStatus());
    }
}
