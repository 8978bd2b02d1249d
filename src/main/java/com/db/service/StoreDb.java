/*
 * Owns the single SQLiteOpenHelper behind the com.db.service classes and gives them shared
 * helpers. db() lazily creates the helper for the current MOEApplication.application and returns
 * its writable database. uid() supplies the per-user key that every service query filters on.
 * upsert and the cursor readers str, integer and lng spare the services repeated code. onCreate
 * defines the whole schema, with each table unique on login_user_id plus its own id.
 */
package com.db.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.moe.network.bean.UserInfoBean;
import com.moe.www.MOEApplication;

/**
 * The one SQLite database of the local store. Every table has a login_user_id column: each row
 * belongs to the user who was logged in when it was written.
 */
final class StoreDb extends SQLiteOpenHelper {
    /** Every service reads and writes under this lock. */
    static final Object LOCK = new Object();

    /**
     * Database file name; changing it starts an empty store.
     */
    private static final String NAME = "moe_store.db";
    private static final int VERSION = 1;

    /**
     * Guarded by LOCK and replaced whenever the application object changes.
     */
    private static StoreDb instance;
    private final Context context;

    private StoreDb(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /**
     * Holding LOCK here means concurrent first calls create only one helper; callers that use the
     * returned database for several steps still hold LOCK themselves, as the services do.
     */
    static SQLiteDatabase db() {
        synchronized (LOCK) {
            // A new Application (a new Robolectric test) gets a new database.
            if (instance == null || instance.context != MOEApplication.application) {
                if (instance != null) {
                    // Closes the old helper's database before a new helper opens the same file.
                    instance.close();
                }
                instance = new StoreDb(MOEApplication.application);
            }
            // The first call creates the file and runs onCreate; later calls return the database
            // that is already open.
            return instance.getWritableDatabase();
        }
    }

    /** The logged-in user's id, "" when nobody is logged in. */
    static String uid() {
        String id = UserInfoBean.getId();
        return id == null ? "" : id;
    }

    /** Updates the row matched by where, or inserts it when there is none. */
    static void upsert(String table, ContentValues values, String where, String... args) {
        SQLiteDatabase db = db();
        // update returns the number of rows changed, and 0 means no row matched; for example, the
        // first save of room r1 updates 0 rows and inserts, and a second save updates 1 row. The
        // check and the insert are separate statements, so callers run upsert inside LOCK.
        if (db.update(table, values, where, args) == 0) {
            db.insert(table, null, values);
        }
    }

    static String str(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, so a
        // misspelled name fails at once instead of reading a wrong index.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    static int integer(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    static long lng(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is first created; an existing install keeps
        // its old schema whatever changes here.
        db.execSQL("CREATE TABLE user (login_user_id TEXT PRIMARY KEY, nickname TEXT, avatar TEXT,"
                + " username TEXT, mute INTEGER)");
        db.execSQL("CREATE TABLE friend (_id INTEGER PRIMARY KEY AUTOINCREMENT, login_user_id TEXT,"
                + " fid TEXT, nickname TEXT, avatar TEXT, first_letter TEXT, alias TEXT,"
                + " UNIQUE (login_user_id, fid))");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, login_user_id TEXT,"
                + " gid TEXT, name TEXT, announcement TEXT, make_top INTEGER, banned_add_friend INTEGER,"
                + " banned INTEGER, total_count INTEGER, UNIQUE (login_user_id, gid))");
        db.execSQL("CREATE TABLE group_member (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " login_user_id TEXT, gid TEXT, mid TEXT, name TEXT, avatar TEXT, grade INTEGER,"
                + " mute INTEGER, UNIQUE (login_user_id, gid, mid))");
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, login_user_id TEXT,"
                + " mid TEXT, from_id TEXT, to_id TEXT, index_key TEXT, content TEXT, type INTEGER,"
                + " msg_type INTEGER, state INTEGER, time INTEGER, has_read INTEGER,"
                + " mext_from_name TEXT, mext_from_avatar TEXT, tips TEXT, UNIQUE (login_user_id, mid))");
        // Serves lookups that filter message rows by login_user_id and index_key and order them by
        // time.
        db.execSQL("CREATE INDEX message_room ON message (login_user_id, index_key, time)");
        db.execSQL("CREATE TABLE room (_id INTEGER PRIMARY KEY AUTOINCREMENT, login_user_id TEXT,"
                + " rid TEXT, type INTEGER, title TEXT, avatar TEXT, content TEXT, time INTEGER,"
                + " unread INTEGER, is_at INTEGER, make_top INTEGER, make_mute INTEGER,"
                + " UNIQUE (login_user_id, rid))");
        // UNIQUE (login_user_id, from_id) is what keeps the store to one request per asker.
        db.execSQL("CREATE TABLE new_friend (_id INTEGER PRIMARY KEY AUTOINCREMENT, login_user_id TEXT,"
                + " from_id TEXT, mid TEXT, to_id TEXT, content TEXT, msg_type INTEGER, time INTEGER,"
                + " has_read INTEGER, mext_from_name TEXT, mext_from_avatar TEXT,"
                + " UNIQUE (login_user_id, from_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
