/*
 * Starts the TCP connect-and-authenticate step for a user without blocking the UI thread, and
 * provides a helper that logs both to logcat and to a file.
 */
package com.moe.network.v1;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.moe.network.client.ClientManager;

public class ImClient {

    public static void login(AuthUser mAuthUser) {
        Log.i("TCP-login", mAuthUser.toString());
        // On the main thread, each call spawns a new thread; on any other thread, the connect runs
        // synchronously on the caller.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loginAsync(mAuthUser);
                }
            }).start();
        } else {
            loginAsync(mAuthUser);
        }
    }

    private static void loginAsync(AuthUser authUser) {
        // Skips connecting when neither an openId nor an account is present.
        if (TextUtils.isEmpty(authUser.getOpenId()) && TextUtils.isEmpty(authUser.getAccount()))
            return;

        ClientManager.getClient().connectAndAuth(authUser);
    }

    public static void log(String tag, String msg) {
        LogUtils.i(tag, msg);
        LogUtils.file(tag, msg);
    }
}
