/*
 * Keeps the logged-in user's messages in the message table, each row keyed by user and mid, every
 * access made under the StoreDb.LOCK the other services use. save fills a missing indexKey from
 * ModelParser.roomId before writing, so a room's messages can be found and deleted by that one
 * column. Every read goes through query, ordered by time then _id, and unlike the other services
 * nothing here posts to the bus.
 */
package com.db.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.db.model.MMessage;
import com.db.parser.ModelParser;

import java.util.ArrayList;
import java.util.List;

import static com.db.service.StoreDb.LOCK;
import static com.db.service.StoreDb.db;
import static com.db.service.StoreDb.integer;
import static com.db.service.StoreDb.lng;
import static com.db.service.StoreDb.str;
import static com.db.service.StoreDb.uid;

/**
 * The logged-in user's messages (table message), one row per mid. index_key is the room: the
 * group's id, or the other side's id for a personal message.
 */
public class MMessageService {
    private static final MMessageService INSTANCE = new MMessageService();

    public static MMessageService getInstance() {
        return INSTANCE;
    }

    public MMessage find(String mid) {
        synchronized (LOCK) {
            List<MMessage> list = query("login_user_id = ? AND mid = ?", new String[]{uid(), mid});
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** The room's messages, oldest first. */
    public List<MMessage> findListByIndexKey(String indexKey) {
        synchronized (LOCK) {
            return query("login_user_id = ? AND index_key = ?", new String[]{uid(), indexKey});
        }
    }

    /** The user's own messages still in state 1 (sending), oldest first. */
    public List<MMessage> loadSendingList() {
        synchronized (LOCK) {
            // Both user arguments are uid(): only the user's own outgoing messages still marked 1
            // are returned.
            return query("login_user_id = ? AND from_id = ? AND state = 1", new String[]{uid(), uid()});
        }
    }

    /**
     * Inserts the message or updates the stored one with the same mid. A message without an
     * indexKey gets its room's id.
     */
    public void save(MMessage message) {
        synchronized (LOCK) {
            // For example, a personal message from u2 to the user gets indexKey u2, one the user
            // sends to u2 gets u2 as well, and a group message takes its toId, the group.
            if (TextUtils.isEmpty(message.getIndexKey())) {
                message.setIndexKey(ModelParser.roomId(message));
            }
            // Stamps the caller's object with uid(); the message's own loginUserId is ignored.
            message.setLoginUserId(uid());
            ContentValues values = new ContentValues();
            values.put("login_user_id", uid());
            values.put("mid", message.getMid());
            values.put("from_id", message.getFromId());
            values.put("to_id", message.getToId());
            values.put("index_key", message.getIndexKey());
            values.put("content", message.getContent());
            values.put("type", message.getType());
            values.put("msg_type", message.getMsgType());
            values.put("state", message.getState());
            values.put("time", message.getTime());
            values.put("has_read", message.getHasRead());
            values.put("mext_from_name", message.getMextFromName());
            values.put("mext_from_avatar", message.getMextFromAvatar());
            values.put("tips", message.getTips());
            // The key is user and mid, so saving the same mid again, as when its state goes from 1
            // to 2 or 4, rewrites that row instead of adding one.
            StoreDb.upsert("message", values, "login_user_id = ? AND mid = ?", uid(), message.getMid());
        }
    }

    /** Deletes all messages of the room (a friend's or a group's id). */
    public void deleteMessageListById(String id) {
        synchronized (LOCK) {
            // Matches index_key only, so the same call clears a friend's chat or a group's chat;
            // the room list entry is not touched here.
            db().delete("message", "login_user_id = ? AND index_key = ?", new String[]{uid(), id});
        }
    }

    /** Deletes the group's messages sent by these members. */
    public void deleteGroupMessageById(String gid, List<String> memberIds) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            // One delete per member, outside any transaction; an empty list deletes nothing.
            for (String memberId : memberIds) {
                db.delete("message", "login_user_id = ? AND index_key = ? AND from_id = ?",
                        new String[]{uid(), gid, memberId});
            }
        }
    }

    private List<MMessage> query(String where, String[] args) {
        List<MMessage> list = new ArrayList<>();
        // time, then _id, so messages with the same time keep the order their rows were first
        // stored in.
        try (Cursor c = db().query("message", null, where, args, null, null, "time, _id")) {
            while (c.moveToNext()) {
                MMessage message = new MMessage();
                message.setLoginUserId(str(c, "login_user_id"));
                message.setMid(str(c, "mid"));
                message.setFromId(str(c, "from_id"));
                message.setToId(str(c, "to_id"));
                message.setIndexKey(str(c, "index_key"));
                message.setContent(str(c, "content"));
                message.setType(integer(c, "type"));
                message.setMsgType(integer(c, "msg_type"));
                message.setState(integer(c, "state"));
                message.setTime(lng(c, "time"));
                message.setHasRead(integer(c, "has_read"));
                message.setMextFromName(str(c, "mext_from_name"));
                message.setMextFromAvatar(str(c, "mext_from_avatar"));
                message.setTips(str(c, "tips"));
                list.add(message);
            }
        }
        return list;
    }
}
