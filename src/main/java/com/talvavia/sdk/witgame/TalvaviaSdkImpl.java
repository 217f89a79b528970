/*
 * Implements the SDK facade as one process-wide singleton that games drive from the main thread.
 * initSdk validates parameters and sets up the data services, plugins, crash logging and activity
 * tracking. It may ask for READ_PHONE_STATE and fetch an oaid, then calls the init endpoint and
 * reports through the InitListener. Public methods such as loginAndFinish, finishPay, finishLogout
 * and exitWithResult take an outcome, update the shared initResult and loginResult, and notify the
 * listeners the game registered. After each login, QueryCanPlayTask polls the server every five
 * seconds on a main-looper handler.
 */
package com.talvavia.sdk.witgame;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.talvavia.sdk.witgame.business.ApiService;
import com.talvavia.sdk.witgame.business.BusinessApi;
import com.talvavia.sdk.witgame.business.BusinessCallback;
import com.talvavia.sdk.witgame.business.net.response.ApiResult;
import com.talvavia.sdk.witgame.business.net.response.InitResponse;
import com.talvavia.sdk.witgame.business.net.response.QueryCanPlayResponse;
import com.talvavia.sdk.witgame.common.entity.CRPermission;
import com.talvavia.sdk.witgame.common.res.ResourceHelper;
import com.talvavia.sdk.witgame.common.ui.activity.PermissionActivity;
import com.talvavia.sdk.witgame.common.ui.dialog.LoadingDialog;
import com.talvavia.sdk.witgame.common.utils.AppUtils;
import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.common.utils.PermissionUtils;
import com.talvavia.sdk.witgame.data.DataManager;
import com.talvavia.sdk.witgame.data.store.DataGateway;
import com.talvavia.sdk.witgame.entity.ExitResult;
import com.talvavia.sdk.witgame.entity.InitParams;
import com.talvavia.sdk.witgame.entity.InitResult;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.entity.LogoutResult;
import com.talvavia.sdk.witgame.entity.NormalResult;
import com.talvavia.sdk.witgame.entity.PayParams;
import com.talvavia.sdk.witgame.entity.PayResult;
import com.talvavia.sdk.witgame.entity.RoleData;
import com.talvavia.sdk.witgame.model.PayModel;
import com.talvavia.sdk.witgame.plugins.gism.GismPlugin;
import com.talvavia.sdk.witgame.plugins.gism.IOaidCallBack;
import com.talvavia.sdk.witgame.plugins.qq.QQPlugin;
import com.talvavia.sdk.witgame.plugins.trackingio.TrackingPlugin;
import com.talvavia.sdk.witgame.plugins.wechat.WechatPlugin;
import com.talvavia.sdk.witgame.ui.activity.FloatActivity;
import com.talvavia.sdk.witgame.ui.activity.LoginActivity;
import com.talvavia.sdk.witgame.ui.activity.TipsActivity;
import com.talvavia.sdk.witgame.ui.dialog.PayDialog;
import com.talvavia.sdk.witgame.util.SdkConfigReader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IShunbgnSdk的实现类
 */
public final class TalvaviaSdkImpl implements IShunbgnSdk {

    private final String tag = TalvaviaSdkImpl.class.getSimpleName();

    /**
     * data相关
     */
    private DataGateway localDataStore;

    /**
     * Shared init state. It starts UNINIT, becomes ING while the init request is in flight, then
     * success or failure. getInitResult hands out this live object, while the InitListener
     * receives a clone.
     */
    private InitResult initResult;

    /**
     * Shared login state, read by pay, showExitDialog, startFloatWindow and the polling task.
     * updateLoginResult replaces it with a clone, and logout paths mutate it in place to LOGOUT.
     */
    private LoginResult loginResult;

    private BusinessApi businessApi;
    /**
     * Game-supplied listeners, kept until replaced. Each may be null; every notify site checks
     * before calling.
     */
    private ShunbgnSdkListener.LoginListener loginListener;
    private ShunbgnSdkListener.LogoutListener logoutListener;
    private ShunbgnSdkListener.ExitListener exitListener;
    /**
     * Set per pay call and cleared after the first delivery by handlePayResult or finishPay, so
     * one pay call yields at most one callback.
     */
    private ShunbgnSdkListener.PayListener payListener;
    private PayModel.PayCallback rechargeCallback;
    /**
     * Stays null until initSdk passes validation, so showToast does nothing before then. Many
     * paths also dereference businessApi and resourceHelper, which are assigned at the same point.
     */
    private Application application;
    private ResourceHelper resourceHelper;

    /**
     * Passed to PermissionActivity with the READ_PHONE_STATE request; the value is only forwarded,
     * never compared in this class.
     */
    private final int requestCode = 1000008;
    /**
     * Single slot for the pending permission request; initSdk fills it before launching
     * PermissionActivity, and the callback clears it on first use.
     */
    private PermissionCallback permissionCallback;

    /**
     * Defaults to empty strings so the getters return "" before initSdk or when a device value
     * cannot be read.
     */
    private String androidId = "";
    private String gameVersion = "";
    private String imei = "";
    private String oaid = "";
    private String extraInfo = "";


    /**
     * One reusable Runnable; every post is preceded by removeCallbacks, so at most one polling
     * chain is queued at a time.
     */
    private QueryCanPlayTask queryCanPlayTask;

    /**
     * Activities alive since the lifecycle callbacks were registered; exitApp drains it to finish
     * every tracked screen.
     */
    private List<Activity> activityList;
    /**
     * Registered on the Application in initSdk. Creation adds an activity once (the contains check
     * prevents duplicates) and destruction removes it; the other events only log.
     */
    private Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!activityList.contains(activity)) {
                activityList.add(activity);
            }

            LogHelper.e(tag, "onActivityCreated======" + activity.getComponentName().getShortClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            LogHelper.e(tag, "onActivityStarted======" + activity.getComponentName().getShortClassName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogHelper.e(tag, "onActivityResumed======" + activity.getComponentName().getShortClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogHelper.e(tag, "onActivityPaused======" + activity.getComponentName().getShortClassName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            LogHelper.e(tag, "onActivityStopped======" + activity.getComponentName().getShortClassName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            LogHelper.e(tag, "onActivitySaveInstanceState======" + activity.getComponentName().getShortClassName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogHelper.e(tag, "onActivityDestroyed======" + activity.getComponentName().getShortClassName());
            if (activityList.contains(activity)) {
                activityList.remove(activity);
            }
        }
    };
    /**
     * 定时查询可玩状态
     */
    private Handler handler;

    /**
     * Blocking dialog shown while the init request runs; dismissed in the init response callback.
     */
    private LoadingDialog loadingDialog;

    /**
     * Plugin相关
     */
    private GismPlugin gismPlugin;
    /**
     * Plugins are created in the constructor but initialised at different points. The qq and
     * wechat plugins are set up in initSdk, the tracking plugin only after a successful init
     * response, and the gism plugin in initAliBaichuan.
     */
    private QQPlugin qqPlugin;
    private WechatPlugin wechatPlugin;
    private TrackingPlugin trackingPlugin;


    /**
     * Returns the same instance on every call; callers must not construct their own.
     */
    public static TalvaviaSdkImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built when this class is first loaded by getInstance, and JVM
     * class initialisation makes that happen once.
     */
    private static class InstanceHolder {
        public static TalvaviaSdkImpl INSTANCE = new TalvaviaSdkImpl();
    }

    /**
     * Seeds a usable default state so getters and status checks work before initSdk: init UNINIT,
     * login NONE with an error message, and a handler bound to the main looper so polling runs on
     * the UI thread.
     */
    private TalvaviaSdkImpl() {
        activityList = new ArrayList<>();

        queryCanPlayTask = new QueryCanPlayTask();
        initResult = new InitResult();
        initResult.setStatus(InitResult.Status.UNINIT);

        // plugin相关
        trackingPlugin = new TrackingPlugin();
        qqPlugin = new QQPlugin();
        wechatPlugin = new WechatPlugin();
        gismPlugin = new GismPlugin();

        loginResult = new LoginResult();
        loginResult.setStatus(LoginResult.Status.NONE);
        loginResult.setErrorMsg("未登录");

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean isLogin() {
        // True only when the shared loginResult reports success; logout sets LOGOUT, which makes
        // this false.
        return loginResult.isSeccuss();
    }

    @Override
    public LoginResult getLoginResult() {
        // Returns the live object rather than a copy, so callers see later status changes made by
        // logout or updateLoginResult.
        return loginResult;
    }

    @Override
    public InitResult getInitResult() {
        return initResult;
    }


    /**
     * Convenience overload: builds InitParams from the values SdkConfigReader reads for this
     * activity, then runs the full initSdk.
     */
    @Override
    public void initSdk(final Activity activity, ShunbgnSdkListener.InitListener initListener) {
        checkMainThread();
        final InitParams initParams = new InitParams();
        initParams.setCpId(SdkConfigReader.getCpId(activity));
        initParams.setGameId(SdkConfigReader.getGameId(activity));
        initParams.setGameVersion(SdkConfigReader.getGameVersion(activity));
        initSdk(activity, initParams, initListener);
    }

    /**
     * Null arguments and invalid parameters throw instead of reaching the listener. If init
     * already succeeded, the method returns without calling the listener. Otherwise the result
     * arrives asynchronously through initListener, after the optional permission and oaid steps.
     */
    @Override
    public void initSdk(final Activity activity, InitParams initParams, ShunbgnSdkListener.InitListener initListener) {
        checkMainThread();
        if (activity == null) {
            throw new RuntimeException("the activity is null ");
        }

        if (initParams == null) {
            throw new RuntimeException("the initParams is null ");
        }

        if (initListener == null) {
            throw new RuntimeException("the initListener is null");
        }

        // Read before validation, so the id is stored even when the call then throws.
        androidId = Settings.System.getString(activity.getContentResolver(), Settings.System.ANDROID_ID);
        logDebug(initParams.toString());
        logDebug("inside_sdk_version v1.0.2_20220314");
        // 参数合法性校验
        String invalidErrorMsg = initParams.checkValidity();

        logDebug("apk noteinfo = " + SdkConfigReader.readApkZipComment(activity.getApplication()));

        // checkValidity returns an empty string when the parameters are valid; any other text
        // marks initResult as failed and is thrown.
        if (!invalidErrorMsg.isEmpty()) {
            initResult.setFail().setErrorMsg("initParams参数非法  " + invalidErrorMsg);
            throw new RuntimeException(initResult.getErrorMsg());
        }

        // A repeated call after success is a no-op; after a failure, or while UNINIT, the whole
        // setup runs again.
        if (initResult.isSeccuss()) {
            logDebug("已初始化成功");
            return;
        }

        AppUtils.init(activity);

        // 重置login状态
        loginResult.setStatus(LoginResult.Status.NONE);
        // Together with the status reset above, a re-init clears any earlier login, so the game
        // must log in again afterwards.
        loginResult.setErrorMsg("未登录");

        // 填充gameVersion
        this.gameVersion = initParams.getGameVersion();

        // From here on, application-scoped services are bound to the Application, not the
        // activity, so they outlive the calling screen.
        application = activity.getApplication();
        // 初始化数据模块
        businessApi = ApiService.getInstance(application);
        localDataStore = DataManager.getInstance(activity.getApplication());

        resourceHelper = new ResourceHelper(application);

        // 初始化picasso
        Picasso picasso = new Picasso.Builder(application).build();
        // Picasso rejects a second singleton; the catch lets repeated initSdk calls, or a host
        // that already set one, continue.
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Wraps the current default uncaught-exception handler; see installCrashHandler.
        installCrashHandler();
        // 注册生命周期回调
        application.unregisterActivityLifecycleCallbacks(activityCallbacks);
        // The unregister call just before makes repeated initSdk calls register the callbacks
        // once, so activities are not added twice.
        application.registerActivityLifecycleCallbacks(activityCallbacks);

        // 初始化plugin
        qqPlugin.init(activity);
        wechatPlugin.init(activity);

        // There are three paths: the plugin is absent and init starts at once; READ_PHONE_STATE
        // is already granted and the oaid is fetched first; otherwise the permission is requested
        // and init continues in the callback.
        if (gismPlugin.isInstanceNull()) {
            requestInit(activity, initParams, initListener);
        } else if (PermissionUtils.isPermissionGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
            // 如果有READ_PHONE_STATE权限，去获取oaid
            initWithOaid(activity, initParams, initListener);

        } else {
            // The callback clears itself before continuing, so a later permission result is not
            // routed into this init attempt again.
            this.setPermissionCallback(new PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, CRPermission[] permissions) {
                    boolean success = PermissionUtils.areAllGranted(permissions);
                    setPermissionCallback(null);
                    if (success) {
                        initWithOaid(activity, initParams, initListener);
                    } else {
                        // A fresh InitResult is reported, so the shared initResult keeps its
                        // previous status (for example UNINIT) and a later initSdk call runs the
                        // full flow again.
                        InitResult initResult = new InitResult().setFail().setErrorMsg("授权失败");
                        if (initListener != null) {
                            initListener.onInitCallBack(initResult);
                        } else {
                            logDebug("初始化失败 授权失败");
                        }
                    }
                }
            });
            // PermissionActivity gets the request code, the single permission to ask for and a
            // localised description looked up through resourceHelper.
            Intent intent = new Intent(activity, PermissionActivity.class);
            intent.putExtra(PermissionActivity.EXTRA_REQUEST_CODE, requestCode);
            intent.putExtra(PermissionActivity.EXTRA_REQUEST_PERMISSIONS, new String[]{Manifest.permission.READ_PHONE_STATE});
            intent.putExtra(PermissionActivity.EXTRA_PERMISSION_NAME, activity.getResources().getString(resourceHelper.getId("shunbsdk_witgame_msg_request_permission_desc_phone")));
            activity.startActivity(intent);
        }

    }


    /**
     * Chooses one of four cases. While init is in progress it only shows a toast. If init failed,
     * it marks login failed with the init status text and notifies the login listener through
     * login(). A login already in progress shows a toast; otherwise LoginActivity opens with the
     * force flag.
     */
    @Override
    public void showLoginDialog(Activity activity, boolean isForce) {
        checkMainThread();
        if (activity == null) {
            throw new RuntimeException("activity is null");
        }
        //如果在初始化中
        if (initResult.getStatus() == InitResult.Status.ING) {
            showToast(initResult.getStatus().desc());
        }
        // 如果初始化失败
        else if (!initResult.isSeccuss()) {
            // No UI is shown here; login(activity, false) still restarts the polling task, which
            // stops at once because the status is not success.
            loginResult.setFail().setErrorMsg(initResult.getStatus().desc());
            login(activity, false);
        } else if (loginResult.getStatus() == LoginResult.Status.ING) {
            showToast(activity.getResources().getString(resourceHelper.getId("shunbsdk_witgame_msg_logining")));
        } else {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_FORCE_LOGIN, isForce);
            activity.startActivity(intent);
        }
    }

    /**
     * Exit is confirmed through LoginActivity only when both init and login succeeded; otherwise a
     * failed ExitResult goes straight to exitApp without finishing the activity.
     */
    @Override
    public void showExitDialog(Activity activity) {
        checkMainThread();
        if (activity == null) {
            throw new RuntimeException("activity is null");
        }
        //如果在初始化中
        if (initResult.getStatus() == InitResult.Status.ING) {
            showToast(initResult.getStatus().desc());
        }
        // 如果初始化失败
        else if (!initResult.isSeccuss()) {
            // A failed ExitResult reaches the exit listener but never triggers the process
            // shutdown in exitApp.
            exitApp(activity, new ExitResult().setFail().setErrorMsg(initResult.getStatus().desc()), false);
        } else if (!loginResult.isSeccuss()) {
            exitApp(activity, new ExitResult().setFail().setErrorMsg(loginResult.getStatus().desc()), false);
        } else {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_EXIT, true);
            activity.startActivity(intent);
        }
    }


    /**
     * UNINIT and ING only produce a toast; any other state opens FloatActivity only after a
     * successful login, and otherwise just logs why.
     */
    public void startFloatWindow(Activity activity) {
        checkMainThread();
        if (activity == null) {
            throw new RuntimeException("activity is null");
        }
        // 如果在初始化中
        if (initResult.getStatus() == InitResult.Status.ING || initResult.getStatus() == InitResult.Status.UNINIT) {
            showToast(initResult.getStatus().desc());
        }

        //如果登录成功
        else if (loginResult.getStatus() == LoginResult.Status.SECCUSS) {
            activity.startActivity(new Intent(activity, FloatActivity.class));
        } else {
            LogHelper.e(tag, initResult.isSeccuss() ? "未登录" : initResult.getErrorMsg());
        }
    }

    /**
     * Without a successful login it shows the stored error message as a toast and never calls
     * payListener. Otherwise the listener is stored for finishPay or handlePayResult, and
     * PayDialog takes over.
     */
    @Override
    public void pay(Activity activity, PayParams payParams, ShunbgnSdkListener.PayListener payListener) {
        checkMainThread();
        if (activity == null) {
            throw new RuntimeException("activity is null");
        }

        if (payParams == null) {
            throw new RuntimeException("params is null");
        }
        if (!loginResult.isSeccuss()) {
            showToast(loginResult.getErrorMsg());
            return;
        } else {
            this.payListener = payListener;
            new PayDialog(activity, payParams).show();
        }
    }

    /**
     * Needs a successful init; failures only toast (and the toast itself needs application to be
     * set). Tracking events fire before the network call, so they are recorded even if the upload
     * fails.
     */
    @Override
    public void uploadRole(final RoleData roleData, final ShunbgnSdkListener.NormalListener normalListener) {
        if (!initResult.isSeccuss()) {
            showToast("请在初始化成功后调此api");
            return;
        }
        if (roleData == null) {
            showToast("RoleData is null");
            return;
        }
        trackingPlugin.createRole();
        gismPlugin.trackCreateRole(roleData.toParamsMap());
        // The level defaults to 1 when parsing fails: "35" gives 35, while "abc" or null gives 1.
        int level = 1;
        try {
            level = Integer.parseInt(roleData.getLevel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        gismPlugin.trackRoleUpgrade(roleData.toParamsMap(), level);
        // The listener receives the server's success flag, data and message together with the
        // role's ext value, so the game can match the reply to its request.
        businessApi.uploadRole(roleData.toParamsMap(), new BusinessCallback<ApiResult>() {
            @Override
            public void onResult(ApiResult obj) {
                if (normalListener != null) {
                    normalListener.onCallBack(new NormalResult(obj.isSuccess(), obj.getData(), obj.getMsg(), roleData.getExt()));
                }
            }
        });
    }

    /**
     * Only enforces the main-thread rule; no lifecycle work is done here.
     */
    @Override
    public void onPause(Activity activity) {
        checkMainThread();
    }

    @Override
    public void onResume(Activity activity) {
        checkMainThread();
    }

    @Override
    public void setLoginListener(ShunbgnSdkListener.LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void setLogoutListener(ShunbgnSdkListener.LogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    @Override
    public void setExitListener(ShunbgnSdkListener.ExitListener exitListener) {
        this.exitListener = exitListener;
    }

    /**
     * Enables plugin debug mode before initialising it with the Application. initSdk later checks
     * gismPlugin.isInstanceNull() to choose its init path.
     */
    @Override
    public void initAliBaichuan(Application application) {
        gismPlugin.enableDebug();

        gismPlugin.init(application);
    }

    /**
     * Stores a clone so later changes by the caller do not leak into SDK state; null keeps the
     * current result. Returns the stored copy.
     */
    public LoginResult updateLoginResult(LoginResult loginResult) {
        this.loginResult = loginResult == null ? this.loginResult : loginResult.clone();
        return this.loginResult;
    }

    /**
     * Exit path for SDK screens: always finishes the given activity before handing the result to
     * exitApp.
     */
    public void exitWithResult(Activity activity, ExitResult exitResult) {
        exitApp(activity, exitResult, true);
    }

    /**
     * Everything past the optional finish depends on exitListener being set: with no listener,
     * even a successful result leaves the app running.
     */
    public void exitApp(Activity activity, ExitResult exitResult, boolean finish) {
        if (finish) {
            activity.finish();
        }

        if (exitListener != null) {
            exitListener.onExitCallBack(exitResult);

            if (exitResult.isSeccuss()) {
                LogHelper.i(tag, "exitApp");
                // Removing from the front until the list is empty finishes every tracked activity;
                // ones already finishing are skipped.
                while (activityList.size() > 0) {
                    Activity tracked = activityList.remove(0);
                    if (tracked != null && !tracked.isFinishing()) {
                        LogHelper.e("exitApp", tracked.getComponentName().getShortClassName());
                        tracked.finish();
                    }
                }

                // Callbacks were registered only when initSdk ran, and application is null before
                // that, so both checks guard the unregister.
                if (initResult.isSeccuss() && application != null) {
                    application.unregisterActivityLifecycleCallbacks(activityCallbacks);
                }

                try {
                    handler.removeCallbacks(queryCanPlayTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, String> params = new HashMap<>();
                params.put("type", "2"); // logout
                // The process is killed only inside this report callback, so shutdown waits for
                // the logout report to complete.
                businessApi.reportLoginStatus(params, new BusinessCallback<ApiResult>() {
                    @Override
                    public void onResult(ApiResult obj) {
                        gismPlugin.trackExit();
                        trackingPlugin.exit();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
            }
        }
    }


    /**
     * Finishes the calling screen, then runs the shared login completion.
     */
    public void loginAndFinish(Activity activity) {
        login(activity, true);
    }

    /**
     * When login succeeded, it sends tracking events and reports type "1" with the reply ignored.
     * It then always restarts polling for the current uid and gives the listener a clone. On
     * failure the listener still receives the failed result.
     */
    public void login(Activity activity, boolean finish) {
        if (finish) {
            activity.finish();
        }
        if (getLoginResult().isSeccuss()) {
            Map<String, String> params = new HashMap<>();
            params.put("type", "1"); // login
            trackingPlugin.notifyLoginSuccess(getLoginResult().getUid());
            gismPlugin.trackLogin(getLoginResult().getUid());
            businessApi.reportLoginStatus(params, new BusinessCallback<ApiResult>() {
                @Override
                public void onResult(ApiResult obj) {
                }
            });
        }

        // Removing first keeps a single polling chain when login runs repeatedly; posting
        // immediately makes the first query run on the next main-loop pass.
        handler.removeCallbacks(queryCanPlayTask);
        queryCanPlayTask.setUid(loginResult.getUid());
        handler.post(queryCanPlayTask);


        if (loginListener != null) {
            LoginResult loginResultCp = loginResult.clone();
            loginListener.onLoginCallBack(loginResultCp);
        }
    }


    /**
     * Same as handleLogout but finishes the calling activity first. A failed result leaves the
     * login state untouched and is only forwarded.
     */
    public void finishLogout(Activity activity, LogoutResult logoutResult) {
        activity.finish();
        if (logoutResult.isSeccuss()) {
            loginResult.setStatus(LoginResult.Status.LOGOUT);
            loginResult.setErrorMsg(LoginResult.Status.LOGOUT.desc());
            reportLogout();
        }

        if (logoutListener != null) {
            logoutListener.onLogoutCallBack(logoutResult);
        }
    }

    /**
     * A successful logout marks the shared login as LOGOUT, stops polling and reports type "2";
     * the listener gets the result either way.
     */
    public void handleLogout(LogoutResult logoutResult) {
        if (logoutResult.isSeccuss()) {
            loginResult.setStatus(LoginResult.Status.LOGOUT);
            loginResult.setErrorMsg(LoginResult.Status.LOGOUT.desc());
            reportLogout();
        }

        if (logoutListener != null) {
            logoutListener.onLogoutCallBack(logoutResult);
        }
    }

    public void handlePayResult(PayResult payResult) {
        if (payListener != null) {
            payListener.onPayCallBack(payResult);
            payListener = null;
        }
    }

    /**
     * Like handlePayResult, but can finish the pay screen first; the listener is cleared after
     * delivery, so repeated calls reach it once.
     */
    public void finishPay(Activity activity, PayResult payResult, boolean finish) {
        if (finish) {
            activity.finish();
        }
        if (payListener != null) {
            payListener.onPayCallBack(payResult);
            payListener = null;
        }
    }

    /**
     * Stops polling before reporting, so no further queries run for the old uid; the server reply
     * is ignored.
     */
    public void reportLogout() {
        handler.removeCallbacks(queryCanPlayTask);

        Map<String, String> params = new HashMap<>();
        params.put("type", "2"); // logout
        businessApi.reportLoginStatus(params, new BusinessCallback<ApiResult>() {
            @Override
            public void onResult(ApiResult obj) {
            }
        });
    }


    /**
     * Uses the Application context so it works after the calling activity is gone; it does nothing
     * before initSdk.
     */
    private void showToast(String msg) {
        if (application != null) {
            Toast.makeText(application, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public entry points call this so shared state and UI are only touched on the main thread;
     * other threads get a RuntimeException.
     */
    private static void checkMainThread() {
        if (!isMainThread()) {
            throw new RuntimeException("该方法只能在主线程调用");
        }
    }

    /**
     * Compares the main looper's thread with the current one by identity.
     */
    private static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    public void trackStart(String id) {
        trackingPlugin.trackStart(id);
    }

    public void trackEnd(String id) {
        trackingPlugin.trackEnd(id);
    }

    /**
     * Both record methods only forward the order and amount to the tracking plugin.
     */
    public void recordValue(String orderId, float payAmount) {
        trackingPlugin.setOrder(orderId, payAmount);
    }

    public void recordValueWithKey(String eventKey, String orderId, float payAmount) {
        trackingPlugin.trackPayment(eventKey, orderId, payAmount);
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public QQPlugin getQqPlugin() {
        return qqPlugin;
    }

    public WechatPlugin getWechatPlugin() {
        return wechatPlugin;
    }

    /**
     * Trims on read and maps null to "", so callers never get null.
     */
    public String getImei() {
        return imei == null ? "" : imei.trim();
    }

    public String getOaid() {
        return oaid == null ? "" : oaid.trim();
    }

    /**
     * Normalises the stored value as a side effect, so later reads skip the null check.
     */
    public String getExtraInfo() {
        extraInfo = extraInfo == null ? "" : extraInfo.trim();
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo == null ? "" : extraInfo.trim();
    }

    /**
     * Server-driven play check bound to one uid. A run first requires a non-empty uid and a
     * successful login. Each reply either reschedules itself after five seconds, opens
     * TipsActivity and stops, or stops silently.
     */
    private class QueryCanPlayTask implements Runnable {

        /**
         * The uid bound when polling starts; a reply for a different current uid rebinds instead
         * of showing a tip.
         */
        void setUid(String uid) {
            this.boundUid = uid;
        }

        /**
         * 默认5秒
         */
        final long intervalTime = 5000L;
        private String boundUid;

        /**
         * Reschedules this same Runnable on the main-looper handler after intervalTime, 5000 ms.
         */
        private void next() {
            handler.postDelayed(this, intervalTime);
        }


        @Override
        public void run() {
            // Not rescheduled here, so a logout or a failed login ends the polling chain until
            // login posts it again.
            if ("".equals(getLoginResult().getUid()) || loginResult.getStatus() != LoginResult.Status.SECCUSS) {
                logDebug("QueryCanPlayRun uid is null or status != ok");
                return;
            }
            // The query sends an empty parameter map; the reply is handled in the callback below.
            businessApi.queryCanPlay(new HashMap<String, String>(), new BusinessCallback<QueryCanPlayResponse>() {
                @Override
                public void onResult(QueryCanPlayResponse response) {
                    // Checked again because the user may have logged out while the request was in
                    // flight; in that case the chain stops.
                    if ("".equals(getLoginResult().getUid()) || loginResult.getStatus() != LoginResult.Status.SECCUSS) {
                        logDebug("QueryCanPlayRun uid is null");
                        return;
                    }

                    Intent intent;
                    // A failed request is not final: it polls again in five seconds.
                    if (!response.isSuccess()) {
                        next();
                        return;
                    } else {
                        // Status 1 keeps polling. Statuses 0 and 2 open TipsActivity with "opt"
                        // 10000 or 10001 respectively, and polling stops there. Any other status
                        // keeps polling.
                        if (response.getStatus() == 1) {
                            next();
                            return;
                        }
                        else if (response.getStatus() == 0) {
                            // If the user is no longer logged in, nothing is shown and the chain
                            // ends.
                            if (isLogin()) {
                                if (TextUtils.equals(boundUid, getLoginResult().getUid())) {
                                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                    // started from the Application context, not from an activity.
                                    intent = new Intent(application, TipsActivity.class);
                                    intent.putExtra("msg", response.getMsg());
                                    intent.putExtra("opt", 10000);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    application.startActivity(intent);
                                } else {
                                    // The current uid differs from the bound one, so it is rebound
                                    // and checked again in five seconds; only a reply matching the
                                    // bound uid shows a tip.
                                    boundUid = getLoginResult().getUid();
                                    next();
                                }
                            }
                            return;
                        }
                        else if (response.getStatus() == 2) {
                            if (isLogin()) {
                                if (TextUtils.equals(boundUid, getLoginResult().getUid())) {
                                    intent = new Intent(application, TipsActivity.class);
                                    intent.putExtra("msg", response.getMsg());
                                    intent.putExtra("opt", 10001);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    application.startActivity(intent);
                                } else {
                                    boundUid = getLoginResult().getUid();
                                    next();
                                }
                            }
                            return;
                        } else {
                            next();
                            return;
                        }
                    }
                }
            });
        }
    }


    /**
     * Returns the live list the lifecycle callbacks change, not a copy.
     */
    public List<Activity> getActivityList() {
        return activityList;
    }

    public GismPlugin getGismPlugin() {
        return gismPlugin;
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    /**
     * Forwards the result to the pending callback only; with none set, the result is logged and
     * dropped.
     */
    public void onRequestPermissionsResult(int requestCode, CRPermission[] permissions) {
        if (permissionCallback != null) {
            permissionCallback.onRequestPermissionsResult(requestCode, permissions);
        } else {
            logDebug("permissionCallback is null");
        }
    }

    /**
     * Single slot: a new callback replaces the old one, and notifyRecharge logs and drops the
     * result when none is set.
     */
    public void setRechargeCallback(PayModel.PayCallback rechargeCallback) {
        this.rechargeCallback = rechargeCallback;
    }

    public void notifyRecharge(PayResult payResult) {
        if (rechargeCallback != null) {
            rechargeCallback.onResult(payResult);
        } else {
            logDebug("rechargeCallback is null");
        }
    }

    /**
     * Every uncaught exception is logged. When a default handler already existed it runs
     * afterwards, so the normal crash handling still happens. Each call wraps whatever handler is
     * current at that moment.
     */
    private void installCrashHandler() {
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // With no earlier handler, the exception is only logged and nothing else handles it.
        if (defaultUncaughtExceptionHandler == null) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    if (ex != null) {
                        ex.printStackTrace();
                    }
                    LogHelper.i(tag, ex == null ? "ex is null " : ex.toString());
                }
            });
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    if (ex != null) {
                        ex.printStackTrace();
                    }
                    LogHelper.i(tag, ex == null ? "ex is null " : ex.toString());
                    defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
                }
            });
        }
    }

    /**
     * 日志接口
     */
    private void logDebug(String msg) {
        // Routed through LogHelper.e, the same level used by the lifecycle logs.
        LogHelper.e(tag, msg);
    }

    /**
     * Final init step after the permission and oaid stages. It reads the imei, shows a
     * non-cancelable loading dialog, marks init ING and posts cpid and cpgameid to the init
     * endpoint.
     */
    private void requestInit(final Activity activity, final InitParams initParams, final ShunbgnSdkListener.InitListener initListener) {
        // Read here so that a permission granted in the preceding step is already in effect.
        imei = readImei(activity);
        logDebug("android imei " + imei + " (" + Build.VERSION.SDK_INT + ")");
        logDebug("androidId " + androidId);

        initResult.setCpId(initParams.getCpId()).setGameId(initParams.getGameId());
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.setMessage(activity.getResources().getString(resourceHelper.getId("shunbsdk_witgame_tips_initing")));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // Set after the dialog is shown; showLoginDialog and showExitDialog use ING to refuse work
        // while this request runs.
        initResult.setStatus(InitResult.Status.ING);
        Map<String, String> params = new HashMap<>();
        params.put("cpid", initParams.getCpId());
        params.put("cpgameid", initParams.getGameId());
        businessApi.init(params, new BusinessCallback<InitResponse>() {
            @Override
            public void onResult(InitResponse response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                logDebug(response.toString());
                logDebug(response.getTrackingAppKey() + " " + SdkConfigReader.getReyunChannelId(activity));

                // The server message is stored on success and failure alike, so getErrorMsg
                // reflects the last reply.
                initResult.setErrorMsg(response.getMsg());
                if (response.isSuccess()) {
                    initResult.setStatus(InitResult.Status.SECCUSS);
                    // The tracking plugin is set up only here, with the app key from the server
                    // response, so tracking calls before a successful init reach an uninitialised
                    // plugin.
                    trackingPlugin.init(activity, response.getTrackingAppKey(), SdkConfigReader.getReyunChannelId(activity));
                } else {
                    initResult.setFail();
                }

                if (initListener != null) {
                    // The listener gets a clone so later status changes do not alter the result it
                    // holds.
                    initListener.onInitCallBack(initResult.clone());
                }
            }
        });
    }

    private void logCursorColumns(Context context) {
        Uri photo_uri = Uri.parse("photo_uri");
        Cursor query = context.getApplicationContext().getContentResolver().query(photo_uri, null, null, null, null);
        if (query != null) {
            final int columnCount = query.getColumnCount();
            for (int i = 0; i < columnCount; i++) {
                logDebug(query.getColumnName(i));
            }
            logDebug("getColumnCount " + query.getColumnCount());
        } else {
            logDebug("cursor is null");
        }
    }

    /**
     * Returns "" without READ_PHONE_STATE and on Android Q or later. Below Q, older devices give a
     * single device id. Two-slot reads join both values with "_": slots "A" and "B" give "A_B",
     * and only "A" gives "A".
     */
    private String readImei(Activity activity) {
        String imeiNew = "";
        if (!PermissionUtils.isPermissionGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
            return imeiNew;

        } else {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // 如果有READ_PHONE_STATE权限，去读取真实的imei
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String sImei = null;
                // Below Android M there is a single getDeviceId; M up to before O reads slots 0
                // and 1 through getDeviceId(int), and O up to before Q uses getImei(int).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    sImei = tm.getDeviceId();
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        String sImei1 = tm.getDeviceId(0);
                        String sImei2 = tm.getDeviceId(1);
                        if (sImei1 != null && sImei2 != null) {
                            sImei = sImei1 + "_" + sImei2;
                        } else if (sImei1 != null) {
                            sImei = sImei1;
                        } else {
                            sImei = sImei2;
                        }
                    } else {
                        String sImei1 = tm.getImei(0);
                        String sImei2 = tm.getImei(1);
                        if (sImei1 != null && sImei2 != null) {
                            sImei = sImei1 + "_" + sImei2;
                        } else if (sImei1 != null) {
                            sImei = sImei1;
                        } else {
                            sImei = sImei2;
                        }
                    }
                }
                // Both slots may be null; this maps that case to "" before trimming.
                if (sImei == null) {
                    sImei = "";
                }
                imeiNew = sImei.trim();
            }

            return imeiNew;
        }
    }

    /**
     * Without a gism instance, init starts at once. Otherwise a launch event is tracked and
     * requestInit runs only after fetchOaid reports an oaid, so init waits on that callback.
     */
    private void initWithOaid(final Activity activity, final InitParams initParams, final ShunbgnSdkListener.InitListener initListener) {

        if (gismPlugin.isInstanceNull()) {
            requestInit(activity, initParams, initListener);
        } else {
            gismPlugin.trackLaunch();
            // The oaid is stored before requestInit, so getOaid returns it during and after the
            // init request.
            gismPlugin.fetchOaid(new IOaidCallBack() {
                @Override
                public void onOaidGet(String oaidNew) {
                    oaid = oaidNew;
                    requestInit(activity, initParams, initListener);
                }
            });
        }

    }

}
