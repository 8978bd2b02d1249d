/*
 * Holds one entry of the room list; ModelParser.buildRoom loads the stored entry for a message's
 * room, or makes a new one, and brings its title, preview and counts up to date.
 */
package com.db.model;

/**
 * One entry of the room list. rid is the friend's id (type 1) or the group's id (type 2).
 */
public class MRoom {
    private String loginUserId;
    private String rid;
    private int type;
    private String title;
    private String avatar;
    /**
     * Preview text: a fixed label for media, transfer and red-packet kinds, else the message
     * content.
     */
    private String content;
    private long time;
    /**
     * Raised by one for each message from someone else while the room is not the current one, and
     * reset to 0 when it is.
     */
    private int unread;
    /**
     * Set for a group text that contains "@" and the user's own nickname; cleared, with unread,
     * when the room is the current one.
     */
    private boolean isAt;
    private boolean makeTop;
    /** 1 on, -1 off. */
    private int makeMute;

    public String getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public boolean getIsAt() {
        return isAt;
    }

    public void setIsAt(boolean isAt) {
        this.isAt = isAt;
    }

    public boolean getMakeTop() {
        return makeTop;
    }

    public void setMakeTop(boolean makeTop) {
        this.makeTop = makeTop;
    }

    public int getMakeMute() {
        return makeMute;
    }

    public void setMakeMute(int makeMute) {
        this.makeMute = makeMute;
    }

    @Override
    public String toString() {
        // Leaves out loginUserId, avatar and makeMute.
        return "MRoom{rid=" + rid + ", type=" + type + ", title=" + title + ", content=" + content
                + ", time=" + time + ", unread=" + unread + ", isAt=" + isAt + ", makeTop=" + makeTop + "}";
    }
}
