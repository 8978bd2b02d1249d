/*
 * Holds one chat message as MMessageService stores it, one row per mid. Equality and hashing use
 * mid alone, so a re-read or resent copy matches the one already in a list or set whatever its
 * state or content. ModelParser.roomId derives indexKey from type, fromId and toId when it is
 * missing, and ModelParser.buildRoom turns a message into its room's preview.
 */
package com.db.model;

import android.text.TextUtils;

/**
 * One chat message. type: 1 personal, 2 group. state: 1 sending, 2 sent, 4 failed. indexKey is the
 * room the message belongs to (the friend's id or the group's id).
 */
public class MMessage {
    private String loginUserId;
    private String mid;
    private String fromId;
    private String toId;
    private String indexKey;
    private String content;
    private int type;
    /**
     * Kind of content: ModelParser shows 2, 3, 4, 161 and 162 to 165 as fixed preview labels,
     * treats 1 as text when looking for mentions, and builds no room for -10.
     */
    private int msgType;
    private int state;
    private long time;
    private int hasRead;
    /**
     * Sender's name and avatar carried with the message; buildRoom takes the room title from
     * these, and the avatar if the room has none, when the sender is not a stored friend.
     */
    private String mextFromName;
    private String mextFromAvatar;
    private String tips;

    public String getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getIndexKey() {
        return indexKey;
    }

    public void setIndexKey(String indexKey) {
        this.indexKey = indexKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getHasRead() {
        return hasRead;
    }

    public void setHasRead(int hasRead) {
        this.hasRead = hasRead;
    }

    public String getMextFromName() {
        return mextFromName;
    }

    public void setMextFromName(String mextFromName) {
        this.mextFromName = mextFromName;
    }

    public String getMextFromAvatar() {
        return mextFromAvatar;
    }

    public void setMextFromAvatar(String mextFromAvatar) {
        this.mextFromAvatar = mextFromAvatar;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    @Override
    public boolean equals(Object o) {
        // Two messages whose mid is null are equal here, since TextUtils.equals treats two nulls
        // as equal.
        return o instanceof MMessage && TextUtils.equals(mid, ((MMessage) o).mid);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null mid hashes to 0, like every other null-mid message.
        return mid == null ? 0 : mid.hashCode();
    }

    @Override
    public String toString() {
        return "MMessage{mid=" + mid + ", fromId=" + fromId + ", toId=" + toId + ", indexKey=" + indexKey
                + ", type=" + type + ", msgType=" + msgType + ", state=" + state + ", time=" + time
                + ", hasRead=" + hasRead + ", content=" + content + "}";
    }
}
