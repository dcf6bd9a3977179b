/*
 * Holds one downloadable page and its text log, with status and flag packed into the single int
 * state. The low four bits hold the status and the next four hold the flag. createEntries turns a
 * parsed video and its pages into one entry per page.
 */
package com.github.prirodor.bilisound.model;

import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.util.ArrayList;
import java.util.List;

@LoggerTag("")
public final class DownloadEntry {
    /**
     * The default state 0x02 is status 2 with flag 0; progress starts at -1.
     */
    public int aid, cid, page, state = 0x02, progress = -1;
    public long timestamp = 0;
    public String title, part, fileUri, audioPath;
    public boolean completed = false;
    public StringBuilder log = new StringBuilder();

    public final void appendLog(String str) {
        this.log.append(str).append("\n");
    }

    public final void clearLog() {
        this.log.setLength(0);
    }

    public final int getFlag() {
        // For state 0x35, the flag is 3 and the status is 5.
        return this.state >> 4 & 0x0F;
    }

    public final int getStatus() {
        return this.state >> 0 & 0x0F;
    }

    public final void setFlag(int flag) {
        // Keeps the status nibble, so state 0x02 with setFlag(3) gives 0x32; the flag is expected
        // in 0 to 15.
        this.state = getStatus() | flag << 4;
    }

    public final void setStatus(int status) {
        // status is not masked, so it must be 0 to 15 or it spills into the flag bits.
        this.state = getFlag() << 4 | status << 0;
    }

    /**
     * Every entry shares the video's aid and title, and fileUri takes the page's remote url; an
     * empty page list gives an empty result.
     */
    public static List<DownloadEntry> createEntries(VideoInfo videoInfo, List<PageInfo> pages) {
        List<DownloadEntry> downloadEntries = new ArrayList<>();
        for (PageInfo page : pages) {
            DownloadEntry entry = new DownloadEntry();
            entry.aid = videoInfo.aid;
            entry.cid = page.cid;
            entry.part = page.part;
            entry.page = page.page;
            entry.fileUri = page.url;
            entry.title = videoInfo.title;
            downloadEntries.add(entry);
        }
        return downloadEntries;
    }

    @Override
    public final String toString() {
        return "Cid: " + cid + "\nAid: " + aid + "\nStatus: " + getStatus() + "\nFlag: " + getFlag();
    }
}
