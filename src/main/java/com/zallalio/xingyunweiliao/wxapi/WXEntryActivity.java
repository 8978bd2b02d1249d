/*
 * Handles the WeChat OpenSDK login callback: the activity registers with the SDK, passes its
 * intent to it, and receives the auth response in onResp. A successful response's code is
 * exchanged over HTTP for an access token and open id. The user profile is then fetched and handed
 * to ThirdPartLoginUtil.checkOpenID; each HTTP step runs on its own new thread, started from the
 * step before it. Outcomes reach the rest of the app through LiveDataBus WX_SUCCESS and WX_FAIL
 * posts with empty payloads. The activity finishes right after onResp, so the network chain keeps
 * running after it closes.
 */
package com.zallalio.xingyunweiliao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.HTTPUtils;
import com.moe.network.utils.JsonUtils;
import com.moe.network.utils.MapUtils;
import com.moe.www.fragment.BaseFragment;
import com.moe.www.fragment.easylogin.ThirdPartLoginUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	public static void open(BaseFragment f){
		System.out.println("W1XEntryActivity open ---");
		// Starts this activity from the fragment's host activity, with a "me" extra attached.
		Intent intent = new Intent(f.getActivity(), WXEntryActivity.class);
		intent.putExtra("me", "1");
        f.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The API is created and registered with the same app id. handleIntent then dispatches to
		// onReq or onResp on this activity.
		api = WXAPIFactory.createWXAPI(this, "1", true);
        api.registerApp("1");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This is needed when an existing instance receives a new intent, so that response still
		// reaches onResp.
		api.handleIntent(intent, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerApp call in onCreate.
		api.unregisterApp();
	}

	@Override
	public void onReq(BaseReq baseReq) { }

	@Override
	public void onResp(BaseResp baseResp) {
		System.out.println("W1XEntryActivity SETP1 wx---- onResp() - >  baseResp openId: " + baseResp.errStr);
		// Error codes other than these three post nothing; finish runs in every case.
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name()).postValue("");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name()).postValue("");
			break;
		case BaseResp.ErrCode.ERR_OK:
			// The one-time authorization code is what the token endpoint exchanges in
			// getAccessToken.
			String code = ((SendAuth.Resp) baseResp).code;
			System.out.println("SETP2 getCode : " + code);
			getAccessToken(code);
			// WX_SUCCESS is posted as soon as the token thread has been started, before the token
			// or profile arrive, so a later WX_FAIL can follow it.
			LiveDataBus.get().with(ELiveDataBusKey.WX_SUCCESS.name()).postValue("");
			break;
		}
		finish();
	}

	//  获取openId accessToken值用于后期操作
	private void getAccessToken(String param_code) {
		// These are the query parameters for the authorization_code grant; the map is captured by
		// the worker thread.
		Map<String, String> params = new HashMap<>();
		params.put("appid", "1");
		params.put("secret", "1");
		params.put("code", param_code);
		params.put("grant_type", "authorization_code");
		System.out.println("STEP3 getAccessToken ");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = "https://api.weixin.qq.com/sns/oauth2/access_token";
					System.out.println("STEP4 in Thread, url: " + url);
					System.out.println(url);
					String res = HTTPUtils.get(url, params, null);
					System.out.println("STEP5 http get res received");
					if (StringUtils.isNotEmpty(res)) {
						Map<String, Object> map = JsonUtils.toMap(res);
						String access_token = MapUtils.getString(map, "access_token");
						long expires_in = MapUtils.getLongValue(map, "expires_in");
						String refresh_token = MapUtils.getString(map, "refresh_token");
						String openid = MapUtils.getString(map, "openid");
						String scope = MapUtils.getString(map, "scope");
						String unionid = MapUtils.getString(map, "unionid");
						// Only access_token and openid decide whether the profile is fetched; if
						// either is empty, WX_FAIL is posted.
						if (StringUtils.isNotEmpty(access_token) && StringUtils.isNotEmpty(openid)) {
							getUserInfo(access_token, openid);
						} else {
							LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name()).postValue("");
						}
					} else {
						LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name()).postValue("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name()).postValue("");
					finish();
				}
			}
		}).start();
	}

	//  校验token
	@Deprecated
	private void checkToken(String token, String openid) {
		// Checks the token against the auth endpoint. Errcode 0 moves on to getUserInfo; any other
		// code only reads errmsg and posts nothing.
		Map<String, String> params = new HashMap<>();
		params.put("access_token", token);
		params.put("openid", openid);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = "https://api.weixin.qq.com/sns/auth";
					String res = HTTPUtils.get(url, params, null);
					if (StringUtils.isNotEmpty(res)) {
						System.out.println(" checkToken - > " + res);
						Map<String, Object> map = JsonUtils.toMap(res);
						int code = MapUtils.getInteger(map, "errcode");
						if (code == 0) {
							//  如果校验正确可以获取用户信息
							getUserInfo(token, openid);
						} else {
							String errmsg = MapUtils.getString(map, "errmsg");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		}).start();
	}

	///  拿用户信息
	private void getUserInfo(String token, String openid) {
		Map<String, String> params = new HashMap<>();
		params.put("access_token", token);
		params.put("openid", openid);
		System.out.println("STEP6 getUserInfo, openID: " + openid);
		// This third thread is started from the token thread, so the profile request runs
		// independently of it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = "https://api.weixin.qq.com/sns/userinfo";
					String res = HTTPUtils.get(url, params, null);
					System.out.println("STEP7 getUserInfo, res: " + res);
					if (StringUtils.isNotEmpty(res)) {
						Map<String, Object> info = JsonUtils.toMap(res);
						System.out.println("    wx -------- >   res : " + res);
						// This openid comes from the profile reply and shadows the parameter; it
						// is the value checkOpenID receives.
						String openid = MapUtils.getString(info, "openid");
						String nickname = MapUtils.getString(info, "nickname");
						int sex = MapUtils.getInteger(info, "sex");
						String province = MapUtils.getString(info, "province");
						String city = MapUtils.getString(info, "city");
						String country = MapUtils.getString(info, "country");
						String headimgurl = MapUtils.getString(info, "headimgurl");
						String unionid = MapUtils.getString(info, "unionid");
						// The activity is passed as the context even though finish was already
						// called from onResp.
						ThirdPartLoginUtil.checkOpenID(WXEntryActivity.this, openid, headimgurl, nickname, sex);//3rd方式登录
					} else {
						LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name()).postValue("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a parse failure, posts WX_FAIL, the same result as
					// an empty reply.
					LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name()).postValue("");
					finish();
				}
			}
		}).start();
	}

}
