/*
 * Holds one friend row or a searched profile as a plain Serializable value; MFriendService fills
 * and stores it, and ModelParser.parse builds one from a profile reply.
 */
package com.db.model;

import java.io.Serializable;

/**
 * A friend, or a user profile from a search (isFriend false).
 */
public class MFriend implements Serializable {
    private static final long serialVersionUID = 1L;

    private String loginUserId;
    private String fid;
    private String nickname;
    private String avatar;
    /**
     * Sort key: MFriendService lists friends ordered by this, then by nickname.
     */
    private String firstLetter;
    /** The remark the user gave this friend. */
    private String alias;
    /**
     * Not a table column: MFriendService never writes it and sets it true on every row it reads,
     * so only ModelParser.parse can give false.
     */
    private boolean isFriend;

    public String getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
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

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }
}
