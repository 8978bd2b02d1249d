/*
 * Keeps the room list in the room table of StoreDb, one row per rid for the current uid(). find
 * and findAll read through the private query under StoreDb.LOCK. save upserts a room and delete
 * removes one; each can post the affected rid once the lock is released. Boolean flags are stored
 * as 1 or 0 and read back by comparing with 1.
 */
package com.db.service;

import android.content.ContentValues;
import android.database.Cursor;

import com.db.model.MRoom;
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
 * The logged-in user's room list (table room), one row per rid. Changes post M_ROOM_LIST_UPDATE
 * with the rid.
 */
public class MRoomService {
    private static final MRoomService INSTANCE = new MRoomService();

    public static MRoomService getInstance() {
        return INSTANCE;
    }

    public MRoom find(String rid) {
        synchronized (LOCK) {
            // UNIQUE (login_user_id, rid) leaves at most one match; an unknown rid gives null.
            List<MRoom> list = query("login_user_id = ? AND rid = ?", new String[]{uid(), rid});
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** The room list: pinned rooms first, then newest first. */
    public List<MRoom> findAll() {
        synchronized (LOCK) {
            return query("login_user_id = ?", new String[]{uid()});
        }
    }

    public void save(MRoom room, boolean notify) {
        synchronized (LOCK) {
            room.setLoginUserId(uid());
            ContentValues values = new ContentValues();
            values.put("login_user_id", uid());
            values.put("rid", room.getRid());
            values.put("type", room.getType());
            values.put("title", room.getTitle());
            values.put("avatar", room.getAvatar());
            values.put("content", room.getContent());
            values.put("time", room.getTime());
            values.put("unread", room.getUnread());
            // Booleans are written as 1 or 0, while make_mute is stored as the int it already is.
            values.put("is_at", room.getIsAt() ? 1 : 0);
            values.put("make_top", room.getMakeTop() ? 1 : 0);
            values.put("make_mute", room.getMakeMute());
            // Matches on the same pair as the table's unique key, so saving a room again
            // overwrites its row instead of adding a duplicate.
            StoreDb.upsert("room", values, "login_user_id = ? AND rid = ?", uid(), room.getRid());
        }
        if (notify) {
            post(room.getRid());
        }
    }

    public void delete(String rid, boolean notify) {
        synchronized (LOCK) {
            db().delete("room", "login_user_id = ? AND rid = ?", new String[]{uid(), rid});
        }
        if (notify) {
            // Also posted for a room that is gone, so a listener that calls find with this rid
            // gets null.
            post(rid);
        }
    }

    /**
     * Callers hold LOCK. make_top DESC puts pinned rooms (1) ahead of the rest, and within each
     * group the latest time comes first; for example A(pinned, time 5), B(time 9), C(pinned, time
     * 7) list as C, A, B.
     */
    private List<MRoom> query(String where, String[] args) {
        List<MRoom> list = new ArrayList<>();
        try (Cursor c = db().query("room", null, where, args, null, null, "make_top DESC, time DESC")) {
            while (c.moveToNext()) {
                MRoom room = new MRoom();
                room.setLoginUserId(str(c, "login_user_id"));
                room.setRid(str(c, "rid"));
                room.setType(integer(c, "type"));
                room.setTitle(str(c, "title"));
                room.setAvatar(str(c, "avatar"));
                room.setContent(str(c, "content"));
                room.setTime(lng(c, "time"));
                room.setUnread(integer(c, "unread"));
                // Any stored value other than 1 reads as false.
                room.setIsAt(integer(c, "is_at") == 1);
                room.setMakeTop(integer(c, "make_top") == 1);
                room.setMakeMute(integer(c, "make_mute"));
                list.add(room);
            }
        }
        return list;
    }

    private static void post(String rid) {
        LiveDataBus.get().with(ELiveDataBusKey.M_ROOM_LIST_UPDATE.name()).postValue(rid);
    }
}
