/*
 * Reads and writes the friend table for the logged-in user, with every query and change scoped to
 * uid(). All access runs under StoreDb.LOCK, the one lock the message, group and member services
 * also use, and the bus post happens after the lock is released. Writes go through write, which
 * keys rows on user and fid, and reads go through query, which orders rows by first letter and
 * nickname.
 */
package com.db.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.db.model.MFriend;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;

import java.util.ArrayList;
import java.util.List;

import static com.db.service.StoreDb.LOCK;
import static com.db.service.StoreDb.db;
import static com.db.service.StoreDb.str;
import static com.db.service.StoreDb.uid;

/**
 * The logged-in user's friends (table friend). Changes post M_FRIEND_LIST_UPDATE with the friend's
 * id, or "" for the whole list.
 */
public class MFriendService {
    private static final MFriendService INSTANCE = new MFriendService();

    public static MFriendService getInstance() {
        return INSTANCE;
    }

    public MFriend find(String fid) {
        synchronized (LOCK) {
            ArrayList<MFriend> list = query("login_user_id = ? AND fid = ?", new String[]{uid(), fid});
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** All friends, by first letter then nickname. */
    public ArrayList<MFriend> findAll() {
        synchronized (LOCK) {
            return query("login_user_id = ?", new String[]{uid()});
        }
    }

    /** Friends whose remark or nickname contains the text. */
    public ArrayList<MFriend> findListByName(String name) {
        synchronized (LOCK) {
            // The text goes into a LIKE pattern as given, so % or _ in it act as wildcards; an
            // empty name matches every friend.
            String like = "%" + name + "%";
            return query("login_user_id = ? AND (alias LIKE ? OR nickname LIKE ?)", new String[]{uid(), like, like});
        }
    }

    public void save(MFriend friend, boolean notify) {
        synchronized (LOCK) {
            write(friend);
        }
        // Posting after the synchronized block keeps the bus call out of the shared lock; with
        // notify false nothing is posted.
        if (notify) {
            post(friend.getFid());
        }
    }

    /** Replaces the whole friend list with this one and posts M_FRIEND_LIST_UPDATE. */
    public void saveAll(List<MFriend> friends) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                // Delete and rewrite share one transaction, so a failure part way leaves the old
                // list in place instead of a partial one; an empty list leaves no friends.
                db.delete("friend", "login_user_id = ?", new String[]{uid()});
                for (MFriend friend : friends) {
                    write(friend);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        post("");
    }

    public void delete(String fid, boolean notify) {
        synchronized (LOCK) {
            // Deleting an fid that has no row changes nothing but still posts when notify is true.
            db().delete("friend", "login_user_id = ? AND fid = ?", new String[]{uid(), fid});
        }
        if (notify) {
            post(fid);
        }
    }

    private void write(MFriend friend) {
        // Stamps the caller's object with uid() too, so the saved instance matches its row;
        // isFriend is not stored.
        friend.setLoginUserId(uid());
        ContentValues values = new ContentValues();
        values.put("login_user_id", uid());
        values.put("fid", friend.getFid());
        values.put("nickname", friend.getNickname());
        values.put("avatar", friend.getAvatar());
        values.put("first_letter", friend.getFirstLetter());
        values.put("alias", friend.getAlias());
        StoreDb.upsert("friend", values, "login_user_id = ? AND fid = ?", uid(), friend.getFid());
    }

    private ArrayList<MFriend> query(String where, String[] args) {
        ArrayList<MFriend> list = new ArrayList<>();
        try (Cursor c = db().query("friend", null, where, args, null, null, "first_letter, nickname")) {
            while (c.moveToNext()) {
                MFriend friend = new MFriend();
                friend.setLoginUserId(str(c, "login_user_id"));
                friend.setFid(str(c, "fid"));
                friend.setNickname(str(c, "nickname"));
                friend.setAvatar(str(c, "avatar"));
                friend.setFirstLetter(str(c, "first_letter"));
                friend.setAlias(str(c, "alias"));
                // The table holds only friends, so every row read back is marked a friend.
                friend.setFriend(true);
                list.add(friend);
            }
        }
        return list;
    }

    private static void post(String fid) {
        LiveDataBus.get().with(ELiveDataBusKey.M_FRIEND_LIST_UPDATE.name()).postValue(fid);
    }
}
