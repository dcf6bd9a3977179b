/*
 * Persists download entries in a local SQLite table keyed by Cid and reads them back. The static
 * addTask and addTasks route through the static instance, which must be set first, to saveTasks.
 * That method inserts a row for a new Cid and overwrites the existing row otherwise, while
 * loadTasks rebuilds entries from every row. Both are synchronized on the store, so reads and
 * writes through it do not interleave. Each entry's timestamp and file URI share the VideoSrc
 * column, and its completed flag is stored as 1 or 0 in BSE.
 */
package com.github.prirodor.bilisound.component;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.util.DbUtils;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.util.ArrayList;
import java.util.List;

@LoggerTag("")
public final class VideoTaskStore {
    /**
     * Must be assigned before addTask or addTasks, which throw IllegalStateException otherwise.
     */
    public static VideoTaskStore instance;
    private Context context;
    public VideoTaskDbHelper dbHelper;

    public final static class VideoTaskDbHelper extends SQLiteOpenHelper {
        public VideoTaskDbHelper(Context context) {
            // Schema version 2: a fresh install gets BSE from onCreate, while a version-1 database
            // gains it in onUpgrade.
            super(context, "video_tasks.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Cid is the primary key, so each Cid maps to at most one row.
            db.execSQL("create table if not exists VideoTasks (" +
                    "Cid integer primary key, " +
                    "Aid integer, " +
                    "TaskCode integer, " +
                    "Title text, " +
                    "SegmentTitle text, " +
                    "SegmentId integer, " +
                    "VideoSrc text, " +
                    "AudioDestination text, " +
                    "Log text, " +
                    "BSE integer" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps one version at a time from the stored version; the only step handled is 1 to
            // 2, which adds the BSE column.
            int i = oldVersion;
            while (i < newVersion) {
                if (i == 1) {
                    db.execSQL("alter table VideoTasks add BSE integer");
                    i++;
                }
            }
        }
    }

    public VideoTaskStore(Context context) {
        this.context = context;
        this.dbHelper = new VideoTaskDbHelper(context);
    }

    /**
     * Wraps a single entry in a list so it goes through the same upsert path.
     */
    public static void addTask(final DownloadEntry downloadEntry) {
        ArrayList<DownloadEntry> downloadEntries = new ArrayList<>();
        downloadEntries.add(downloadEntry);
        addTasks(downloadEntries);
    }

    public static void addTasks(List<DownloadEntry> downloadEntries) {
        if (instance == null) throw new IllegalStateException("");
        instance.saveTasks(downloadEntries);
    }

    /**
     * No transaction wraps the loop: if a statement throws, rows written before it stay and the
     * remaining entries are skipped silently. Duplicate Cids in one list end in one row holding
     * the last entry's values; two entries with Cid 7 give an insert, then an update.
     */
    private synchronized void saveTasks(List<DownloadEntry> downloadEntries) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            for (DownloadEntry entry : downloadEntries) {
                // hasTask queries through this same open database handle.
                if (!VideoTaskStore.hasTask(db, entry.cid)) {
                    // VideoSrc packs timestamp and URI as "T_<timestamp>,<fileUri>": timestamp
                    // 1500 and "a/b.m4a" give "T_1500,a/b.m4a", which loadTasks splits back apart.
                    // The argument order must match the column list.
                    db.execSQL("INSERT INTO VideoTasks (Cid, Aid, TaskCode, Title, SegmentTitle, SegmentId, VideoSrc, AudioDestination, Log, BSE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{
                                    entry.cid,
                                    entry.aid,
                                    entry.state,
                                    entry.title,
                                    entry.part,
                                    entry.page,
                                    "T_" + entry.timestamp + "," + entry.fileUri,
                                    entry.audioPath,
                                    entry.log.toString(),
                                    entry.completed ? 1 : 0
                            });
                } else {
                    // Same values as the insert, with Cid moved last to fill the WHERE
                    // placeholder.
                    db.execSQL("UPDATE VideoTasks SET " +
                                    "Aid=?," +
                                    "TaskCode=?," +
                                    "Title=?," +
                                    "SegmentTitle=?," +
                                    "SegmentId=?," +
                                    "VideoSrc=?," +
                                    "AudioDestination=?," +
                                    "Log=?," +
                                    "BSE=? " +
                                    "WHERE Cid=?",
                            new Object[]{
                                    entry.aid,
                                    entry.state,
                                    entry.title,
                                    entry.part,
                                    entry.page,
                                    "T_" + entry.timestamp + "," + entry.fileUri,
                                    entry.audioPath,
                                    entry.log.toString(),
                                    entry.completed ? 1 : 0,
                                    entry.cid
                            });
                }
            }
        } catch (Exception ignored) {
        } finally {
            DbUtils.closeQuietly(db);
        }
    }

    /**
     * On an exception the entries read so far are returned instead of throwing.
     */
    final synchronized List<DownloadEntry> loadTasks() {
        List<DownloadEntry> downloadEntries = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM VideoTasks", new String[]{});
            while (cursor.moveToNext()) {
                DownloadEntry entry = new DownloadEntry();
                entry.state = cursor.getInt(cursor.getColumnIndex("TaskCode"));
                entry.cid = cursor.getInt(cursor.getColumnIndex("Cid"));
                entry.aid = cursor.getInt(cursor.getColumnIndex("Aid"));
                entry.title = cursor.getString(cursor.getColumnIndex("Title"));
                entry.part = cursor.getString(cursor.getColumnIndex("SegmentTitle"));
                entry.page = cursor.getInt(cursor.getColumnIndex("SegmentId"));
                entry.completed = cursor.getInt(cursor.getColumnIndex("BSE")) != 0;
                String videoSrc = cursor.getString(cursor.getColumnIndex("VideoSrc"));
                // VideoSrc may carry a "T_<timestamp>," prefix in front of the file uri
                if (videoSrc.startsWith("T_")) {
                    // Limit 2 splits only at the first comma, so commas inside the URI survive:
                    // "T_1500,a,b" gives URI "a,b" and timestamp 1500.
                    String[] videoSrcTexts = videoSrc.split(",", 2);
                    entry.fileUri = videoSrcTexts[1];
                    entry.timestamp = Long.parseLong(videoSrcTexts[0].replace("T_", ""));
                } else {
                    // Rows without the prefix keep the whole column as the URI and get timestamp
                    // 0.
                    entry.fileUri = videoSrc;
                    entry.timestamp = 0;
                }
                entry.audioPath = cursor.getString(cursor.getColumnIndex("AudioDestination"));
                String savedLog = cursor.getString(cursor.getColumnIndex("Log"));
                // Clearing first makes the log hold only the stored text rather than anything a
                // new entry starts with.
                entry.clearLog();
                entry.log.append(savedLog);
                downloadEntries.add(entry);
            }
            cursor.close();
        } catch (Exception ignored) {
        } finally {
            DbUtils.closeQuietly(db);
        }
        return downloadEntries;
    }

    /**
     * Counts matching rows and reports whether there is at least one; the caller supplies the open
     * database.
     */
    static boolean hasTask(SQLiteDatabase db, int cid) {
        Cursor c = db.rawQuery("SELECT * FROM VideoTasks  WHERE Cid=?", new String[]{String.valueOf(cid)});
        int count = 0;
        while (c.moveToNext()) {
            count++;
        }
        c.close();
        return count != 0;
    }
}
