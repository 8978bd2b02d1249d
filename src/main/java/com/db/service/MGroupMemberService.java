/*
 * Stores the members of each of the logged-in user's groups, keyed by user, gid and mid, under the
 * StoreDb.LOCK the other services use. Every query sorts by BY_GRADE, so each list comes back
 * owner first, then admins, then members, ties in _id order. Changes post on a key made of
 * M_GROUP_MEMBER_UPDATE's name with the gid appended, so an observer hears one group only. save
 * with notify false defers its post: the gid waits in unposted until postUI sends one post per
 * group, so a batch of single saves ends in one update per group.
 */
package com.db.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.db.model.MGroupMember;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.db.service.StoreDb.LOCK;
import static com.db.service.StoreDb.db;
import static com.db.service.StoreDb.integer;
import static com.db.service.StoreDb.lng;
import static com.db.service.StoreDb.str;
import static com.db.service.StoreDb.uid;

/**
 * Members of the logged-in user's groups (table group_member). grade: 0 member, 1 owner, 2 admin.
 * Changes post M_GROUP_MEMBER_UPDATE + gid with the gid.
 */
public class MGroupMemberService {
    private static final MGroupMemberService INSTANCE = new MGroupMemberService();

    /** Owner first, then admins, then members. */
    private static final String BY_GRADE = "CASE grade WHEN 1 THEN 0 WHEN 2 THEN 1 ELSE 2 END, _id";

    /** Groups changed by save(member, false), posted by the next postUI(true). */
    private final Set<String> unposted = new LinkedHashSet<>();

    public static MGroupMemberService getInstance() {
        return INSTANCE;
    }

    public MGroupMember find(String gid, String mid) {
        synchronized (LOCK) {
            List<MGroupMember> list = query("login_user_id = ? AND gid = ? AND mid = ?",
                    new String[]{uid(), gid, mid}, null);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    public List<MGroupMember> findAll(String gid) {
        synchronized (LOCK) {
            return query("login_user_id = ? AND gid = ?", new String[]{uid(), gid}, null);
        }
    }

    /** The first members for the group detail grid: owner, admins, then members. */
    public List<MGroupMember> showListForDetail(String gid, int limit) {
        synchronized (LOCK) {
            // limit becomes the SQL LIMIT string; with BY_GRADE the first rows are the owner and
            // admins before members.
            return query("login_user_id = ? AND gid = ?", new String[]{uid(), gid}, String.valueOf(limit));
        }
    }

    /** Members whose name contains the keyword. */
    public List<MGroupMember> findLikeNameWord(String gid, String keyword) {
        synchronized (LOCK) {
            // The keyword goes into LIKE as given; an empty keyword matches every member.
            return query("login_user_id = ? AND gid = ? AND name LIKE ?",
                    new String[]{uid(), gid, "%" + keyword + "%"}, null);
        }
    }

    public MGroupMember findOwner(String gid) {
        synchronized (LOCK) {
            List<MGroupMember> list = query("login_user_id = ? AND gid = ? AND grade = 1",
                    new String[]{uid(), gid}, "1");
            return list.isEmpty() ? null : list.get(0);
        }
    }

    public List<MGroupMember> findAdminList(String gid, int limit) {
        synchronized (LOCK) {
            return query("login_user_id = ? AND gid = ? AND grade = 2", new String[]{uid(), gid}, String.valueOf(limit));
        }
    }

    /** Ordinary members (neither owner nor admin). */
    public List<MGroupMember> findMemberList(String gid, int limit) {
        synchronized (LOCK) {
            // NOT IN (1, 2) keeps grade 0 and any other value, so an unknown grade counts as a
            // member.
            return query("login_user_id = ? AND gid = ? AND grade NOT IN (1, 2)",
                    new String[]{uid(), gid}, String.valueOf(limit));
        }
    }

    public void save(MGroupMember member, boolean notify) {
        synchronized (LOCK) {
            write(member);
            // Added under the same lock that postUI drains the set with, so the two never
            // interleave.
            if (!notify) {
                unposted.add(member.getGid());
            }
        }
        if (notify) {
            post(member.getGid());
        }
    }

    /** Replaces the group's members with this list (the server's full list) and posts the update. */
    public void saveAll(String gid, List<MGroupMember> members) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                // Delete and rewrite share one transaction; on failure the old member rows stay,
                // and an empty list leaves the group with none.
                db.delete("group_member", "login_user_id = ? AND gid = ?", new String[]{uid(), gid});
                for (MGroupMember member : members) {
                    // Each member is given this gid before writing, whatever gid it carried.
                    member.setGid(gid);
                    write(member);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        post(gid);
    }

    public void delete(String gid, boolean notify, List<String> mids) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            // One delete per mid, not in a transaction; unlike save, a delete with notify false is
            // not recorded for postUI.
            for (String mid : mids) {
                db.delete("group_member", "login_user_id = ? AND gid = ? AND mid = ?", new String[]{uid(), gid, mid});
            }
        }
        if (notify) {
            post(gid);
        }
    }

    public void deleteAll(String gid, boolean notify) {
        synchronized (LOCK) {
            db().delete("group_member", "login_user_id = ? AND gid = ?", new String[]{uid(), gid});
        }
        if (notify) {
            post(gid);
        }
    }

    /** Posts the update for each group changed by save(member, false) since the last call. */
    public void postUI(boolean notify) {
        List<String> gids;
        synchronized (LOCK) {
            // The set is copied and cleared under the lock and posting happens after it is
            // released; postUI(false) just drops the pending gids.
            gids = new ArrayList<>(unposted);
            unposted.clear();
        }
        if (notify) {
            for (String gid : gids) {
                post(gid);
            }
        }
    }

    private void write(MGroupMember member) {
        // Also sets loginUserId on the caller's object; the _id column is not written.
        member.setLoginUserId(uid());
        ContentValues values = new ContentValues();
        values.put("login_user_id", uid());
        values.put("gid", member.getGid());
        values.put("mid", member.getMid());
        values.put("name", member.getName());
        values.put("avatar", member.getAvatar());
        values.put("grade", member.getGrade());
        values.put("mute", member.getMute());
        StoreDb.upsert("group_member", values, "login_user_id = ? AND gid = ? AND mid = ?",
                uid(), member.getGid(), member.getMid());
    }

    private List<MGroupMember> query(String where, String[] args, String limit) {
        List<MGroupMember> list = new ArrayList<>();
        try (Cursor c = db().query("group_member", null, where, args, null, null, BY_GRADE, limit)) {
            while (c.moveToNext()) {
                MGroupMember member = new MGroupMember();
                member.setId(lng(c, "_id"));
                member.setLoginUserId(str(c, "login_user_id"));
                member.setGid(str(c, "gid"));
                member.setMid(str(c, "mid"));
                member.setName(str(c, "name"));
                member.setAvatar(str(c, "avatar"));
                member.setGrade(integer(c, "grade"));
                member.setMute(integer(c, "mute"));
                list.add(member);
            }
        }
        return list;
    }

    private static void post(String gid) {
        LiveDataBus.get().with(ELiveDataBusKey.M_GROUP_MEMBER_UPDATE.name() + gid).postValue(gid);
    }
}
