/*
 * Holds one user's login credentials and auto-login choice, and stores them as a single Parcelable
 * under the AUTH_USER key in the default MMKV store. getAuthUser loads the stored copy or a blank
 * one, setters change fields, and nothing is persisted until save writes the whole object back.
 * writeToParcel and the Parcel constructor define the stored layout, so they must list the fields
 * in the same order.
 */
package com.moe.network.v1;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.moe.network.bean.UserInfoBean;
import com.tencent.mmkv.MMKV;

public class AuthUser implements Parcelable {

    public enum AuthType{
        ACCOUNT,PHONE,WX,QQ
    }

    public static final String AUTH_USER = "auth_user";

    private String account;

    private String password;

    private String openId;

    private boolean autoLogin;

    private String lastUserid;

    private AuthType authType;

    /**
     * Falls back to a blank instance, with every field null and autoLogin false, when nothing has
     * been stored yet.
     */
    public static AuthUser getAuthUser() {
        AuthUser authUser = MMKV.defaultMMKV().decodeParcelable(AUTH_USER, AuthUser.class);
        if (authUser == null) {
            authUser = new AuthUser();
        }
        return authUser;
    }

    /**
     * Runs the load, change, save cycle, clearing openId and password but keeping account and
     * lastUserid, so the account can still be prefilled afterwards.
     */
    public static void clearUserToken() {
        AuthUser authUser = getAuthUser();
        authUser.setAutoLogin(false);

        authUser.setAuthType(AuthType.ACCOUNT);
        authUser.setOpenId("");
        authUser.setPassword("");

        authUser.save();
    }

    public String getLastUserid() {
        return lastUserid;
    }

    public void setLastUserid(String lastUserid) {
        this.lastUserid = lastUserid;
    }

    public void save() {
        MMKV.defaultMMKV().encode(AUTH_USER, this);
    }

    /**
     * Auto-login needs the flag plus usable credentials: a non-empty openId alone is enough,
     * otherwise both account and password must be non-empty; e.g. autoLogin true with an account
     * but an empty password returns false.
     */
    public boolean isAutoLogin() {
        if (!autoLogin)
            return false;

        // Open Id登录，判断OpenId是否为空
        if (!TextUtils.isEmpty(openId))
            return true;

        // 用户名登录，不为空即可
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password))
            return true;

        return false;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean isPhone() {
        if (TextUtils.isEmpty(account))
            return false;

        // Matches only 11-character strings: a three-digit prefix from the listed ranges followed
        // by exactly eight digits.
        String reg = "^((13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(17[0-9])|(18[0,5-9]))\\d{8}$";
        return account.matches(reg);
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public boolean isAccount() {
        return !TextUtils.isEmpty(account);
    }

    /**
     * Maps a null or empty account to an empty string, so this getter, unlike the others, never
     * returns null.
     */
    public String getAccount() {
        if (TextUtils.isEmpty(account))
            return "";
        return account;
    }

    public void setAccount(String account) {
        // Also sets UserInfoBean's id, which PingThread.check must see as non-empty before it
        // sends any ping.
        UserInfoBean.setId(account);
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public AuthUser() {
        super();
    }

    @Override
    public String toString() {
        // 密码不输出明文，避免写入日志
        return "AuthUser{" +
                "account='" + account + '\'' +
                ", password='" + (password == null ? null : "***") + '\'' +
                ", openId='" + openId + '\'' +
                ", autoLogin=" + autoLogin +
                ", lastUserid='" + lastUserid + '\'' +
                ", authType=" + authType +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.account);
        dest.writeString(this.password);
        dest.writeString(this.openId);
        dest.writeByte(this.autoLogin ? (byte) 1 : (byte) 0);
        dest.writeString(this.lastUserid);
        // Stores the enum by ordinal, with -1 for null; reordering or inserting AuthType constants
        // changes what previously saved data decodes to.
        dest.writeInt(this.authType == null ? -1 : this.authType.ordinal());
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a new field must be appended
     * in both places.
     */
    protected AuthUser(Parcel in) {
        this.account = in.readString();
        this.password = in.readString();
        this.openId = in.readString();
        this.autoLogin = in.readByte() != 0;
        this.lastUserid = in.readString();
        int tmpAuthType = in.readInt();
        this.authType = tmpAuthType == -1 ? null : AuthType.values()[tmpAuthType];
    }

    public static final Creator<AuthUser> CREATOR = new Creator<AuthUser>() {
        @Override
        public AuthUser createFromParcel(Parcel source) {
            return new AuthUser(source);
        }

        @Override
        public AuthUser[] newArray(int size) {
            return new AuthUser[size];
        }
    };
}
