/*
 * Eager singleton whose Tencent instance is created on the first login call and reused by later
 * calls.
 */
package com.moe.www;

import android.app.Activity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

/**
 * Starts a QQ login through the QQ SDK.
 */
public class QqLogin {
    public static final String QQ_APP_ID = "1";
    private static final QqLogin INSTANCE = new QqLogin();

    public Tencent tencent;

    public static QqLogin getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity, IUiListener listener) {
        if (tencent == null) {
            // The application context is passed, not the activity, because the instance outlives
            // this call in a static singleton.
            tencent = Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext());
        }
        tencent.login(activity, "all", listener);
    }
}
