// Stand-in for the Tencent QQ SDK (a sign-in service, not rebuilt): neither the QQ app nor QQ's
// servers exist here: a login's authorization screen closes with no data, and a result handed on
// is reported to the listener as a failure.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.AssistActivity;

public class Tencent {
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Opens QQ's authorization screen; its result (none here) comes back to the activity as 11101. */
    public int login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent(activity, AssistActivity.class), 11101);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(-1, "QQ 登录不可用", "QQ sign-in is not available here"));
        }
        return false;
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }
}
