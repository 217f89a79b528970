/*
 * Adapts the ShunbgnSdk client to the AbsSDKPlugin bridge. onApplicationCreate reads appid,
 * platform_id and signkey from the SDK params JSON, and onCreate registers the login, logout and
 * exit listeners and starts SDK init. A login made before init succeeds is stored in
 * loginAfterInit and replayed from the init callback. A successful SDK login is not reported
 * straight away: its token is first checked against the server on a worker thread, and only then
 * are login success and the floating button produced. The token kept in mResultToken is reused by
 * pay requests and role uploads, and role data is signed with an MD5 of sorted parameters plus
 * signkey.
 */
package com.zenvoza.usdk.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.IExitGameListener;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.bridge.AbsSDKPlugin;
import com.talvavia.sdk.witgame.ShunbgnSdk;
import com.talvavia.sdk.witgame.ShunbgnSdkListener;
import com.talvavia.sdk.witgame.entity.ExitResult;
import com.talvavia.sdk.witgame.entity.InitResult;
import com.talvavia.sdk.witgame.entity.LoginResult;
import com.talvavia.sdk.witgame.entity.LogoutResult;
import com.talvavia.sdk.witgame.entity.NormalResult;
import com.talvavia.sdk.witgame.entity.PayResult;
import com.talvavia.sdk.witgame.entity.RoleData;
import com.talvavia.sdk.witgame.ui.widget.FloatView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QiQiYouSDKPlugin extends AbsSDKPlugin {
	
	
	/**
	 * Filled from the SDK params JSON; a field stays null if its key, or an earlier one, is
	 * missing.
	 */
	private String appid;
	private String platform_id;
	private String signkey;
	
	/**
	 * Defaults that onSubmitGameInfo keeps or replaces; the names also act as fallbacks when a
	 * later submission leaves them empty.
	 */
	private String serverId = "1";
	private String roleLevel = "1";
	private String roleId = "";
	private String roleName = "";
	private String serverName = "1";
	private boolean isInited;
	/** The activity whose login waits for the init that the login started again. */
	private Activity loginAfterInit;
	
	/**
	 * Token from the latest successful SDK login, reused in requestPayData and uploadRole; empty
	 * until a login succeeds.
	 */
	private String mResultToken = "";

	public QiQiYouSDKPlugin(Context ctx) {
		super(ctx);
	}

	@Override
	public void onApplicationCreate(Application app) {
		String sdkParamsStr = this.getSDKParams();		
		try {
			// getString throws on the first missing key and the rest are skipped, so a JSON
			// without "signkey" still sets appid and platform_id.
			JSONObject job = new JSONObject(sdkParamsStr);
			appid = job.getString("appid");			
			platform_id = job.getString("platform_id");
			signkey = job.getString("signkey");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ShunbgnSdk.getInstance().initAliBaichuan(app); 
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);

		doSDKInit(activity);
	}

	/**
	 * Runs again from login when init has not succeeded, so the listeners are registered once more
	 * and initSdk is called again.
	 */
	private void doSDKInit(Activity activity) {
		ShunbgnSdk.getInstance().setLoginListener(new ShunbgnSdkListener.LoginListener() {
			@Override
			public void onLoginCallBack(LoginResult result) {
				Log.e("cgxsdk", "====== "+result.toString());
				// 登录成功后调用后台接口验证token，验证通过再回调游戏接口表示最终登录成功
				if(result.isSeccuss()){
					// The token is stored before verification, so it stays set even if the server
					// check then fails.
					mResultToken = result.getToken();
					tokenCheck(activity, result.getUid(), result.getToken());
				}else {
					// A cancel reports the status description instead of the error message.
					if(result.getStatus() == LoginResult.Status.CANCEL){
						notifyLoginFailed(LoginResult.Status.CANCEL.desc());
					}else {
						notifyLoginFailed(result.getErrorMsg());
					}
				}
			}
		});
		
		ShunbgnSdk.getInstance().setLogoutListener(new ShunbgnSdkListener.LogoutListener() {
			@Override
			public void onLogoutCallBack(LogoutResult result) {
				// 一般情况下，我们需要注销当前游戏角色，并重启APP
				restartApp(mContext);
			}
		});
		
		ShunbgnSdk.getInstance().setExitListener(new ShunbgnSdkListener.ExitListener() {
			@Override
			public void onExitCallBack(ExitResult result) {
				Log.i("cgxsdk", result.toString());
			}
		}); 
		
		ShunbgnSdk.getInstance().initSdk(activity, new ShunbgnSdkListener.InitListener() {
			
			@Override
			public void onInitCallBack(InitResult result) {
				if(result.isSeccuss()){
					Log.i("cgxsdk", "初始化成功！");
					// On success, a login that was waiting opens its dialog on the stored
					// activity; on failure, that waiting login is reported as failed. Either way
					// loginAfterInit is cleared so a later init callback does not act on it again.
					isInited = true;
					if(loginAfterInit != null){
						ShunbgnSdk.getInstance().showLoginDialog(loginAfterInit, true);
					}
				}else {
					Log.i("cgxsdk", result.getErrorMsg());
					if(loginAfterInit != null){
						notifyLoginFailed(result.getErrorMsg());
					}
				}
				loginAfterInit = null;
			}
		});
		
	}

	@Override
	public void login(Activity activity) {
		// Before init succeeds the dialog cannot be shown, so the activity is stored and opened
		// from the init callback.
		if(isInited){
			ShunbgnSdk.getInstance().showLoginDialog(activity, true);
		}else {
			loginAfterInit = activity;
			doSDKInit(activity);
		}
	}

	private void tokenCheck(final Activity activity, final String uid, final String token) {
		// The server check runs off the main thread; the login callbacks are therefore fired from
		// this worker thread, and only the view work is moved back with runOnUiThread.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The request carries the raw SDK uid, while the reported user id is the one
					// derived from it unless the server returns its own unique key.
					final String userid = createUSDKUserId(uid);
					Hashtable<String, Object> params = new Hashtable<String, Object>();
					params.put("userid", uid);
					params.put("token", token);
					
					TokenVerifyResponse resp = tokenVerify(activity,userid, params);
					if (resp != null) {
						if (resp.isSuccess()) {
							//校验token成功, 调用登录成功回调方法
							UserInfo ui = null;
							// An empty unique key from the server falls back to the derived id, so
							// UserInfo never takes an empty key from the response.
							if(TextUtils.isEmpty(resp.uSdkUniqueKey)) {
								ui = new UserInfo(userid, resp.uSdkToken);
							}else {
								ui = new UserInfo(resp.uSdkUniqueKey, resp.uSdkToken);
							}
							setCurrentUser(ui);
							notifyLoginSuccess(ui);
							
							//添加悬浮按钮
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									LinearLayout.LayoutParams param =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									FloatView floatView = new FloatView(activity);
									// Views may only be added on the UI thread, which is why this
									// runs inside runOnUiThread.
									activity.addContentView(floatView,param);
								}
							}); 
							
						} else {
							//token验证失败
							showMsg(resp.getRespMsg());
							
							notifyLoginFailed(resp.getRespMsg());
						}
					}else{
						notifyLoginFailed("登录失败...");
					}
				} catch (Exception e) {
					e.printStackTrace();
					notifyLoginFailed("登录失败..");
				}
				
			}
		});
		thread.start();
	}
	
	@Override
	public PayResponse requestPayData(PayParams payParams) {
		// Stamps the login token into ext1 before the base class builds the pay request.
		payParams.setExt1(mResultToken);
		
		return super.requestPayData(payParams);
	}
	
	/**支付*/
	@Override
	public void pay(final Activity activity, final PayParams payParams) {
		String payData = payParams.getServerPayData();
		// Pay needs the server-built JSON; without it the purchase fails before the SDK is called.
		if(TextUtils.isEmpty(payData)) {
			notifyPayFailed("支付失败.");
			return;
		}
		
		try {
			// Any missing key or wrong type throws and is reported as a generic pay failure; fee
			// and timestamp are read as ints and the signature comes from the "sing" key.
			JSONObject job = new JSONObject(payData);
			int fee = job.getInt("fee");
			String token = job.getString("token");
			String model = job.getString("model");
			String cpid = job.getString("cpid");
			String gameid = job.getString("gameid");
			String cporder = job.getString("cporder");
			String goodsname = job.getString("goodsname");
			int timestamp = job.getInt("timestamp");
			String cp_role_id = job.getString("cp_role_id");
			String cp_server_id = job.getString("cp_server_id");
			
			String ext = job.getString("ext"); // 透传数据
			String sign = job.getString("sing"); 
			
			// Fully qualified because the bridge PayParams already uses the simple name in this
			// file.
			com.talvavia.sdk.witgame.entity.PayParams params = new com.talvavia.sdk.witgame.entity.PayParams();
			params.setToken(token);
			params.setModel(model);
			params.setCpId(cpid);
			params.setGameId(gameid);
			params.setCpOrder(cporder);
			params.setGoodsName(goodsname);
			params.setFee(fee);
			params.setTimestamp(timestamp);
			params.setRoleId(cp_role_id);
			params.setServerId(cp_server_id);
			params.setSign(sign);
			params.setExt(ext);
			
			ShunbgnSdk.getInstance().pay(activity, params,  new ShunbgnSdkListener.PayListener(){

				@Override
				public void onPayCallBack(PayResult result) {
					if(result.isSeccuss()){
						notifyPaySuccess();
					}else {
						notifyPayFailed("支付失败："+result.getErrorMsg());
					}
				}
				
			});
			
			
		} catch (Exception e) {
			e.printStackTrace();
			notifyPayFailed("支付失败.");
		} 
	}
	

	@Override
	public void onSubmitGameInfo(GameInfo gameInfo) {
		//加载数据
		try{
			// A throwing getter leaves the previous value in place.
			serverId = gameInfo.getServerId();
		}catch(Exception ex){}
		try{
			roleLevel = gameInfo.getRoleLevel();
		}catch(Exception ex){}
		// Empty values keep what was there: a first submission with roleId "42" and no name sets
		// roleName to "42". serverName keeps its last value, "1" at first, and falls back to
		// serverId only when that value is empty.
		roleId = TextUtils.isEmpty(gameInfo.getRoleId()) ? roleId : gameInfo.getRoleId();
		roleName = TextUtils.isEmpty(gameInfo.getRoldName()) ? (TextUtils.isEmpty(roleName) ? roleId : roleName) : gameInfo.getRoldName();
		serverName = TextUtils.isEmpty(gameInfo.getServerName()) ? (TextUtils.isEmpty(serverName) ? (""+serverId) : serverName) : gameInfo.getServerName();
		
		Log.i("cgxsdk", "提交角色信息：serverId = "+serverId+",roleId = "+roleId+",roleName="+roleName+",serverName="+serverName+",roleLevel="+roleLevel);
		RoleData roleInfo = new RoleData();
		// setSign's argument is evaluated after the earlier setters in the chain have run, so the
		// signature covers those values; the timestamp is in whole seconds.
		roleInfo.setCpId(platform_id).setGameId(appid).setToken(mResultToken)
		.setRoleId(roleId).setRoleName(roleName).setLevel(roleLevel).setVip("1")
		.setServerId(serverId).setServerName(serverName).setExt("你的透传数据")
		.setTimesTamp((int)(System.currentTimeMillis()/1000)).setSign(signData(roleInfo,signkey));
		
		// The upload result is only logged; nothing is retried or reported to the game.
		ShunbgnSdk.getInstance().uploadRole(roleInfo, new ShunbgnSdkListener.NormalListener() {
			
			@Override
			public void onCallBack(NormalResult result) {
				Log.i("cgxsdk", result.toString());
			}
		});
	}

	@Override
	public void exit(Activity activity, GameInfo gameInfo, IExitGameListener exitListener) {
		// The outcome arrives in the ExitListener registered in doSDKInit, which only logs it.
		ShunbgnSdk.getInstance().showExitDialog(activity);
	}
	
	@Override
	public void onResume(Activity activity){
		super.onResume(activity);
		ShunbgnSdk.getInstance().onResume(activity); 
	}
	
	@Override
	public void onPause(Activity activity){
		super.onPause(activity);
		ShunbgnSdk.getInstance().onPause(activity); 
	}
	
	private String signData(RoleData roleData, String signKey) {
		// "sign" and "ext" are removed before signing, so the signature does not depend on the
		// pass-through text or on a previous signature.
		Map<String, String> map = roleData.toParamsMap();
		map.remove("sign");
		map.remove("ext");
		List<String> keys = new ArrayList<String>();
		for (String key : map.keySet())
			keys.add(key);
		// Sorting by String.compareTo orders the keys by UTF-16 code units, so "gameId" comes
		// before "level" and "roleId".
		Collections.sort(keys, new Comparator<String>() {

			@Override
			public int compare(String t1, String t2) {
				return t1.compareTo(t2);
			}
		});
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			// Every pair, the last included, ends with "&", and the key is appended right after
			// it: map {a=1, b=2} with key K hashes "a=1&b=2&K".
			sb.append(key + "=" + map.get(key) + "&");
		}
		// 日志中不输出签名密钥
		Log.i("cgxsdk", "StringBuilder = "+sb.toString());
		sb.append(signKey);
		 return md5Data(sb.toString());
	}
	
	/**
	 * MD5摘要方式
	 */
	private String md5Data(String bytes) {
		if (bytes == null || bytes.trim().length() == 0) { 
			throw new IllegalArgumentException("data is illegal"); 
		} 
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes.getBytes("UTF-8"));
			byte[] result = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte each : result) {
				// Masking with 0xff turns negative bytes into 0–255 before conversion, and single
				// digits are padded, so 0x0f gives "0f" and the result is always 32 lowercase hex
				// characters.
				int val = each&0xff;
				String hex = Integer.toHexString(val);
				if (hex.length() == 1) {
					sb.append("0");
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (Exception e) {
			// After a digest or encoding error the method returns an empty string instead of
			// throwing.
			e.printStackTrace();
		} 
		return "";
	}

}
