/*
 * Adapts QQ SDK request callbacks to a QqLoginListener by printing each outcome to standard output
 * and then forwarding it. A completed request becomes onLoginSuccess with an empty id, and every
 * error callback except the malformed URL one becomes onLoginFail.
 */
package com.moe.www.fragment.easylogin;

import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

class BaseApiListener implements IRequestListener {

    /**
     * Receives every forwarded result. The constructor does not check it, so a null listener fails
     * on the first callback that forwards.
     */
    private QqLoginListener loginListener;

    public BaseApiListener(QqLoginListener listener) {
        loginListener = listener;
    }

    @Override
    public void onComplete(JSONObject jsonObject) {
        System.out.println("qq login : BaseApiListener onComplete -- >  jsonObject :" + jsonObject);
        // The response JSON is only printed, and the success call always passes an empty string as
        // the id.
        loginListener.onLoginSuccess("");
    }

    @Override
    public void onIOException(IOException e) {
        System.out.println("qq login : BaseApiListener onIOException -- > ");
        loginListener.onLoginFail();
    }

    @Override
    public void onMalformedURLException(MalformedURLException e) {
        // Unlike the other error callbacks, this one does not notify loginListener, so the caller
        // hears neither success nor failure.
        System.out.println("qq login : BaseApiListener onMalformedURLException -- > ");
    }

    @Override
    public void onJSONException(JSONException e) {
        System.out.println("qq login : BaseApiListener onJSONException -- > ");
        loginListener.onLoginFail();
    }

    @Override
    public void onConnectTimeoutException(ConnectTimeoutException e) {
        System.out.println("qq login : BaseApiListener onConnectTimeoutException -- > ");
        loginListener.onLoginFail();
    }

    @Override
    public void onSocketTimeoutException(SocketTimeoutException e) {
        System.out.println("qq login : BaseApiListener onSocketTimeoutException -- > ");
        loginListener.onLoginFail();
    }

    @Override
    public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {
        System.out.println("qq login : BaseApiListener onNetworkUnavailableException -- > ");
        loginListener.onLoginFail();
    }

    @Override
    public void onHttpStatusException(HttpUtils.HttpStatusException e) {
        System.out.println("qq login : BaseApiListener onHttpStatusException -- > ");
        loginListener.onLoginFail();
    }

    @Override
    public void onUnknowException(Exception e) {
        System.out.println("qq login : BaseApiListener onUnknowException -- > ");
        loginListener.onLoginFail();
    }
}
