/*
 * Holds download entries newest first in an ArrayList, with a SparseIntArray keyed by cid used as
 * a membership set, so each cid appears at most once and cid lookups avoid scanning the list.
 */
package com.github.prirodor.bilisound.component;

import android.util.SparseIntArray;

import com.github.prirodor.bilisound.model.DownloadEntry;

import java.util.ArrayList;

public final class TaskList extends ArrayList {
    /**
     * The stored values are always 0; only whether a key is present is read.
     */
    private SparseIntArray cidIndex = new SparseIntArray();

    @Override
    public final boolean add(Object obj) {
        // Anything that is not a DownloadEntry throws ClassCastException, and a duplicate cid
        // returns false.
        return addIfAbsent((DownloadEntry) obj);
    }

    public final boolean addIfAbsent(DownloadEntry task) {
        if (cidIndex.indexOfKey(task.cid) < 0) {
            cidIndex.put(task.cid, 0);
            // Inserting at the front keeps index 0 as the most recent entry.
            super.add(0, task);
            return true;
        }
        return false;
    }

    @Override
    public final void clear() {
        super.clear();
        cidIndex.clear();
    }

    public final boolean removeTask(DownloadEntry task) {
        int itemIndex = cidIndex.indexOfKey(task.cid);
        if (itemIndex >= 0) cidIndex.removeAt(itemIndex);
        // The index entry is dropped by cid, while the list removal matches by equals.
        return super.remove(task);
    }

    public final boolean containsTask(DownloadEntry task) {
        return cidIndex.indexOfKey(task.cid) >= 0;
    }

    public final boolean containsCid(int cid) {
        return cidIndex.indexOfKey(cid) >= 0;
    }
}
