/*
 * Stores friend requests in the new_friend table of StoreDb and reports how many are still unread.
 * Every read and write runs under StoreDb.LOCK and is scoped to the current uid(), so each
 * logged-in user sees only their own rows. The write methods take a notify flag. When it is set,
 * the event is posted after the lock is released, carrying a count that getUnreadCount reads fresh
 * at that moment. The private query turns each cursor row into an MMessage, and only methods that
 * already hold the lock call it.
 */
package com.db.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.db.model.MMessage;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;

import java.util.ArrayList;
import java.util.List;

import static com.db.service.StoreDb.LOCK;
import static com.db.service.StoreDb.db;
import static com.db.service.StoreDb.integer;
import static com.db.service.StoreDb.lng;
import static com.db.service.StoreDb.str;
import static com.db.service.StoreDb.uid;

/**
 * Friend requests to the logged-in user (table new_friend), kept as the request message
 * (msgType 11): one per asker (fromId), with the asker's name and avatar in mextFromName and
 * mextFromAvatar; hasRead 0 is unread. Changes post M_NEW_FRIEND_UPDATE with the unread count
 * (an Integer).
 */
public class MNewFriendService {
    /**
     * A single shared instance that keeps no state of its own; all state lives in the database.
     */
    private static final MNewFriendService INSTANCE = new MNewFriendService();

    public static MNewFriendService getInstance() {
        return INSTANCE;
    }

    /** The request from this user, or null. */
    public MMessage find(String fromId) {
        synchronized (LOCK) {
            // The table is UNIQUE on (login_user_id, from_id), so at most one row can match.
            List<MMessage> list = query("login_user_id = ? AND from_id = ?", new String[]{uid(), fromId});
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** All requests, newest first. */
    public List<MMessage> findAll() {
        synchronized (LOCK) {
            return query("login_user_id = ?", new String[]{uid()});
        }
    }

    public int getUnreadCount() {
        synchronized (LOCK) {
            // Counts this user's rows with has_read equal to 0; a row whose has_read was stored as
            // NULL does not match and is not counted.
            return (int) DatabaseUtils.queryNumEntries(db(), "new_friend", "login_user_id = ? AND has_read = 0",
                    new String[]{uid()});
        }
    }

    /** Stores the request, replacing an earlier one from the same user. */
    public void save(MMessage request, boolean notify) {
        synchronized (LOCK) {
            // Also overwrites the login id on the caller's object, so the object matches the row
            // written below.
            request.setLoginUserId(uid());
            ContentValues values = new ContentValues();
            values.put("login_user_id", uid());
            values.put("from_id", request.getFromId());
            values.put("mid", request.getMid());
            values.put("to_id", request.getToId());
            values.put("content", request.getContent());
            values.put("msg_type", request.getMsgType());
            values.put("time", request.getTime());
            values.put("has_read", request.getHasRead());
            values.put("mext_from_name", request.getMextFromName());
            values.put("mext_from_avatar", request.getMextFromAvatar());
            // A second request from the same fromId updates the existing row in place, so its
            // has_read value replaces the old one too.
            StoreDb.upsert("new_friend", values, "login_user_id = ? AND from_id = ?", uid(), request.getFromId());
        }
        // Posted outside the lock; getUnreadCount takes the lock again to read the count after
        // this write.
        if (notify) {
            postNewFriendUnreadUI();
        }
    }

    /** Marks every request read. */
    public void readAll(boolean notify) {
        synchronized (LOCK) {
            ContentValues values = new ContentValues();
            values.put("has_read", 1);
            // Touches only this user's rows; afterwards getUnreadCount returns 0.
            db().update("new_friend", values, "login_user_id = ?", new String[]{uid()});
        }
        if (notify) {
            postNewFriendUnreadUI();
        }
    }

    public void delete(String fromId, boolean notify) {
        synchronized (LOCK) {
            db().delete("new_friend", "login_user_id = ? AND from_id = ?", new String[]{uid(), fromId});
        }
        if (notify) {
            postNewFriendUnreadUI();
        }
    }

    /** Posts M_NEW_FRIEND_UPDATE with the unread count. */
    public void postNewFriendUnreadUI() {
        // The count is read when posting, so several quick writes each post the count as it stands
        // at that point.
        LiveDataBus.get().with(ELiveDataBusKey.M_NEW_FRIEND_UPDATE.name()).postValue(getUnreadCount());
    }

    /**
     * Callers must hold LOCK. Rows come newest first by time, with _id as the tie-breaker, so of
     * two equal times the later insert comes first.
     */
    private List<MMessage> query(String where, String[] args) {
        List<MMessage> list = new ArrayList<>();
        // try-with-resources closes the cursor even if a column lookup throws.
        try (Cursor c = db().query("new_friend", null, where, args, null, null, "time DESC, _id DESC")) {
            while (c.moveToNext()) {
                MMessage request = new MMessage();
                request.setLoginUserId(str(c, "login_user_id"));
                request.setFromId(str(c, "from_id"));
                request.setMid(str(c, "mid"));
                request.setToId(str(c, "to_id"));
                request.setContent(str(c, "content"));
                request.setMsgType(integer(c, "msg_type"));
                request.setTime(lng(c, "time"));
                request.setHasRead(integer(c, "has_read"));
                request.setMextFromName(str(c, "mext_from_name"));
                request.setMextFromAvatar(str(c, "mext_from_avatar"));
                list.add(request);
            }
        }
        return list;
    }
}
