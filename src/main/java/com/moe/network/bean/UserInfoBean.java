package com.moe.network.bean;

/**
 * The id of the logged-in user.
 */
public class UserInfoBean {
    private static volatile String id;

    public static String getId() {
        return id;
    }

    public static void setId(String id) {
        UserInfoBean.id = id;
    }
}
