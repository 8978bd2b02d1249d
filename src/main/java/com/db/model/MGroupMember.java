/*
 * Holds one member of one group, stored by MGroupMemberService under the key of login user, gid
 * and mid.
 */
package com.db.model;

/**
 * grade: 0 member, 1 owner, 2 admin. mute: 1 on, -1 off.
 */
public class MGroupMember {
    /**
     * The row's _id, read back by queries and used to order members of equal grade; write leaves
     * it out.
     */
    private Long id;
    private String loginUserId;
    private String gid;
    private String mid;
    private String name;
    private String avatar;
    /**
     * A new instance starts with grade 0 and mute 0, so it counts as a plain member and its mute
     * is neither on nor off.
     */
    private int grade;
    private int mute;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }
}
