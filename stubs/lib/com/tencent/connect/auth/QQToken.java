// Stand-in for the Tencent QQ SDK (a sign-in service, not rebuilt): the session token holder.
package com.tencent.connect.auth;

public class QQToken {
    public String accessToken;
    public String openId;
}
