/*
 * Holds one row of the groups table for the logged-in user, filled and stored by MGroupService;
 * the three flags are kept there as 1 or 0 and read back as true only for 1.
 */
package com.db.model;

public class MGroup {
    /**
     * The table's _id, set when MGroupService reads a row; its write leaves it out, so a value set
     * here is not stored.
     */
    private Long id;
    private String loginUserId;
    private String gid;
    private String name;
    private String announcement;
    private boolean makeTop;
    private boolean bannedAddFriend;
    private boolean banned;
    /**
     * Stored as total_count; nothing in MGroupService derives it from the group_member rows.
     */
    private int totalCount;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public boolean getMakeTop() {
        return makeTop;
    }

    public void setMakeTop(boolean makeTop) {
        this.makeTop = makeTop;
    }

    public boolean getBannedAddFriend() {
        return bannedAddFriend;
    }

    public void setBannedAddFriend(boolean bannedAddFriend) {
        this.bannedAddFriend = bannedAddFriend;
    }

    public boolean getBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
