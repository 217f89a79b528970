/*
 * Shows a dialog-sized screen that explains why the permissions named in the launching intent are
 * needed, asks the system for them, and reports each permission's status back. onCreate reads the
 * intent and keeps only the permissions that PermissionUtils reports as declared. It finishes at
 * once when the device is below Android 6.0, when nothing was requested, or when everything is
 * already granted. The confirm button drives requestPermissions, the system's answer arrives in
 * onRequestPermissionsResult, and a return from the app settings page is rechecked in onResume.
 * Every exit goes through sendResultAndFinish, which broadcasts the CRPermission array and also
 * hands it directly to TalvaviaSdkImpl.
 */
package com.talvavia.sdk.witgame.common.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.annotation.ResInject;
import com.talvavia.sdk.witgame.common.annotation.ResInjectType;
import com.talvavia.sdk.witgame.common.entity.CRPermission;
import com.talvavia.sdk.witgame.common.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

@LayoutInject(name = "shunbsdk_witgame_activity_permission")
public class PermissionActivity extends InjectActivity {

    /**
     * Intent keys: the caller supplies the request code, the permission strings, a display name
     * for the message and the broadcast action; EXTRA_REQUEST_RESULT is the key for the result
     * array inside the broadcast.
     */
    public final static String EXTRA_REQUEST_CODE = "KEY_REQUEST_PERMISSION_CODE";
    public final static String EXTRA_REQUEST_PERMISSIONS = "KEY_REQUEST_PERMISSIONS";
    public final static String EXTRA_PERMISSION_NAME = "KEY_REQUEST_PERMISSION_NAME";
    public static final String EXTRA_REQUEST_RESULT = "KEY_REQUEST_RESULT";
    public final static String EXTRA_RESULT_ACTION = "KEY_REQUEST_RESULT_ACTION";

    private int requestCode = 0;
    private String resultAction = "";

    @ResInject(name = "shunbsdk_witgame_permission_tview_msg", type = ResInjectType.VIEW)
    private TextView messageView;
    @ResInject(name = "shunbsdk_witgame_permission_btn_toshow", type = ResInjectType.VIEW)
    private Button confirmButton;
    @ResInject(name = "shunbsdk_witgame_permission_btn_cancel", type = ResInjectType.VIEW)
    private Button cancelButton;

    @ResInject(name = "shunbsdk_witgame_msg_request_permission_fail", type = ResInjectType.STRING)
    private String failMessage;
    @ResInject(name = "shunbsdk_witgame_msg_request_permission_desc", type = ResInjectType.STRING)
    private String descMessage;

    /**
     * Holds only the declared permissions from the intent, in request order; each entry's status
     * and message are overwritten whenever allPermissionsGranted or requestPermissions refreshes
     * them, and this array is what gets reported.
     */
    private CRPermission[] permissions;
    /**
     * Records whether the system would have shown a rationale for any permission just before the
     * last request; onRequestPermissionsResult compares it with the state after a denial.
     */
    private boolean rationaleShown = false;

    private String permissionName;



    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window type, title removal and touch-outside behaviour are set before super.onCreate,
        // since requestWindowFeature only takes effect before content is added.
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Zero decor padding plus WRAP_CONTENT width and height let the window shrink to its
        // layout, so it appears as a dialog rather than filling the screen.
        View containerView = window.getDecorView();
        containerView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);


        // A missing request code becomes -1, and that value is used both for the system request
        // and for matching its answer.
        requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, -1);
        String[] requested = getIntent().getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS);
        permissionName = getIntent().getStringExtra(EXTRA_PERMISSION_NAME);
        resultAction = getIntent().getStringExtra(EXTRA_RESULT_ACTION);

        // descMessage is used as a format string whose placeholder receives the display name from
        // the intent.
        String msg = String.format(descMessage,permissionName);
        messageView.setText(msg);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestPermissions();

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });


        // 只保留有效的权限

        List<CRPermission> declaredPermissions = new ArrayList<CRPermission>();
        // Undeclared names are dropped with a toast and a printed stack trace rather than stopping
        // the screen, so the array can be shorter than the request or even empty.
        if (requested != null) {
            for (int i = 0; i < requested.length; i++) {
                if (PermissionUtils.isPermissionDeclared(requested[i])) {
                    declaredPermissions.add(new CRPermission(requested[i]));
                } else {
                    showToast("该权限不存在 " + requested[i]);
                    try {
                        throw new IllegalArgumentException("该权限不存在 " + requested[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        permissions = new CRPermission[declaredPermissions.size()];
        for (int i = 0; i < declaredPermissions.size(); i++) {
            permissions[i] = declaredPermissions.get(i);
        }
        declaredPermissions.clear();


        // Below Android 6.0 permissions are granted at install time, so every entry is marked
        // granted and the result is sent without showing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (CRPermission permission : permissions) {
                permission.setStatus(PackageManager.PERMISSION_GRANTED).setMessage("系统(" + Build.VERSION.SDK_INT + ")低于6.0不需要授权");
            }
            sendResultAndFinish();
            return;
        }

        // An absent or empty request finishes with an empty result array.
        if(requested == null || requested.length == 0){
            sendResultAndFinish();
            return;
        }

        // If everything is already granted no dialog is needed; otherwise the screen waits for a
        // button press.
        if (allPermissionsGranted()) {
            sendResultAndFinish();
        }

    }


    /**
     * Back presses are swallowed, so the screen closes only through a button or one of the result
     * paths.
     */
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {

    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // This check also covers a return from the app settings page: if the user granted
        // everything there, the result is sent now.
        if (allPermissionsGranted()) {
            sendResultAndFinish();
            return;
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers for other request codes are ignored. Inside this method `permissions` is the
        // String[] parameter, not the field.
        if (requestCode == this.requestCode) {
			if (allPermissionsGranted()) {
				sendResultAndFinish();
				return;
			}
			
			// For apps targeting 6.0 or later, an empty answer (an interrupted request) is handled
			// like a cancel.
			if(getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M){ 
				if(permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0){
					onCancelClicked();
				}else{
	                // showRationale is true if the system would show a rationale for any of the
	                // permissions; in that case the user simply denied, and the denied statuses
	                // are reported.
	                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
	                for (String permission : permissions) {
	                    showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
	                }
	                if (showRationale) {
	                	sendResultAndFinish();
	                } else {
						// No rationale after a denial means further prompts are suppressed.
						// Example: a permission that was already blocked before the request has no
						// rationale before or after it, so rationaleShown is false and the app
						// settings page opens, with onResume rechecking on return. If a rationale
						// was available before the request and vanished with this denial, the
						// result is sent now.
						if (!rationaleShown) {
							// 跳转到应用设置页手动授权
							log("还要去设置界面授权");
							Uri packageURI = Uri.parse("package:" + getPackageName());
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
							
		    	            startActivity(intent);
		                } else {
		                	log("第一次已经全部不再提示授权框(拒绝)");
		                	sendResultAndFinish();
		                }
	                }
				}
			}else{
				// Apps targeting below 6.0 always go to the settings page after a denial, and
				// onResume rechecks when the user comes back.
				log("还要去设置界面授权");
				Uri packageURI = Uri.parse("package:" + getPackageName());
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
	            startActivity(intent);
				
			}
        }
    }

    private void onCancelClicked() {
        // allPermissionsGranted refreshes every status first, so the loop below attaches the
        // cancel message only to permissions that are still not granted.
        if (allPermissionsGranted() == false) {

            for (CRPermission permission : permissions) {
                if(permission.getStatus() != PackageManager.PERMISSION_GRANTED) {
                    permission.setMessage("您已取消权限申请");
                }
            }
        }
        sendResultAndFinish();
    }

    private void requestPermissions() {

        // With no declared permissions there is nothing to ask for, and the screen stays open.
        if (permissions.length <= 0) {
            log("result.length <= 0 true");
            return;
        }

        // This repeats the pre-6.0 shortcut from onCreate for the button path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (CRPermission permission : permissions) {
                permission.setStatus(PackageManager.PERMISSION_GRANTED).setMessage("系统版本(" + Build.VERSION.SDK_INT + ")低于6.0不需要授权");
            }
            sendResultAndFinish();
            return;
        }

        if (allPermissionsGranted()) {
            sendResultAndFinish();
            return;
        }

        // 版本大于等于6.0，刷新各权限的授权状态

        for (CRPermission permission : permissions) {
            // Each entry is refreshed from the current system state, so its status and message are
            // up to date before the request is made.
            CRPermission current = PermissionUtils.getPermission(this, permission.getName());
            permission.setStatus(current.getStatus()).setMessage(current.getMessage());
        }

        // This local array shadows the field, which is why the field is reached through
        // this.permissions.
        String[] permissions = new String[this.permissions.length];
        for (int i = 0; i < this.permissions.length; i++) {
            permissions[i] = this.permissions[i].getName();
        }

        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            // Records whether any rationale is available before asking, for comparison in
            // onRequestPermissionsResult; both branches then issue the same request with
            // requestCode.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
            for (String permission : permissions) {
                showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
            rationaleShown = showRationale;
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    private boolean allPermissionsGranted() {
        // An empty array counts as not granted, so with no declared permissions onCreate, onResume
        // and the result handler do not finish through this check.
        if (permissions.length == 0) {
            return false;
        }
        // index only marks the first entry: result starts from the first status and is ANDed with
        // each later one, so granted then denied gives true and then false. As a side effect,
        // every entry's status and message are refreshed from PermissionUtils.
        int index = -1;
        boolean result = false;
        for (CRPermission permission : permissions) {
            CRPermission current = PermissionUtils.getPermission(this, permission.getName());
            permission.setStatus(current.getStatus()).setMessage(current.getMessage());
            if (index == -1) {
                index = 0;
                result = permission.getStatus() == PackageManager.PERMISSION_GRANTED;
            } else {
                result = result && permission.getStatus() == PackageManager.PERMISSION_GRANTED;
            }
        }
        return result;

    }

    // 广播权限结果并回调SDK后关闭页面
    private void sendResultAndFinish() {
        // The broadcast uses resultAction as its action and carries the CRPermission array as
        // Parcelables under EXTRA_REQUEST_RESULT; the same array is then passed to TalvaviaSdkImpl
        // before the screen closes.
        Intent intent = new Intent(this.resultAction);
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(EXTRA_REQUEST_RESULT, permissions);
        intent.putExtras(bundle);
        sendBroadcast(intent);

        TalvaviaSdkImpl.getInstance().onRequestPermissionsResult(requestCode,permissions);
        finish();
    }
}
