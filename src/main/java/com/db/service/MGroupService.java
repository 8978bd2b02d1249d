/*
 * Keeps the groups table for the logged-in user, each row keyed by user and gid and every access
 * made under the StoreDb.LOCK the other services use. write turns the three flags into 1 or 0 and
 * query turns them back, true only for 1, sorting rows by name. Posts go out on M_GROUP_UPDATE
 * after the lock is released, carrying the changed gid or an empty string after updateAll.
 */
package com.db.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.db.model.MGroup;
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
 * The groups the logged-in user is in (table groups). Changes post M_GROUP_UPDATE with the gid, or
 * "" for the whole list.
 */
public class MGroupService {
    private static final MGroupService INSTANCE = new MGroupService();

    public static MGroupService getInstance() {
        return INSTANCE;
    }

    public MGroup find(String gid) {
        synchronized (LOCK) {
            List<MGroup> list = query("login_user_id = ? AND gid = ?", new String[]{uid(), gid});
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** All groups, by name. */
    public List<MGroup> findAll() {
        synchronized (LOCK) {
            return query("login_user_id = ?", new String[]{uid()});
        }
    }

    public void save(MGroup group, boolean notify) {
        synchronized (LOCK) {
            write(group);
        }
        if (notify) {
            // With notify false the row changes silently; unlike member saves, nothing is kept for
            // a later post.
            post(group.getGid());
        }
    }

    /** Replaces the whole group list with this one (the server's list) and posts M_GROUP_UPDATE. */
    public void updateAll(List<MGroup> groups) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                // Delete and rewrite run in one transaction, so a failure keeps the old list; an
                // empty list removes every group of the user, though their member and message rows
                // stay.
                db.delete("groups", "login_user_id = ?", new String[]{uid()});
                for (MGroup group : groups) {
                    write(group);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        post("");
    }

    public void delete(String gid, boolean notify) {
        synchronized (LOCK) {
            // Removes only the group row; its members and messages are not touched here.
            db().delete("groups", "login_user_id = ? AND gid = ?", new String[]{uid(), gid});
        }
        if (notify) {
            post(gid);
        }
    }

    private void write(MGroup group) {
        // Sets loginUserId on the caller's object; the id field is not written, the table's _id is
        // read back instead.
        group.setLoginUserId(uid());
        ContentValues values = new ContentValues();
        values.put("login_user_id", uid());
        values.put("gid", group.getGid());
        values.put("name", group.getName());
        values.put("announcement", group.getAnnouncement());
        values.put("make_top", group.getMakeTop() ? 1 : 0);
        values.put("banned_add_friend", group.getBannedAddFriend() ? 1 : 0);
        values.put("banned", group.getBanned() ? 1 : 0);
        values.put("total_count", group.getTotalCount());
        StoreDb.upsert("groups", values, "login_user_id = ? AND gid = ?", uid(), group.getGid());
    }

    private List<MGroup> query(String where, String[] args) {
        List<MGroup> list = new ArrayList<>();
        try (Cursor c = db().query("groups", null, where, args, null, null, "name")) {
            while (c.moveToNext()) {
                MGroup group = new MGroup();
                group.setId(lng(c, "_id"));
                group.setLoginUserId(str(c, "login_user_id"));
                group.setGid(str(c, "gid"));
                group.setName(str(c, "name"));
                group.setAnnouncement(str(c, "announcement"));
                // Any stored value other than 1 reads as false.
                group.setMakeTop(integer(c, "make_top") == 1);
                group.setBannedAddFriend(integer(c, "banned_add_friend") == 1);
                group.setBanned(integer(c, "banned") == 1);
                group.setTotalCount(integer(c, "total_count"));
                list.add(group);
            }
        }
        return list;
    }

    private static void post(String gid) {
        // All groups share one key; observers tell a single change from a full reload by whether
        // the posted gid is empty.
        LiveDataBus.get().with(ELiveDataBusKey.M_GROUP_UPDATE.name()).postValue(gid);
    }
}
