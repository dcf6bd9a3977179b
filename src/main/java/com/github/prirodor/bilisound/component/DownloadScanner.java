/*
 * Finds finished downloads on disk by walking exactly two folder levels below a root and reading
 * the entry.json found in each second-level folder. For an entry marked completed, the largest
 * file in its type_tag subfolder becomes the playable file, and a DownloadEntry is built from the
 * JSON fields. Any entry that fails to read or parse is skipped without affecting the others.
 * scanEntriesAsync runs the same scan on a new thread and hands the list to a callback.
 */
package com.github.prirodor.bilisound.component;

import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.cappuccino.callback.Callback1;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.maglevio.MaglevReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@LoggerTag("")
public final class DownloadScanner {
    /**
     * Never returns null: a missing, non-directory or unreadable root gives an empty list.
     */
    public static List<DownloadEntry> scanEntries(File dir) {
        List<DownloadEntry> newEntries = new ArrayList<>();
        if (!dir.exists() || !dir.isDirectory()) {
            return newEntries;
        }
        // listFiles gives null when the folder cannot be read
        File[] l1Files = dir.listFiles();
        if (l1Files == null) return newEntries;
        for (File l1 : l1Files) {
            // First-level folders must pass AppUtils.isValidDirName, and an unreadable folder is
            // skipped by the null check on listFiles.
            if (AppUtils.isValidDirName(l1.getName()) && l1.isDirectory() && l1.listFiles() != null) {
                for (File l2 : l1.listFiles()) {
                    if (l2.isDirectory()) {
                        File entryJson = new File(l2, "entry.json");
                        if (entryJson.exists() && entryJson.isFile()) {
                            try {
                                String content = MaglevReader.IO.fileToString(entryJson.getAbsolutePath());
                                JSONObject jsonObject = new JSONObject(content);
                                // Each required key is read before is_completed is acted on, so a
                                // missing key or wrong type throws JSONException, caught below,
                                // and drops only this entry.
                                boolean isCompleted = jsonObject.getBoolean("is_completed");
                                String title = jsonObject.getString("title");
                                String typeTag = jsonObject.getString("type_tag");
                                int aid = jsonObject.getInt("avid");
                                JSONObject pageData = jsonObject.getJSONObject("page_data");
                                int cid = pageData.getInt("cid");
                                int page = pageData.getInt("page");
                                String pagePart = pageData.getString("part");
                                if (isCompleted) {
                                    // The media sits in a subfolder named by type_tag, e.g.
                                    // type_tag "x" gives <second-level folder>/x/.
                                    File finalDir = new File(l2, typeTag);
                                    // Gives null when that subfolder is missing or empty, and the
                                    // entry is then skipped.
                                    File mp4file = findLargestFile(finalDir);
                                    if (mp4file != null && mp4file.exists() && mp4file.isFile()) {
                                        DownloadEntry downloadEntry = new DownloadEntry();
                                        downloadEntry.aid = aid;
                                        downloadEntry.cid = cid;
                                        downloadEntry.fileUri = "file://" + mp4file.getAbsolutePath();
                                        downloadEntry.title = title;
                                        downloadEntry.page = page;
                                        downloadEntry.part = pagePart;
                                        downloadEntry.completed = true;
                                        newEntries.add(downloadEntry);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
        return newEntries;
    }

    /**
     * The callback runs on the background thread, not the caller's thread; with a null callback
     * the result is discarded.
     */
    public static void scanEntriesAsync(final File dir, final Callback1<List<DownloadEntry>> callback) {
        new Thread() {
            @Override
            public final void run() {
                super.run();
                List<DownloadEntry> entries = scanEntries(dir);
                if (callback != null) callback.onCallback(entries);
            }
        }.start();
    }

    /**
     * Gives null if target is missing or is a regular file. For a directory it keeps the running
     * largest, and on equal sizes it keeps the earlier file, so sizes 10, 30, 30 pick the first
     * 30. An empty or unreadable folder also gives null, because the exception from a null listing
     * is caught before any file is picked.
     */
    private static File findLargestFile(File target) {
        File f = null;
        if (target.exists() && !target.isFile()) {
            try {
                for (File file : target.listFiles()) {
                    f = (f != null && f.length() >= file.length()) ? f : file;
                }
            } catch (Exception ignored) {
            }
        }
        return f;
    }
}
