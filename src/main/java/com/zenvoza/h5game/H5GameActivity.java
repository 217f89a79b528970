/*
 * Hosts an HTML5 game in a WebView. onCreate inflates the layout, creates a JsHelper, configures
 * the WebView and loads the URL taken from MyApplication.getH5Url(). The JsHelper is exposed to
 * page scripts under sJsName and is handed the lifecycle callbacks, the back press, new intents
 * and activity results, so it must exist before setWebViewStatus runs. Load progress goes from the
 * chrome client to the progress bar, while page-finish and error events from the view client
 * become messages on mHandler, which switches between the loading, page and failed views. After
 * onDestroy, mIsDestroying and the nulled mWebView make late messages and calls do nothing.
 */
package com.zenvoza.h5game;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.qqybt.jlqz.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
@SuppressWarnings("deprecation")
public class H5GameActivity extends Activity {
    private static final String TAG = "h5game";
    public static final String sJsName = "zenvoza";
    // Read once, when the class is first initialised, so a URL changed later in MyApplication is
    // not seen by this activity.
    public static final String mWebGameUrl = MyApplication.getH5Url();

    private WebView mWebView;
    private ProgressBar mProgressBar;

    private static final int MSG_UI_SHOW_WEBVIEW = 0;
    private static final int MSG_UI_SHOW_LOADING = 1;
    private static final int MSG_UI_SHOW_FAILED = 2;
    // Set by the view client when a resource fails; onPageFinished reads it to choose the failed
    // view instead of the page view.
    private boolean mIsError;
    // Set in onDestroy so that queued UI messages, such as the one delayed by 400 ms after a page
    // finishes, are dropped once the activity is going away.
    private boolean mIsDestroying;
    private JsHelper mJsHelper;

    // Created during activity construction on the main thread, so the no-argument Handler binds to
    // the main looper and every message below runs on the UI thread.
    Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!mIsDestroying) {
                if (msg.what == MSG_UI_SHOW_LOADING) {
                    showLoadingView();
                }else if (msg.what == MSG_UI_SHOW_WEBVIEW) {
                    showWebView();
                }else if (msg.what == MSG_UI_SHOW_FAILED) {
                    showLoadFailedView();
                }
            }
        }
    };

    // Hands the string straight to WebView.loadUrl; once onDestroy has nulled mWebView the call
    // does nothing.
    public void jsCallback(String param) {
        if (mWebView != null && mWebView instanceof  WebView) {
            mWebView.loadUrl(param);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_web);
        initView();
        initOther();
    }

    private void initView() {
        mWebView = findViewById(R.id.wv_content);
        mProgressBar = findViewById(R.id.pb_loading);
    }

    private void initOther() {
        //设置其他业务逻辑帮助类
        mJsHelper = new JsHelper(this);
        // JsHelper is built before setWebViewStatus because that method registers this same
        // instance as the script interface.
        mJsHelper.onCreate(this);
        setWebViewStatus();
        // Starts the first load only after the WebView is configured, so the clients and settings
        // already apply to the first request.
        loadUrl(mWebGameUrl);
    }

    @Override
    public void onBackPressed() {
        //回退键逻辑交给JsHelper处理
        mJsHelper.onBackPressed(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mJsHelper.onDestroy(this);
        // The flag is set after JsHelper.onDestroy, and before the WebView is torn down, so
        // messages handled from here on no longer touch the views.
        mIsDestroying = true;
        if (mWebView != null) {
            // Child views are removed and loading is stopped before destroy(); the field is then
            // nulled so jsCallback and loadUrl see no view.
            mWebView.removeAllViews();
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The back key walks the WebView history while it has entries; only when there is nothing
        // to go back to does the key reach the default handling, which leads to onBackPressed and
        // JsHelper.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void loadUrl(String url) {
        // An empty URL or a destroyed view is ignored; otherwise the loading view is queued before
        // the load starts.
        if (!TextUtils.isEmpty(url) && mWebView != null) {        	
            mHandler.sendEmptyMessage(MSG_UI_SHOW_LOADING);
            mWebView.loadUrl(url);
        }
    }

    protected void showLoadingView() {
       mProgressBar.setVisibility(View.VISIBLE);
    }

    private void showLoadFailedView() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void showWebView() {
        mProgressBar.setVisibility(View.GONE);
        if (null != mWebView) {
            // Undoes the setting made below KitKat in setWebViewStatus, so on those versions
            // images are held back until the first page has finished and are then loaded.
            if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
            }
        }
    }

    @SuppressLint("NewApi")
    private void setWebViewStatus() {
        // Page scripts reach mJsHelper as the global object named by sJsName.
        mWebView.addJavascriptInterface(this.mJsHelper, sJsName);
        mWebView.setWebChromeClient(new GameWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setHorizontalScrollBarEnabled(false);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page follows the app's debuggable flag, so it is on for
            // debug builds and off for release builds.
            boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mWebView.setVerticalScrollBarEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // From Lollipop on, third-party cookies are off by default and have to be allowed for
            // each WebView.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDefaultTextEncodingName("utf-8");
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        // If the try block below fails partway, this path under getCacheDir() is the one left in
        // effect; otherwise it is replaced by the private "cache" directory.
        setting.setAppCachePath(getCacheDir().getAbsolutePath());
        try {
            setting.setAppCacheEnabled(true);
            String cacheDirPath = getDir("cache", Context.MODE_PRIVATE).getAbsolutePath();
            setting.setAppCachePath(cacheDirPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Failures in this block are logged and setup goes on, so the page still loads without
            // database storage.
            setting.setDatabaseEnabled(true);
            String dbPath = getDir("database",Context.MODE_PRIVATE).getAbsolutePath();
            setting.setDatabasePath(dbPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Below KitKat images are deferred until showWebView turns them back on after the first
        // page finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setting.setLoadsImagesAutomatically(true);
        } else{
            setting.setLoadsImagesAutomatically(false);
        }
        setting.setDomStorageEnabled(true);
        // The cache mode is chosen once, at setup: online it uses normal HTTP caching, offline it
        // serves cached copies even when they are stale and only goes to the network when nothing
        // is cached.
        if (NetWorkUtil.isNetworkAvailable(this)) {
            setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    private boolean checkAppExistSimple(Context context, String pkg) {
        if (pkg != null && !"".equals(pkg)) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
                if (info != null && pkg.equals(info.packageName))
                    return true;
            } catch (Exception ignore) {}
        }
        return false;
    }

    private void showExitDialog(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle("是否确认退出游戏？");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAllActivities();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void finishAllActivities() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThreadMethod.invoke(activityThreadClass);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map allActivities = null;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                allActivities = (Map) activitiesField.get(activityThread);
            }else {
                allActivities = (Map) activitiesField.get(activityThread);
            }
            Iterator it = allActivities.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Object activityRecord = entry.getValue();
                Class activityRecordClass = null;
                Class[] classes = activityThreadClass.getDeclaredClasses();
                for (Class aClass : classes) {
                    if(aClass.getSimpleName().equals("ActivityRecord") || aClass.getSimpleName().equals("ActivityClientRecord") ){
                        activityRecordClass = aClass;
                        break;
                    }
                }
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                boolean paused = (boolean)pausedField.get(activityRecord);
                Field stoppedField = activityRecordClass.getDeclaredField("stopped");
                stoppedField.setAccessible(true);
                boolean stopped = (boolean)stoppedField.get(activityRecord);
                if (paused || stopped) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity  activity = (Activity) activityField.get(activityRecord);
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isIntentAvailable(Context context, Intent intent) {
        boolean result = true;
        try {
            final PackageManager mgr = context.getPackageManager();
            List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            if (list.size() <= 0) {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mJsHelper.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mJsHelper.onResume(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mJsHelper.onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mJsHelper.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mJsHelper.onStop(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mJsHelper.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mJsHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    //处理webView的一些事件
    class GameWebChromeClient extends WebChromeClient {
        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice what the page needs, so a request for 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(requiredStorage * 2);// 扩大为原来两倍

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.d(TAG, "newProgress:" + newProgress);
            // newProgress runs from 0 to 100 and maps directly onto the progress bar.
            mProgressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.d(TAG, "Title:" + title);
        }
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG,"shouldOverrideUrlLoading url is " + url);
            // Returning false lets the WebView load every navigation itself rather than passing it
            // to another app.
            return false;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            mIsError = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG,"Loaded Url is " + view.getUrl());
            // An earlier error or an empty URL shows the failed view at once; otherwise the page
            // is revealed 400 ms later, and that delayed message is dropped if the activity is
            // destroyed first.
            if (mIsError || TextUtils.isEmpty(url)) {
                mHandler.sendEmptyMessage(MSG_UI_SHOW_FAILED);
            }else {
                mHandler.sendEmptyMessageDelayed(MSG_UI_SHOW_WEBVIEW,400);
            }
        }
    }
}
