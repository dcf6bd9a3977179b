package com.github.prirodor.bilisound.util;

import android.database.sqlite.SQLiteDatabase;

public class DbUtils {

    /**
     * Closes the database if there is one, ignoring any failure.
     */
    public static void closeQuietly(SQLiteDatabase database) {
        if (database == null) return;
        try {
            database.close();
        } catch (Exception ignored) {
        }
    }
}
