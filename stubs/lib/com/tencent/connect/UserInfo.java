// Stand-in for the Tencent QQ SDK (a sign-in service, not rebuilt): QQ's profile request cannot
// be made here, so it reports an error.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-1, "QQ 服务不可用", "the QQ service is not available here"));
    }
}
