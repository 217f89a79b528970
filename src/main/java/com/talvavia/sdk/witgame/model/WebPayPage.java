/*
 * Activity-hosted payment screen that runs a web checkout in a WebView, either for a regular game
 * order or for a currency recharge, chosen by finishMode. onCreate binds views, creates the
 * order-query presenter, configures the WebView and loads the start URL. From then on pageClient
 * intercepts navigation: it hands app-scheme URLs to external apps, turns callback URLs into order
 * queries and, for WX, reloads other URLs with a Referer header. For WX, completion is detected
 * indirectly: reaching the checkout sets wxPayReturned, and the next onPause queries the order.
 */
package com.talvavia.sdk.witgame.model;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvavia.sdk.witgame.presenter.LoginPresenter;
import com.talvavia.sdk.witgame.presenter.LoginPresenterFactory;
import com.talvavia.sdk.witgame.common.utils.AppUtils;
import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.entity.PayParams;
import com.talvavia.sdk.witgame.util.SdkConfigReader;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebPayPage extends PayModel {
    private PayWay payWay;
    private TextView messageView;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Built in onCreate with this page bound as its view. It is used only to query order status,
     * via queryPayOrder with the game's cp order or queryRechargeOrder with a server order number.
     */
    private LoginPresenter payOrderQuery;

    public WebPayPage(Activity activity, PayParams payParams, PayWay payWay) {
        super(activity, payParams);
        this.payWay = payWay;
    }

    /**
     * Set once navigation reaches the WX checkout host; onPause then treats leaving the page as a
     * return from the WX app and queries the order. loadPayPage resets it for each new WX payment.
     */
    private boolean wxPayReturned = false;

    private String orderNo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before configWebView, which dereferences webView. The presenter must
        // exist before any load, since page callbacks may query orders at once.
        this.activity.setContentView(getResId("shunbsdk_witgame_activity_pay"));

        messageView = this.findViewById("shunbsdk_witgame_pay_tview_msg");
        webView = this.findViewById("shunbsdk_witgame_pay_webview");
        progressBar = this.findViewById("shunbsdk_witgame_pay_pbar");
        View backView = this.findViewById("shunbsdk_witgame_pay_iview_back");
        // The toolbar back icon cancels the payment outright, unlike the system back key, which
        // first steps back through web history.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPayCancelled();
            }
        });

        payOrderQuery = new LoginPresenterFactory(activity).bindView(this);

        messageView.setVisibility(View.GONE);

        this.configWebView();

        // 1: 奇币充值, 0: 常规支付
        if (finishMode == 1) {
            this.loadRechargePage();
        } else if (finishMode == 0) {
            this.loadPayPage();
        } else {
            // Any finishMode other than 1 or 0 closes the activity without loading a page.
            activity.finish();
        }
    }

    /**
     * Builds the recharge URL from the init gameId, the login uid (never null, see getUid), the
     * amount carried in requestCode and a recharge_type where ALIPAY maps to 1, WX to 2 and any
     * other method to 1. For example, gameId 7, uid u1 and requestCode 30 with WX give
     * game_id=7&uid=u1&amount=30&recharge_type=2.
     */
    private void loadRechargePage() {
        StringBuilder sb = new StringBuilder("https://pay.example/user/qibirecharge?");
        sb.append("game_id=" + TalvaviaSdkImpl.getInstance().getInitResult().getGameId());
        sb.append("&uid=" + TalvaviaSdkImpl.getInstance().getLoginResult().getUid());
        sb.append("&amount=" + this.requestCode);
        sb.append("&recharge_type=" + ((payWay == PayWay.ALIPAY) ? 1 : ((payWay == PayWay.WX) ? 2 : 1)));//默认是支付宝充值
        this.logError("toRecharge3= " + sb.toString());
        webView.loadUrl(sb.toString());
    }

    /**
     * Records the parsed fee against the cp order before showing the checkout. An unparsable fee
     * string such as "abc" is recorded as 0, while "6.5" records 6.5.
     */
    private void loadPayPage() {
        float fee = 0;

        try {
            fee = Float.parseFloat(payParams.getFee());
        } catch (Exception e) {
            e.printStackTrace();
        }

        TalvaviaSdkImpl.getInstance().recordValue(payParams.getCpOrder(), fee);

        //显示支付界面
        String url = this.buildPayUrl(payWay);
        // WX needs the app installed; without it the payment fails at once and no page is loaded.
        // ALIPAY always loads the page, and any other method, such as QIBI, loads nothing here.
        if (payWay == PayWay.WX) {
            wxPayReturned = false;
            if (!AppUtils.isWxInstalled(activity)) {
                this.onPayFailed(getString("shunbsdk_witgame_tips_wx_not_install"), null);
            } else {
                this.webView.loadUrl(url);
            }
        } else if (payWay == PayWay.ALIPAY) {
            //支付宝支付
            Uri alipayUri = Uri.parse("alipays://platformapi/startApp");
            Intent alipayIntent = new Intent(Intent.ACTION_VIEW, alipayUri);
            alipayIntent.resolveActivity(activity.getPackageManager());
            this.webView.loadUrl(url);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Once the WX checkout has been reached, each pause is taken as the user leaving for the WX
     * app. Recharge mode then queries by the captured orderNo and regular mode by the cp order.
     * The flag is not cleared here, so later pauses query again.
     */
    @Override
    public void onPause() {
        super.onPause();
        //for 微信支付
        if (payWay == PayWay.WX && this.wxPayReturned) {
            /**
             * 区分页面
             */
            if (finishMode == 1) {
                if (orderNo == null || orderNo.trim().isEmpty()) {
                    this.logError("还没拿到订单号");
                }
                payOrderQuery.queryRechargeOrder(orderNo);//充值订单查询
            } else if (finishMode == 0) {
                payOrderQuery.queryPayOrder(payParams.getCpOrder());//常规订单查询
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        webView.destroy();
    }

    /**
     * Only logs the codes; payment state comes from the order queries, not from results returned
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.logError("onActivityResult requestCode========>> " + requestCode + " " + resultCode);
    }

    /**
     * Walks back through the WebView history first; back reaches the base class only from the
     * first page.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void reloadPage(final View view) {
        webView.setVisibility(View.VISIBLE);
        webView.reload();
    }

    /**
     * Appends each payParams entry as key=value&. A null value becomes an empty string, and each
     * value is trimmed and UTF-8 encoded, but keys are not. The last character is then dropped:
     * the trailing &, or the ? when there are no params. For example, entries a="x y" and b=null
     * give base?a=x+y&b=. Entry order is whatever order toMap's map iterates in.
     */
    private String buildPayUrl(PayWay payWay) {

        String baseUrl = "https://pay.example/" + payWay.getPath();
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl + "?");
        for (Map.Entry<String, String> param : this.payParams.toMap().entrySet()) {
            String k = param.getKey();
            String v = (param.getValue() == null ? "" : param.getValue().toString().trim());
            try {
                v = URLEncoder.encode(v, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            sb.append(k + "=" + v + "&");
        }
        sb.deleteCharAt(sb.length() - 1);

        this.logError(sb.toString());
        return sb.toString();
    }

    /**
     * Must run before any loadUrl, because it installs pageClient and chromeClient; without them
     * navigation would not be intercepted and progress would not show.
     */
    private void configWebView() {

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(pageClient);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings wvSetting = webView.getSettings();
        wvSetting.setJavaScriptEnabled(true);
        wvSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        wvSetting.setUseWideViewPort(true);
        wvSetting.setLoadWithOverviewMode(true);
        wvSetting.setBuiltInZoomControls(false);
        wvSetting.setSupportZoom(false);
        wvSetting.setDisplayZoomControls(false);  //不显示webview缩放按钮
        wvSetting.setDomStorageEnabled(true);   //启用DOM存储
        wvSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        wvSetting.setAllowFileAccess(true);   //设置可以访问文件
        wvSetting.setLoadsImagesAutomatically(true);   //支持自动加载图片
        wvSetting.setDefaultTextEncodingName("utf-8");  //设置编码格式
        wvSetting.setAppCacheEnabled(false);
        // Appends the SdkConfigReader.buildApiUrl() value to the default user agent, separated by
        // a space, or uses that value alone when there is no default.
        wvSetting.setUserAgentString(wvSetting.getUserAgentString() == null ? "" + SdkConfigReader.buildApiUrl() : wvSetting.getUserAgentString() + " " + SdkConfigReader.buildApiUrl());

        webView.setVerticalScrollBarEnabled(false);
        //取消滚动条占位
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);
        webView.setDrawingCacheEnabled(false);

        // Clearing the cache, disk files included, means each opening fetches checkout pages
        // fresh.
        webView.clearCache(true);

    }

    private WebViewClient pageClient = new WebViewClient() {
        private String lastAlipayUrl = "";

        // Routes every navigation first by finishMode, then by payWay. Returning true means the
        // URL was handled here and the WebView will not load it; calling super returns false and
        // lets the WebView load it normally. When finishMode is neither 0 nor 1, or payWay is
        // neither ALIPAY nor WX, every URL takes the default path.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            logError("shouldOverrideUrlLoading " + url);

            if (finishMode == 0) {
                if (payWay == PayWay.ALIPAY) {
                    //跳转到支付宝
                    if (url.contains("mclient.alipay.com")) {
                        lastAlipayUrl = url;
                    }
                    // Regular-order callback: the query uses the game's cp order from payParams.
                    if (url.startsWith("sbsdk://order/")) {
                        String orderNo = url.substring("sbsdk://order/".length()).split("/")[0];
                        //支付完成, 查询订单结果
                        payOrderQuery.queryPayOrder(payParams.getCpOrder());
                    } else if (url.startsWith("sbsdk://returngame")) {
                        //返回游戏
                        WebPayPage.this.onPayFailed(getString("shunbsdk_witgame_msg_fail_pay"), PayWay.ALIPAY);
                    } else if (url.startsWith("alipays://platformapi/startApp")) {
                        //scheme跳转
                        Uri alipayUri = Uri.parse(url);
                        Intent alipayIntent = new Intent(Intent.ACTION_VIEW, alipayUri);
                        // The app is launched only if some activity resolves the intent. Otherwise
                        // nothing happens, yet true is still returned, so the WebView does not try
                        // the scheme itself.
                        if (alipayIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(alipayIntent);
                        }
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else if (payWay == PayWay.WX) {
                    //跳转到微信
                    if (url.contains("wx.tenpay.com")) {
                        // Arms the onPause order query; the URL itself still falls through to the
                        // Referer reload below.
                        wxPayReturned = true;//微信支付页面返回
                    }
                    if (url.startsWith("weixin://wap/pay")) {
                        // Hands the WX pay scheme to the WX app; when the app is missing, only a
                        // toast is shown and the checkout stays open.
                        if (!AppUtils.isWxInstalled(activity)) {
                            showToast(getString("shunbsdk_witgame_tips_wx_not_install"));
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            WebPayPage.this.activity.startActivity(intent);
                        }
                    } else {
                        // Any other URL is reloaded by hand with a Referer naming this game's id
                        // and cp order. Returning true stops the WebView's own load, so the
                        // request goes out once, with the header.
                        Map<String, String> params = new HashMap<>();
                        params.put("Referer", "https://pay.example/payment/wxpay/paymentResult/game/" + TalvaviaSdkImpl.getInstance().getInitResult().getGameId() + "/cporder/" + WebPayPage.this.payParams.getCpOrder());
                        view.loadUrl(url, params);
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            } else if (finishMode == 1) {
                if (payWay == PayWay.ALIPAY) {
                    //跳转到支付宝
                    if (url.contains("mclient.alipay.com")) {
                        lastAlipayUrl = url;
                    }
                    if (url.startsWith("sbsdk://order/")) {
                        String orderNo = url.substring("sbsdk://order/".length());
                        //支付完成, 查询订单结果
                        payOrderQuery.queryRechargeOrder(orderNo);
                    } else if (url.startsWith("sbsdk://returngame")) {
                        //返回游戏
                        WebPayPage.this.onPayFailed(getString("shunbsdk_witgame_msg_fail_pay"), PayWay.ALIPAY);
                    } else if (url.startsWith("alipays://platformapi/startApp")) {
                        //scheme跳转
                        Uri alipayUri = Uri.parse(url);
                        Intent alipayIntent = new Intent(Intent.ACTION_VIEW, alipayUri);
                        if (alipayIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(alipayIntent);
                        }
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else if (payWay == PayWay.WX) {
                    //跳转到微信
                    if (url.contains("wx.tenpay.com")) {
                        //微信支付页面返回
                        wxPayReturned = true;
                    }
                    if (url.startsWith("weixin://wap/pay")) {
                        if (!AppUtils.isWxInstalled(activity)) {
                            showToast(getString("shunbsdk_witgame_tips_wx_not_install"));
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            activity.startActivity(intent);
                        }
                    } else if (url.startsWith("sbsdk://order/")) {
                        //支付完成后的订单号回调
                        orderNo = url.substring("sbsdk://order/".length());
                    } else {
                        // Recharge mode sends only the pay site's root as the Referer.
                        Map<String, String> params = new HashMap<>();
                        params.put("Referer", "https://pay.example/");
                        view.loadUrl(url, params);
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }

            return true;//返回true, 表示已处理过，因而不会重复加载到页面
        }

        // The framework's default for this overload forwards to the String overload above, so
        // newer API levels reach the same routing.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            logError("onPageStarted " + url);

            // Each new page restarts the bar from zero; onPageFinished hides it again.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
            // Also closes the progress message; onProgressChanged closes it at 100 as well, so it
            // may be dismissed twice.
            dismissProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            StringBuilder sb = new StringBuilder();
            sb.append("错误代码:" + errorCode + "\n");
            sb.append("描述:" + description + "\n");
            sb.append("地址:" + failingUrl);
            webView.setVisibility(View.VISIBLE);
            logError("onReceivedError0 " + sb.toString());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            logError("onReceivedError1 " + error.toString());

            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancels instead of proceeding, so a resource with a certificate error is not loaded;
            // the WebView is kept visible.
            handler.cancel();

            logError("onReceivedSslError " + error.toString());

            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);

            logError("onReceivedClientCertRequest ");

        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);

            logError("onReceivedHttpAuthRequest " + host);

        }
    };
    private WebChromeClient chromeClient = new WebChromeClient() {


        @Override
        public void onProgressChanged(WebView webView, int i) {
            super.onProgressChanged(webView, i);
            // Mirrors progress from 0 to 100 into the bar. Below 100 the message shows the count
            // after the loading text, so 40 gives (40/100)...; at 100 the message closes.
            progressBar.setProgress(i);
            if (i == 100) {
                dismissProgress();
            } else {
                showProgress(getString("shunbsdk_witgame_msg_loading2") + "(" + i + "/100)...");
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Forwards page JavaScript console messages to the log, then keeps the default
            // handling.
            logError("onConsoleMessage " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    };
}
