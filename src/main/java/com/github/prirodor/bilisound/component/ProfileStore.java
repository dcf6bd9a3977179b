/*
 * Stores string values by string key in a single SQLite table and opens and closes the database
 * around every read or write. The constructor installs the shared helper, and the static
 * saveProfile and getProfile go through the static instance field, which must be assigned before
 * they are called. Database errors are swallowed, so a failed write is silent and a failed read
 * returns null.
 */
package com.github.prirodor.bilisound.component;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.github.prirodor.bilisound.util.DbUtils;
import com.github.prirodor.cappuccino.logger.LoggerTag;

@LoggerTag("")
public final class ProfileStore {
    /**
     * Static and shared by every ProfileStore; each constructor call replaces it.
     */
    private static DatabaseHelper helper;
    public static ProfileStore instance;

    public static void saveProfile(String key, String value) {
        // Throws IllegalStateException until instance is assigned.
        if (instance == null) throw new IllegalStateException("");
        instance.writeValue(key, value);
    }

    public static String getProfile(String key) {
        if (instance == null) throw new IllegalStateException("");
        return instance.readValue(key);
    }

    public ProfileStore(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Updates the row if the key exists and inserts it otherwise. synchronized keeps this
     * check-then-write from interleaving between calls on the same instance, which would let two
     * inserts with one key both pass hasKey. The NULL id lets SQLite assign the integer primary
     * key.
     */
    private synchronized void writeValue(String key, String value) {
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            if (!hasKey(database, key)) {
                database.execSQL("INSERT INTO Profile VALUES (NULL, ?, ?)", new Object[]{key, value});
            } else {
                database.execSQL("UPDATE Profile SET Profile_Value=? WHERE Profile_Key=?", new Object[]{value, key});
            }
        } catch (Exception ignored) {
        } finally {
            DbUtils.closeQuietly(database);
        }
    }

    /**
     * Returns null when the key is absent or any database error occurs.
     */
    private synchronized String readValue(String key) {
        SQLiteDatabase database = null;
        String value = null;
        try {
            database = helper.getWritableDatabase();
            if (!hasKey(database, key)) return null;
            Cursor cursor = database.rawQuery("SELECT * FROM Profile  WHERE Profile_Key=?", new String[]{key});
            // Only the first matching row is read.
            cursor.moveToNext();
            value = cursor.getString(cursor.getColumnIndex("Profile_Value"));
            cursor.close();
        } catch (Exception ignored) {
        } finally {
            DbUtils.closeQuietly(database);
        }
        return value;
    }

    /**
     * True when one or more rows match the key.
     */
    private static boolean hasKey(SQLiteDatabase database, String key) {
        Cursor cursor = database.rawQuery("SELECT * FROM Profile  WHERE Profile_Key=?", new String[]{key});
        int countRows = 0;
        while (cursor.moveToNext()) {
            countRows++;
        }
        cursor.close();
        return countRows != 0;
    }

    /**
     * Database version 1; onUpgrade drops the table and recreates it, so any version bump discards
     * every stored value.
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "bs_profile.db", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            database.execSQL("create table if not exists Profile (Id integer primary key, Profile_Key text, Profile_Value text)");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL("DROP TABLE IF EXISTS Profile");
            this.onCreate(database);
        }
    }
}
