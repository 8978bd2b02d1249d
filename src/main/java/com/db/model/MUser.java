/*
 * Holds the profile of the logged-in user, read through MUserService.
 */
package com.db.model;

/**
 * The logged-in user's own profile; loginUserId is the user's id.
 */
public class MUser {
    private String loginUserId;
    /**
     * ModelParser.mentionsMe looks for "@" plus this in group text; when it is empty no message
     * counts as a mention.
     */
    private String nickname;
    private String avatar;
    private String username;
    /**
     * A plain flag here, unlike the 1 or -1 int that rooms and group members use for mute.
     */
    private boolean mute;

    public String getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean getMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
