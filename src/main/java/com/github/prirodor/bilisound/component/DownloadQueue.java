/*
 * Keeps one process-wide download queue. It holds a TaskList of DownloadEntry items, restored from
 * VideoTaskStore on first initialize, and a map of the DownloadExtractTask workers currently
 * running for some of those entries. Every static method passes through to the single instance and
 * throws IllegalStateException until initialize has run. Changes end in notifyQueueUpdated, which
 * first starts workers for eligible entries up to a capacity of three and then broadcasts a copy
 * of queueUpdatedEvent carrying a {mode, position} pair. A worker's slot is freed only by
 * removeTask or releaseWorker.
 */
package com.github.prirodor.bilisound.component;

import android.database.sqlite.SQLiteDatabase;

import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.model.PageInfo;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.DbUtils;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@LoggerTag("")
public final class DownloadQueue {
    /**
     * Null until initialize creates it; it is never replaced afterwards.
     */
    private static DownloadQueue instance;
    /**
     * Each broadcast sends a duplicate with body {mode, position}: mode 0 after bulk loads, 2 with
     * the old index after a removal, and 3 with the index after one entry changes.
     */
    public static final Event queueUpdatedEvent = Event.create("db7be59032d902ceae037d73b4d751d1");

    /**
     * Maximum size of workerMap; dispatchWorkers stops starting workers once it is reached.
     */
    private int workerCapacity = 3;
    private DownloadExtractTask.TaskCallback workerListener = new DownloadExtractTask.TaskCallback() {
        @Override
        public final void onTaskChanged(DownloadEntry videoTask) {
            // The index can be -1 if the entry has already left the list; the notification also
            // re-runs dispatchWorkers.
            notifyQueueUpdated(3, tasks.indexOf(videoTask));
        }
    };

    /**
     * Reentrant, so a thread already holding it can call notifyQueueUpdated and dispatchWorkers,
     * which lock it again.
     */
    private final ReentrantLock queueLock = new ReentrantLock();
    private TaskList tasks = new TaskList();
    /**
     * Keys are the entries that currently have a worker, matched through DownloadEntry's equals
     * and hashCode.
     */
    private HashMap<DownloadEntry, DownloadExtractTask> workerMap = new HashMap<>();

    public static void initialize() {
        if (instance == null) instance = new DownloadQueue();
    }

    public static void enqueueAll(List<DownloadEntry> tasks) {
        if (instance == null) throw new IllegalStateException("");
        instance._enqueueAll(tasks);
    }

    public static boolean containsCid(int cid) {
        if (instance == null) throw new IllegalStateException("");
        return instance._containsCid(cid);
    }

    public static boolean containsTask(DownloadEntry videoTask) {
        if (instance == null) throw new IllegalStateException("");
        return instance._containsTask(videoTask);
    }

    public static boolean containsItem(PageInfo pageInfo) {
        if (instance == null) throw new IllegalStateException("");
        return instance._containsCid(pageInfo.cid);
    }

    public static DownloadEntry getTask(int position) {
        if (instance == null) throw new IllegalStateException("");
        return instance._getTask(position);
    }

    public static List<DownloadEntry> getTasks() {
        if (instance == null) throw new IllegalStateException("");
        return instance._getTasks();
    }

    public static int count() {
        if (instance == null) throw new IllegalStateException("");
        return instance._count();
    }

    public static void pauseTask(DownloadEntry videoTask) {
        if (instance == null) throw new IllegalStateException("");
        // Entries with status 4 or flag 1 or 2 are left alone; 2 is the flag _pauseTask itself
        // sets, so pausing twice does nothing.
        if (videoTask.getStatus() == 4
                || videoTask.getFlag() == 2
                || videoTask.getFlag() == 1)
            // return early for tasks that cannot be paused
            return;
        instance._pauseTask(videoTask);
    }

    public static void restartTask(DownloadEntry videoTask) {
        if (instance == null) throw new IllegalStateException("");
        // Only status 4 blocks a restart; any flag is cleared by _restartTask.
        if (videoTask.getStatus() == 4)
            return;
        instance._restartTask(videoTask);
    }

    public static void removeTask(DownloadEntry videoTask, boolean retainFiles) {
        if (instance == null) throw new IllegalStateException("");
        instance._removeTask(videoTask, retainFiles);
    }

    public static void releaseWorker(DownloadEntry videoTask) {
        if (instance == null) throw new IllegalStateException("");
        instance._releaseWorker(videoTask);
    }

    private DownloadQueue() {
        // Because loading happens here, the entries exist as soon as initialize returns, and the
        // mode 0 notification may already start workers.
        loadFromDatabase();
    }

    private void loadFromDatabase() {
        if (VideoTaskStore.instance == null)
            throw new IllegalStateException("");
        List<DownloadEntry> downloadEntries = VideoTaskStore.instance.loadTasks();
        for (DownloadEntry downloadEntry : downloadEntries) {
            // Stored rows whose cid is already queued are skipped; each kept row is written back
            // through addTask.
            if (!tasks.containsTask(downloadEntry)) {
                VideoTaskStore.addTask(downloadEntry);
                tasks.addIfAbsent(downloadEntry);
            }
        }
        notifyQueueUpdated(0, 0);
    }

    private void notifyQueueUpdated(int mode, int position) {
        queueLock.lock();
        dispatchWorkers();
        EventBus.broadcast(Event.duplicate(queueUpdatedEvent).body(new int[]{mode, position}));
        queueLock.unlock();
    }

    /**
     * Guarded by both the object monitor and queueLock; any exception ends this round silently,
     * and workers already started stay in the map.
     */
    private synchronized void dispatchWorkers() {
        queueLock.lock();
        try {
            if (workerMap.size() < workerCapacity) {
                // Walks the list in order, newest first, so the most recently added eligible
                // entries get workers first; with one worker running and A, B, C eligible, A and B
                // start and C waits for a free slot.
                for (Object item : tasks) {
                    DownloadEntry task = (DownloadEntry) item;
                    if (workerMap.size() >= workerCapacity) break;
                    // start a worker for each waiting, unflagged task until capacity is reached
                    if (!workerMap.containsKey(task) && task.getStatus() == 2 && task.getFlag() == 0) {
                        if (workerMap.size() < workerCapacity)
                            workerMap.put(task, DownloadExtractTask.create(task, workerListener));
                        if (workerMap.size() >= workerCapacity) break;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            queueLock.unlock();
        }

    }

    private void _enqueueAll(List<DownloadEntry> downloadEntries) {
        queueLock.lock();
        for (DownloadEntry downloadEntry : downloadEntries) {
            if (!tasks.containsTask(downloadEntry)) { // do not allow adding identical instances to the list
                tasks.addIfAbsent(downloadEntry);
            }
        }
        // All given entries go to the store, including ones already in the queue.
        VideoTaskStore.addTasks(downloadEntries);
        notifyQueueUpdated(0, 0);
        queueLock.unlock();
    }

    private boolean _containsCid(int cid) {
        return tasks.containsCid(cid);
    }

    private boolean _containsTask(DownloadEntry videoTask) {
        return tasks.containsTask(videoTask);
    }

    private DownloadEntry _getTask(int position) {
        // The cast is needed because TaskList is a raw ArrayList; a position out of range throws
        // IndexOutOfBoundsException.
        return (DownloadEntry) tasks.get(position);
    }

    private List<DownloadEntry> _getTasks() {
        // Returns the live list rather than a copy, so a caller's changes skip queueLock.
        return tasks;
    }

    private int _count() {
        return tasks.size();
    }

    private void _pauseTask(DownloadEntry videoTask) {
        queueLock.lock();
        if (tasks.containsTask(videoTask)) {
            if (workerMap.containsKey(videoTask)) {
                DownloadExtractTask downloadExtractTask = workerMap.get(videoTask);
                // The worker is terminated but stays in workerMap, so its slot stays taken until
                // _releaseWorker or _removeTask removes it; no notification is sent here.
                downloadExtractTask.terminate();
            }
            videoTask.setFlag(2);
            // Flag 2 is persisted, and dispatchWorkers skips any non-zero flag, so the entry will
            // not restart before _restartTask.
            VideoTaskStore.addTask(videoTask);
        } else {
            queueLock.unlock();
            return;
        }
        queueLock.unlock();
    }

    private void _restartTask(DownloadEntry videoTask) {
        queueLock.lock();
        if (tasks.containsTask(videoTask)) {
            // Flag 0 with status 2 is exactly what dispatchWorkers requires, so the notification
            // below can start a worker at once if a slot is free.
            videoTask.setFlag(0);
            videoTask.setStatus(2);
            VideoTaskStore.addTask(videoTask);
        } else {
            queueLock.unlock();
            return;
        }
        notifyQueueUpdated(3, tasks.indexOf(videoTask));
        queueLock.unlock();
    }

    private void _removeTask(DownloadEntry task, boolean retainFiles) {
        queueLock.lock();
        if (tasks.containsTask(task)) {
            if (workerMap.containsKey(task)) {
                // Taking the worker out of the map frees its slot for the dispatch run by the
                // final notification.
                DownloadExtractTask downloadExtractTask = workerMap.remove(task);
                downloadExtractTask.terminate();
            }
            // remove the video task from the queue
            int itemIndex = tasks.indexOf(task);
            // The index was read before removal because indexOf gives -1 afterwards; listeners get
            // that old position with mode 2.
            tasks.removeTask(task);
            // remove the task from the storage
            if (VideoTaskStore.instance == null)
                throw new IllegalStateException("");
            VideoTaskStore taskStore = VideoTaskStore.instance;
            // Locking the store instance serializes this delete with other code that synchronizes
            // on the same store; errors are ignored, so the entry leaves the queue even if its row
            // remains.
            synchronized (taskStore) {
                SQLiteDatabase db = null;
                try {
                    db = taskStore.dbHelper.getWritableDatabase();
                    if (VideoTaskStore.hasTask(db, task.cid))
                        db.execSQL("DELETE FROM VideoTasks WHERE Cid=?", new Object[]{task.cid});
                } catch (Exception ignored) {
                } finally {
                    DbUtils.closeQuietly(db);
                }
            }
            // remove files of the video task
            String downloadedFileName = task.cid + "-" + task.aid + "-" + task.page + ".dl";
            File[] fileList = {
                    new File(AppUtils.getDownloadDir(), downloadedFileName),
                    new File(AppUtils.getDownloadDir(), downloadedFileName + ".mtdl"),
                    new File(AppUtils.getDownloadDir(), downloadedFileName + ".mtdlcfg")
            };
            // Files are deleted only when audioPath is non-null and retainFiles is false.
            if (task.audioPath != null && !retainFiles) {
                File file = new File(task.audioPath);
                if (file.exists() && file.isFile()) {
                    // The results of delete are ignored, so a file that cannot be removed is left
                    // in place without notice.
                    file.delete();
                }
                for (File file1 : fileList) {
                    if (file1.exists() && file1.isFile()) {
                        file1.delete();
                    }
                }
            }
            // Besides broadcasting, this dispatches workers to fill any slot freed above.
            notifyQueueUpdated(2, itemIndex);
        } else {
            queueLock.unlock();
            return;
        }
        queueLock.unlock();
    }

    private void _releaseWorker(DownloadEntry task) {
        queueLock.lock();
        try {
            if (workerMap.containsKey(task)) {
                // Freeing the slot lets the notification below start the next eligible entry; an
                // entry no longer in the list reports index -1.
                workerMap.remove(task);
            }
            int itemIndex = tasks.indexOf(task);
            notifyQueueUpdated(3, itemIndex);
        } catch (Exception ignored) {
        } finally {
            queueLock.unlock();
        }
    }
}
