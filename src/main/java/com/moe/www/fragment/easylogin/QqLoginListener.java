/*
 * Callbacks by which QQ login code reports success, failure or cancellation to its caller.
 */
package com.moe.www.fragment.easylogin;

public interface QqLoginListener {
    //登录回调接口
    void onLoginSuccess(String userid);
    void onLoginSuccess(String openId, String borthDay);
    void onLoginFail();
    void onCancel();
}
