/*
 * Handles the result of a QQ login dialog. On completion it checks the JSON, stores the access
 * token and open id on the Tencent instance, then requests the user's profile with a nested
 * listener. The profile callback works on a new thread and turns nickname and gender into values
 * for ThirdPartLoginUtil.checkOpenID, passing along the open id and avatar URL. Errors and
 * cancellation of the login itself go to loginListener, while the success path ends at checkOpenID
 * rather than at loginListener.
 */
package com.moe.www.fragment.easylogin;

import android.text.TextUtils;

import com.moe.core.utils.dialog.DialogUtil;
import com.moe.www.activity.BaseActivity;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUiListener implements IUiListener {

    private BaseActivity activity;
    public QqLoginListener loginListener;
    /**
     * Must be set through setTencent before onComplete runs, since the token is stored on it and
     * the profile request reads its QQ token.
     */
    private Tencent tencent;


    public BaseUiListener(BaseActivity activity, QqLoginListener loginListener) {
        this.activity = activity;
        this.loginListener = loginListener;
    }

    public void setTencent(Tencent tencent) {
        this.tencent = tencent;
    }

    @Override
    public void onComplete(Object response) {
        try {
            if (response == null) {
                DialogUtil.showResultDialog(activity, "返回为空", "登录失败");
                return;
            }
            JSONObject jsonObject = (JSONObject) response;
            // A non-null but empty JSON object is reported the same way as a null response.
            if (jsonObject != null && jsonObject.length() == 0) {
                DialogUtil.showResultDialog(activity, "返回为空", "登录失败");
                return;
            }

            // A missing openid throws JSONException, which is caught at the end of this method, so
            // the login then ends with only a stack trace and no callback.
            final String openid = jsonObject.getString("openid");
            // the response carries the access token, so only its presence is logged
            System.out.println("qq login : BaseUiListener onComplete -- > json received");
            System.out.println("qq login : BaseUiListener onComplete -- > openid :" + openid);

            // The token is stored first because the profile request below is built from
            // tencent.getQQToken().
            initOpenidAndToken(jsonObject);

            IUiListener listener = new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    // The profile is processed on a new thread, so checkOpenID runs off the
                    // callback thread.
                    new Thread(){

                        @Override
                        public void run() {
                            JSONObject infoJson = (JSONObject) response;
                            // Responses without figureurl are ignored, and nothing further happens
                            // for them.
                            if(infoJson.has("figureurl")){

                                try {
                                    System.out.println(" info json : " + infoJson);
                                    //head img
                                    String img = infoJson.getString("figureurl_qq_2");
                                    System.out.println(" head img : " + img);
                                    // name
                                    String name = infoJson.getString("nickname");
                                    // sex
                                    String sex = infoJson.getString("gender");
                                    // Gender becomes 1 only when the field equals the compared
                                    // literal; any other value, including an empty one, keeps 2.
                                    int sexCode = 2;
                                    if (TextUtils.equals("女" , sex)) {
                                        sexCode = 1;
                                    } else {
                                        System.out.println("不男不女的，默认男");
                                    }
                                    if (TextUtils.isEmpty(name)) {
                                        // An empty nickname is replaced by the fixed prefix plus
                                        // the current time in milliseconds, giving each such user
                                        // a distinct name.
                                        name = "QQ用户" + System.currentTimeMillis();
                                    }

                                    ThirdPartLoginUtil.checkOpenID(activity, openid, img, name, sexCode);

                                } catch (JSONException e) {
                                    System.out.println("QQ 数据 解析错误 ： " + e.getMessage());
                                }

                            }
                        }
                    }.start();
                }

                // Failure or cancellation of the profile request is ignored, so the login stops
                // without notice in those cases.
                @Override
                public void onError(UiError e) {
                }

                @Override
                public void onCancel() {
                }
            };
            UserInfo mInfo = new UserInfo(activity, tencent.getQQToken());
            mInfo.getUserInfo(listener);

            System.out.println("qq login :  -- > mInfo : ");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void onError(UiError e) {
        System.out.println("qq login : BaseUiListener onError -- > ");
        loginListener.onLoginFail();
    }

    @Override
    public void onCancel() {
        System.out.println("qq login : BaseUiListener onCancel -- > ");
        loginListener.onCancel();
    }

    /**
     * Sets the token and open id only when all three fields are non-empty. A missing field throws
     * inside the try and is swallowed, leaving tencent unchanged.
     */
    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);
            }
        } catch(Exception e) {
        }
    }

    private void downloadFile(String openid, String url, String name, int sex) {
    }

    private void goRegistQqUser(String openId, String nickName, String imageUrl, int sex) {
    }
}
