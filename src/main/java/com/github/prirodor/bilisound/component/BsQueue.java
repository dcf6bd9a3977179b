/*
 * Runs download tasks one at a time. currentTask is the running task, queuedTasks holds the tasks
 * waiting behind it, and tasks that end in ERROR, INTERRUPTED or DONE move to inactiveTasks.
 * globalCidBase records the cid of each tracked task, so a page whose cid is already present is
 * not queued again. Each task reports state changes through tasksCallbackHub to
 * notifyTaskStateChanged. That method advances the queue, starts or stops BsDaemonService in
 * survival mode depending on the active count, and then calls backendCallback.
 */
package com.github.prirodor.bilisound.component;

import android.content.Intent;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.callback.Callback0;
import com.github.prirodor.bilisound.obj.video.BaseVideoInfo;
import com.github.prirodor.bilisound.obj.video.BaseVideoPage;
import com.github.prirodor.bilisound.obj.video.BaseVideoPtr;
import com.github.prirodor.bilisound.ui.fragment.TaskMgrFragment;
import com.github.prirodor.bilisound.util.Logger;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.Constants;

import java.util.ArrayList;
import java.util.LinkedList;

public class BsQueue {

    private long innerCbkCount = 0;
    /**
     * Read from preferences and defaulting to true; only when set does the queue start and stop
     * the daemon service.
     */
    private boolean survivalMode = true;
    private LinkedList<BsTask> queuedTasks = new LinkedList<>();
    private LinkedList<BsTask> inactiveTasks = new LinkedList<>();
    /**
     * cids of queued, running and inactive tasks; checked before queuing and removed when a task
     * is removed or inactive tasks are cleared.
     */
    private ArrayList<Long> globalCidBase = new ArrayList<>();
    private Callback0 backendCallback = null;
    private BsTask currentTask = null;
    /**
     * Passed to every BsTask so each task's state change drives the queue forward.
     */
    private Callback0 tasksCallbackHub = new Callback0() {
        @Override
        public void onCallback() {
            notifyTaskStateChanged();
        }
    };

    public BsQueue() {
        survivalMode = AppUtils.getPreferences().getBoolean(Constants.Pref.SURVIVAL_MODE, true);
    }

    public void push(BaseVideoInfo videoInfo, int loc) {
        Logger.i(this.getClass().getSimpleName(), "task pushed!");
        BaseVideoPage videoPage = videoInfo.getVideoPagesImpl().get(loc);
        BaseVideoPtr videoPtr = videoInfo.getVideoPtrsImpl().get(loc);
        // The page and pointer at the same index must agree on page ID and cid; otherwise the push
        // is dropped.
        if (videoPage.getPageIDImpl() != videoPtr.getPageIDImpl() || videoPage.getCidImpl() != videoPtr.getCidImpl()) {
            Logger.e(this.getClass().getSimpleName(), "mismatching info!");
            return;
        }
        // Duplicate cids are ignored, including pages whose earlier task is still listed as
        // inactive.
        if (!globalCidBase.contains(videoPage.getCidImpl())) {
            BsTask task = new BsTask(videoInfo, loc, tasksCallbackHub);
            globalCidBase.add(videoPage.getCidImpl());
            queuedTasks.add(task);
            walkThroughQueue();
        }
    }

    /**
     * Like the single push, but a mismatched index is skipped rather than aborting, and the queue
     * is walked once after all valid pages are added.
     */
    public void push(BaseVideoInfo videoInfo, ArrayList<Integer> locs) {
        Logger.i(this.getClass().getSimpleName(), "task pushed!");
        for (final int loc : locs) {
            BaseVideoPage videoPage = videoInfo.getVideoPagesImpl().get(loc);
            BaseVideoPtr videoPtr = videoInfo.getVideoPtrsImpl().get(loc);
            if (videoPage.getPageIDImpl() != videoPtr.getPageIDImpl() || videoPage.getCidImpl() != videoPtr.getCidImpl()) {
                Logger.e(this.getClass().getSimpleName(), "mismatching info!");
                continue;
            }
            if (!globalCidBase.contains(videoPage.getCidImpl())) {
                BsTask task = new BsTask(videoInfo, loc, tasksCallbackHub);
                globalCidBase.add(videoPage.getCidImpl());
                queuedTasks.add(task);
            }
        }
        walkThroughQueue();
    }

    /**
     * Removes the task, then queues a fresh BsTask for the same video and index; the cid check
     * succeeds only if remove actually dropped that cid.
     */
    public void reset(BsTask task) {
        Logger.i(this.getClass().getSimpleName(), "reset task!");
        remove(task);
        if (!globalCidBase.contains(task.getVideoPage().getCidImpl())) {
            BsTask freshTask = new BsTask(task.getVideoInfo(), task.getLoc(), tasksCallbackHub);
            globalCidBase.add(task.getVideoPage().getCidImpl());
            queuedTasks.add(freshTask);
            walkThroughQueue();
        }
    }

    public void interrupt(BsTask task) {
        // The running task is matched by cid and only signalled; it moves to inactiveTasks when
        // its own state change reaches walkThroughQueue.
        if (currentTask != null && currentTask.getCid() == task.getCid()) {
            currentTask.interrupt();
            return;
        }
        // A queued task moves straight to the end of inactiveTasks and keeps its cid, so the page
        // cannot be pushed again until it is removed.
        if (queuedTasks.contains(task))
            try {
                queuedTasks.remove(task);
                task.interrupt();
                inactiveTasks.add(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void remove(BsTask task) {
        // The running task is dropped entirely, not moved to inactiveTasks; clearing currentTask
        // lets notifyTaskStateChanged start the next queued task.
        if (currentTask != null && currentTask.getCid() == task.getCid()) {
            currentTask.interrupt();
            globalCidBase.remove(task.getCid());
            currentTask = null;
            notifyTaskStateChanged();
            return;
        }
        if (queuedTasks.contains(task))
            try {
                queuedTasks.remove(task);
                globalCidBase.remove(task.getCid());
                task.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                notifyTaskStateChanged();
            }
        else {
            if (inactiveTasks.contains(task)) {
                inactiveTasks.remove(task);
                globalCidBase.remove(task.getCid());
            }
            notifyTaskStateChanged();
        }
    }

    public boolean has(long cid) {
        return globalCidBase.contains(cid);
    }

    public void setBackendCallback(Callback0 backendCallback) {
        this.backendCallback = backendCallback;
    }

    /**
     * Walks the queue first so the active count used for the service decision already reflects a
     * task that just finished.
     */
    public void notifyTaskStateChanged() {
        walkThroughQueue();
        if (survivalMode) {
            if (getActiveTasksCount() > 0)
                App.getInstance().startService(new Intent(App.getInstance(), BsDaemonService.class));
            else
                App.getInstance().stopService(new Intent(App.getInstance(), BsDaemonService.class));
        }
        if (backendCallback != null)
            backendCallback.onCallback();
    }

    /**
     * Promotes a finished currentTask to the front of inactiveTasks, then starts the head of
     * queuedTasks if nothing is running. This keeps at most one task started at a time.
     */
    private void walkThroughQueue() {
        try {
            if (currentTask != null)
                switch (currentTask.getState()) {
                    case PENDING_QUEUE:
                    case PENDING_DL:
                    case DOWNLOADING:
                    case PENDING_PROC:
                    // Each of these five states leaves the current task in place, so nothing new
                    // starts.
                    case PROCESSING:
                        // Nope, it's still working
                        return;
                    case ERROR:
                    case INTERRUPTED:
                    case DONE:
                        // Uh, the current task has been done
                        inactiveTasks.addFirst(currentTask);
                        currentTask = null;
                        break;
                }
            if (!queuedTasks.isEmpty()) {
                // Less than 1 task processing in the background, add another one.
                currentTask = queuedTasks.removeFirst();
                currentTask.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 of ACTIVE is the running task when there is one. Example: with a running task and
     * queue [a, b], loc 2 gives queuedTasks.get(1), which is b. An out-of-range loc throws from
     * LinkedList.get.
     */
    public BsTask getTaskAt(TaskMgrFragment.Label target, int loc) {
        BsTask task = null;
        switch (target) {
            case ACTIVE:
                if (currentTask != null) {
                    if (loc == 0)
                        task = currentTask;
                    else
                        task = queuedTasks.get(loc - 1);
                } else
                    task = queuedTasks.get(loc);
                break;
            case INACTIVE:
                task = inactiveTasks.get(loc);
                break;
        }
        return task;
    }

    public void removeTaskAt(TaskMgrFragment.Label target, int loc) {
        remove(getTaskAt(target, loc));
    }

    public void interruptTaskAt(TaskMgrFragment.Label target, int loc) {
        interrupt(getTaskAt(target, loc));
    }

    public int getActiveTasksCount() {
        return queuedTasks.size() + (currentTask != null ? 1 : 0);
    }

    public int getTotalTaskCount() {
        return inactiveTasks.size() + queuedTasks.size() + (currentTask != null ? 1 : 0);
    }

    /**
     * Drops the inactive tasks' cids so those pages can be pushed again, then posts to the app
     * event bus; it does not call notifyTaskStateChanged.
     */
    public void clearInactiveTasks() {
        while (!inactiveTasks.isEmpty()) {
            globalCidBase.remove(inactiveTasks.removeFirst().getCid());
        }
        App.getEventBus().push(null, 1);
    }

    public int getInactiveTasksCount() {
        return inactiveTasks.size();
    }

    /**
     * Returns a new list in the same order getTaskAt uses for ACTIVE, with the running task first.
     */
    public LinkedList<BsTask> getActiveTasks() {
        LinkedList<BsTask> activeTasks = new LinkedList<>(queuedTasks);
        if (currentTask != null) {
            activeTasks.addFirst(currentTask);
        }
        return activeTasks;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public LinkedList<BsTask> getInactiveTasks() {
        return inactiveTasks;
    }

    /**
     * walkThroughQueue treats the first five states as still running and the last three as
     * finished.
     */
    public enum State {
        PENDING_QUEUE, PENDING_DL, DOWNLOADING, PENDING_PROC, PROCESSING, DONE, ERROR, INTERRUPTED
    }

}
