/*
 * Implements BusinessApi by turning every call into a UTF-8 form POST to the configured base
 * address plus a path named after the call. post() merges the common device, game and login fields
 * into the caller's parameters on the calling thread. It then runs request() on a cached thread
 * pool, parses the JSON answer into a fresh result object and posts that object to the callback on
 * the main thread. A network, HTTP status or parse error is caught and turned into a failed
 * result, so a request failure still reaches a non-null callback.
 */
package com.talvavia.sdk.witgame.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvavia.sdk.witgame.TalvaviaSdkImpl;
import com.talvavia.sdk.witgame.business.api.response.PayOrderStatus;
import com.talvavia.sdk.witgame.business.http.result.SessionResult;
import com.talvavia.sdk.witgame.business.net.response.ApiResult;
import com.talvavia.sdk.witgame.business.net.response.InitResponse;
import com.talvavia.sdk.witgame.business.net.response.LoginResponse;
import com.talvavia.sdk.witgame.business.net.response.QueryCanPlayResponse;
import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.entity.InitResult;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.util.SdkConfigReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * BusinessApi over HTTP: each call is a form POST to the API address from the app's settings,
 * made on a worker thread; the JSON answer comes back on the main thread.
 */
public final class ApiService implements BusinessApi {

    private static final String TAG = ApiService.class.getSimpleName();
    /**
     * Created on the first getInstance call, so the context given then decides the API address for
     * the rest of the process.
     */
    private static ApiService instance;

    /**
     * request() appends the call's path to this text with no separator, so any separator must
     * already end it.
     */
    private final String apiUrl;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever worker finished the
     * request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent calls do not
     * wait for each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ApiService(Context context) {
        apiUrl = SdkConfigReader.readApiUrl(context);
    }

    /**
     * Synchronized so two threads making the first call cannot create two instances; only the
     * first caller's context is read, and later context arguments are ignored.
     */
    public static synchronized BusinessApi getInstance(Context context) {
        if (instance == null) {
            instance = new ApiService(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void init(Map<String, String> params, BusinessCallback<InitResponse> callback) {
        // Like every call below, this passes its path name and a fresh result object of the
        // matching type; post() fills that object and hands it to the callback.
        post("init", params, new InitResponse(), callback);
    }

    @Override
    public void login(Map<String, String> params, BusinessCallback<LoginResponse> callback) {
        post("login", params, new LoginResponse(), callback);
    }

    @Override
    public void queryCanPlay(Map<String, String> params, BusinessCallback<QueryCanPlayResponse> callback) {
        post("queryCanPlay", params, new QueryCanPlayResponse(), callback);
    }

    @Override
    public void uploadRole(Map<String, String> params, BusinessCallback<ApiResult> callback) {
        post("uploadRole", params, new ApiResult(), callback);
    }

    @Override
    public void reportLoginStatus(Map<String, String> params, BusinessCallback<ApiResult> callback) {
        post("reportLoginStatus", params, new ApiResult(), callback);
    }

    @Override
    public void queryPayOrder(Map<String, String> params, BusinessCallback<PayOrderStatus> callback) {
        post("queryPayOrder", params, new PayOrderStatus(), callback);
    }

    @Override
    public void queryRechargeOrder(Map<String, String> params, BusinessCallback<ApiResult> callback) {
        post("queryRechargeOrder", params, new ApiResult(), callback);
    }

    @Override
    public void sendSmsCode(Map<String, String> params, BusinessCallback<ApiResult> callback) {
        post("sendSmsCode", params, new ApiResult(), callback);
    }

    @Override
    public void verifySmsCode(Map<String, String> params, BusinessCallback<SessionResult> callback) {
        post("verifySmsCode", params, new SessionResult(), callback);
    }

    @Override
    public void setPayPassword(Map<String, String> params, BusinessCallback<ApiResult> callback) {
        post("setPayPassword", params, new ApiResult(), callback);
    }

    /**
     * The fields every request carries; the call's own parameters win over them.
     */
    private Map<String, String> withCommonFields(Map<String, String> params) {
        // Reads the SDK's init and login results and calls their getters directly, so both must be
        // non-null objects before any call is made.
        TalvaviaSdkImpl sdk = TalvaviaSdkImpl.getInstance();
        InitResult initResult = sdk.getInitResult();
        Map<String, String> all = new HashMap<>();
        // Only the Android id is null-checked here; request() sends any other null value as empty
        // text.
        all.put("androidid", sdk.getAndroidId() == null ? "" : sdk.getAndroidId());
        all.put("imei", sdk.getImei());
        all.put("oaid", sdk.getOaid());
        all.put("gameversion", sdk.getGameVersion());
        all.put("extrainfo", sdk.getExtraInfo());
        all.put("cpid", initResult.getCpId());
        all.put("gameid", initResult.getGameId());
        LoginResult loginResult = sdk.getLoginResult();
        // The last login's uid and token go along after a log-out too, so its report is accepted.
        if (loginResult.getUid() != null && loginResult.getToken() != null) {
            all.put("uid", loginResult.getUid());
            all.put("token", loginResult.getToken());
        }
        // putAll runs last, so a caller's key replaces the common one; for example, params {"uid":
        // "42"} send uid 42 even when a different user is logged in.
        if (params != null) {
            all.putAll(params);
        }
        return all;
    }

    private <T extends ApiResult> void post(final String path, Map<String, String> params, final T result, final BusinessCallback<T> callback) {
        // The body is built on the calling thread before the hand-off, so it reflects the SDK
        // state at the moment of the call.
        final Map<String, String> body = withCommonFields(params);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // parse() throws on a body that is not JSON or lacks an integer code, and such
                    // answers are reported like network errors.
                    result.parse(request(path, body));
                } catch (Exception e) {
                    LogHelper.w(TAG, e);
                    // setFailure resets the code to -1 and replaces the message, but keeps any
                    // data already parsed before the exception.
                    result.setFailure("网络异常，请稍后重试");
                }
                // The result is delivered on the main thread in both the success and the failure
                // case.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds an application/x-www-form-urlencoded body, with pairs joined by '&' in the map's
     * iteration order and null values sent as empty; for example, {"a": "x y"} becomes "a=x+y".
     */
    private String request(String path, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + path).openConnection();
        try {
            // Allows ten seconds to connect and ten to read; a timeout throws, and post() turns
            // that into a failed result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 fails the call, even another 2xx such as 201, and the
            // error body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Collects the whole answer in 4 KB chunks before decoding it, so a multi-byte
            // character split across two chunks still decodes correctly.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on every thrown exception, so the connection is released either
            // way.
            connection.disconnect();
        }
    }
}
