/*
 * Reads and writes the current user's profile in the user table of StoreDb, where login_user_id is
 * the primary key, so there is one row per user. Both methods run under StoreDb.LOCK. save writes
 * through StoreDb.upsert and posts its update event only after the lock is released.
 */
package com.db.service;

import android.content.ContentValues;
import android.database.Cursor;

import com.db.model.MUser;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;

import static com.db.service.StoreDb.LOCK;
import static com.db.service.StoreDb.db;
import static com.db.service.StoreDb.integer;
import static com.db.service.StoreDb.str;
import static com.db.service.StoreDb.uid;

/**
 * The logged-in user's own profile (table user, one row per login_user_id).
 */
public class MUserService {
    private static final MUserService INSTANCE = new MUserService();

    public static MUserService getInstance() {
        return INSTANCE;
    }

    /** The logged-in user, or null before the profile has been stored. */
    public MUser find() {
        synchronized (LOCK) {
            try (Cursor c = db().query("user", null, "login_user_id = ?", new String[]{uid()}, null, null, null)) {
                // No row is stored under this uid(), so there is no profile to return.
                if (!c.moveToFirst()) {
                    return null;
                }
                MUser user = new MUser();
                user.setLoginUserId(str(c, "login_user_id"));
                user.setNickname(str(c, "nickname"));
                user.setAvatar(str(c, "avatar"));
                user.setUsername(str(c, "username"));
                // mute is stored as 1 or 0, and anything other than 1 reads as false.
                user.setMute(integer(c, "mute") == 1);
                return user;
            }
        }
    }

    /** Stores the profile as the logged-in user's and posts M_ME_UPDATE (""). */
    public void save(MUser user) {
        synchronized (LOCK) {
            user.setLoginUserId(uid());
            ContentValues values = new ContentValues();
            values.put("login_user_id", uid());
            values.put("nickname", user.getNickname());
            values.put("avatar", user.getAvatar());
            values.put("username", user.getUsername());
            values.put("mute", user.getMute() ? 1 : 0);
            // The where clause is the primary key, so the update hits at most one row and the
            // insert happens only on the first save.
            StoreDb.upsert("user", values, "login_user_id = ?", uid());
        }
        // There is no notify flag here, unlike the room and friend-request services: every save
        // posts.
        LiveDataBus.get().with(ELiveDataBusKey.M_ME_UPDATE.name()).postValue("");
    }
}
