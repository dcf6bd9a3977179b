/*
 * Exercises the task manager: BsQueue downloads and extracts pages of videos built from the data
 * files, and TaskMgrActivity shows them in active, inactive and history tabs whose titles carry
 * counts. video() turns a data file into the BilibiliVideoInfo the queue takes and registers an
 * audio track for each page's download path with Robolectric's media extractor, so extraction has
 * something to read. The main test follows one task from download to history, then stops, deletes
 * and retries others through the list rows and their dialogs, and removes history entries with and
 * without their files. Other tests cover tab restore after recreation, the history row adapter,
 * ExpandedListView's height and BsQueue's ordering and duplicate rules.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.BsQueue;
import com.github.prirodor.bilisound.component.BsTask;
import com.github.prirodor.bilisound.component.LFHandler;
import com.github.prirodor.bilisound.model.PageInfo;
import com.github.prirodor.bilisound.model.VideoInfoParser;
import com.github.prirodor.bilisound.obj.LocalFile;
import com.github.prirodor.bilisound.obj.video.bilibili.BilibiliVideoInfo;
import com.github.prirodor.bilisound.ui.adapter.HistoryTaskAdapter;
import com.github.prirodor.bilisound.ui.fragment.TaskMgrFragment;
import com.github.prirodor.bilisound.ui.widget.ExpandedListView;
import com.github.prirodor.bilisound.util.BSUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.github.prirodor.bilisound.ui.fragment.TaskMgrFragment.Label.ACTIVE;
import static com.github.prirodor.bilisound.ui.fragment.TaskMgrFragment.Label.HISTORY;
import static com.github.prirodor.bilisound.ui.fragment.TaskMgrFragment.Label.INACTIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskMgrActivityTest extends AppTestBase {

    /**
     * The video of a stub data file as the other version's parser hands it to BsQueue: pages and
     * pointers paired by page and cid, the pointers holding the stub server's media URLs. Each
     * page's download path gets an audio track for the extractor.
     */
    private static BilibiliVideoInfo video(int aid) throws Exception {
        // Data files are read relative to the working directory, with {base} swapped for the
        // server the run points at, so the media URLs reach that server.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/av" + aid + ".json")),
                StandardCharsets.UTF_8).replace("{base}", System.getProperty("bilisound.server"));
        VideoInfoParser parsed = new VideoInfoParser(json, aid);
        BilibiliVideoInfo info = new BilibiliVideoInfo();
        info.setTitle(parsed.info.title);
        info.setParsableID(String.valueOf(aid));
        List<BilibiliVideoInfo.list> pages = new ArrayList<>();
        List<BilibiliVideoInfo.url> urls = new ArrayList<>();
        for (PageInfo p : parsed.pages) {
            // list and url are inner classes of BilibiliVideoInfo, so each entry is created
            // through the info instance.
            BilibiliVideoInfo.list page = info.new list();
            page.setCid(p.cid);
            page.setPage(p.page);
            page.setPart(p.part);
            pages.add(page);
            // Each page gets a pointer with the same cid and page; a pointer naming another cid
            // makes the push fail, as bsQueueRunsInPushOrderOncePerCid shows.
            BilibiliVideoInfo.url url = info.new url();
            url.setCid(p.cid);
            url.setPage(p.page);
            url.setUrl(p.url);
            urls.add(url);
            // The download path under the app root, built from cid, "P", page and ".mp4"; the
            // track must be registered on exactly this path for the extractor to find it.
            String path = new File(BSUtils.getBSRoot(), "video/" + p.cid + "P" + p.page + ".mp4").getAbsolutePath();
            // One mono 22050 Hz AAC track with 2048 bytes of sample data.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                    MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1), new byte[2048]);
        }
        info.setList(pages);
        info.setUrl(urls);
        info.setPages(pages.size());
        return info;
    }

    private static List<String> tabs(TaskMgrActivity activity) {
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.taskmgr_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab's text, e.g. "Active 1" while one task is active.
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static ListView list(TaskMgrActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.taskmgr_viewpager);
        // The pager's adapter hands back the fragment for that tab, whose view holds the list.
        TaskMgrFragment fragment = (TaskMgrFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        return (ListView) fragment.getView().findViewById(R.id.fragment_taskmgr_listview);
    }

    /** Taps the tab; no frames are drawn here, so the pager's scroll steps run as drawing would. */
    private static void selectTab(TaskMgrActivity activity, int tab) {
        ((ViewGroup) activity.findViewById(R.id.taskmgr_tab)).getChildAt(tab).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.taskmgr_viewpager);
        // Three rounds of idling and computeScroll carry the pager's smooth scroll to its end; the
        // last idle lets pending posts run before the page is checked.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pager.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(tab, pager.getCurrentItem());
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row's stop/delete button and, when a dialog asks, the given button. */
    private static void tapDelete(ListView list, int position, DialogAction answer) {
        // Baseline dialog, so the check below sees that the tap opened a new one.
        Object before = ShadowDialog.getLatestDialog();
        row(list, position).findViewById(R.id.inc_view_item_taskmgr_delete).performClick();
        // null means the tap acts without asking, as for an inactive row, and no dialog is checked
        // then.
        if (answer != null) {
            assertNotEquals(before, ShadowDialog.getLatestDialog());
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(answer).performClick();
        }
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.inc_view_item_taskmgr_title)).getText().toString();
    }

    private static void assertOpensAudio(File audio) {
        Intent view = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(audio), view.getData());
        // a file:// Uri may leave the app only while it targets below 24
        assertTrue(App.getInstance().getApplicationInfo().targetSdkVersion < 24);
        assertEquals("audio/*", view.getType());
    }

    @Test
    public void tasksDownloadExtractStopRetryAndLandInHistory() throws Exception {
        // one has a single page, three has three.
        BilibiliVideoInfo one = video(170002), three = video(170001);
        final BsQueue queue = App.getBsQueue();
        final LFHandler history = App.getLFHandler();
        queue.push(one, 0);
        // Only created so far, yet the tab titles already count the pushed task.
        ActivityController<TaskMgrActivity> controller = Robolectric.buildActivity(TaskMgrActivity.class).create();
        assertEquals(Arrays.asList("Active 1", "Inactive", "History"), tabs(controller.get()));
        final TaskMgrActivity activity = controller.start().postCreate(null).resume().visible().get();

        // Downloaded from the stub server, extracted, listed in history and kept in lf.json.
        assertTrue(waitFor(() -> history.size() == 1, 20000));
        // The finished task moves to the inactive list with the state DONE.
        BsTask done = queue.getInactiveTasks().get(0);
        assertEquals(BsQueue.State.DONE, done.getState());
        File audio1 = new File(history.get(0).getPath());
        assertEquals(done.getAudioDstFile(), audio1);
        assertTrue(audio1.isFile());
        // The downloaded video file is gone once its audio is extracted.
        assertFalse(new File(BSUtils.getBSRoot(), "video/1700021P1.mp4").exists());
        // A new LFHandler reads lf.json from disk, so this shows the entry was saved and not only
        // held in memory.
        assertEquals(audio1.getAbsolutePath(), new LFHandler().get(0).getPath());
        assertEquals(170002L, history.get(0).getParsableID());
        assertTrue(waitFor(() -> tabs(activity).equals(Arrays.asList("Active", "Inactive 1", "History 1")), 5000));

        // Stop: the queued second and third pages leave the active list, interrupted.
        queue.push(three, new ArrayList<>(Arrays.asList(0, 1, 2)));
        ListView active = list(activity, 0);
        assertEquals("Three Tones", title(active, 2));
        // Rows are stopped from the bottom up, 2 then 1, so removing the first does not shift the
        // other's position.
        tapDelete(active, 2, DialogAction.NEGATIVE);
        tapDelete(active, 1, DialogAction.NEGATIVE);
        assertEquals(1, queue.getActiveTasksCount());
        // Stopped tasks land in the inactive list; position 1 holds the first one stopped.
        assertEquals(BsQueue.State.INTERRUPTED, queue.getTaskAt(INACTIVE, 1).getState());
        assertEquals(1700013L, queue.getTaskAt(INACTIVE, 1).getCid());

        // Inactive once page 1 is done: page 1, One Tone (done), page 3, page 2 (interrupted).
        selectTab(activity, 1);
        assertTrue(waitFor(() -> history.size() == 2, 20000));
        ListView inactive = list(activity, 1);
        // The interrupted page 2 in the last row is removed outright, with no dialog, and its cid
        // leaves the queue.
        tapDelete(inactive, 3, null);
        assertEquals(3, queue.getInactiveTasksCount());
        assertFalse(queue.has(1700012L));
        // Page 3's row opens its log; the positive button runs it again, and it lands in history
        // as the newest entry.
        tapRow(inactive, 2);
        MaterialDialog log = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(log.getContentView().getText().toString().contains("Interrupt received"));
        log.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> history.size() == 3, 20000));
        assertEquals(1700013L, history.get(0).getCid());
        // A done row opens its audio file in a viewer.
        tapRow(inactive, 0);
        assertOpensAudio(queue.getTaskAt(INACTIVE, 0).getAudioDstFile());

        // History: open the audio, then drop entries keeping and deleting the file.
        selectTab(activity, 2);
        ListView historyList = list(activity, 2);
        assertEquals("Three Tones", title(historyList, 0));
        // History lists newest first: row 0 is page 3 of Three Tones, the next entry is its page
        // 1.
        File kept = new File(history.get(0).getPath()), deleted = new File(history.get(1).getPath());
        tapRow(historyList, 0);
        assertOpensAudio(kept);
        // NEUTRAL drops the entry but keeps its file; NEGATIVE then drops the next entry, now in
        // row 0, together with its file.
        tapDelete(historyList, 0, DialogAction.NEUTRAL);
        assertTrue(kept.exists());
        tapDelete(historyList, 0, DialogAction.NEGATIVE);
        assertFalse(deleted.exists());
        // Only the first video's entry is left on disk.
        assertEquals(1, new LFHandler().size());
        assertEquals(audio1.getAbsolutePath(), new LFHandler().get(0).getPath());
        // Waits without asserting, so a mismatch is reported by the assertEquals below with both
        // lists.
        waitFor(() -> tabs(activity).equals(Arrays.asList("Active", "Inactive 3", "History 1")), 5000);
        assertEquals(Arrays.asList("Active", "Inactive 3", "History 1"), tabs(activity));
    }

    /** A history entry whose audio file is gone. */
    private static void addHistoryEntry(String title) {
        // The path names a file that is never created, so the entry's audio is missing.
        LocalFile lf = new LocalFile();
        lf.setTitle(title);
        lf.setPartTitle("");
        lf.setCid(1700021L);
        lf.setPageID(1);
        lf.setPath(new File(BSUtils.getBSRoot(), "gone.m4a").getAbsolutePath());
        App.getLFHandler().add(lf);
    }

    @Test
    public void rotatedScreenRestoresItsTabsAndKeepsRefreshingTheShownOne() throws Exception {
        ActivityController<TaskMgrActivity> controller = Robolectric.buildActivity(TaskMgrActivity.class).setup();
        // The history tab is chosen before recreation, so the restore can be seen to keep it.
        selectTab(controller.get(), 2);
        controller.recreate();
        TaskMgrActivity activity = controller.get();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.taskmgr_viewpager)).getCurrentItem());
        TaskMgrFragment shown = null;
        // Among the restored fragments, the one labelled HISTORY is the shown tab.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (((TaskMgrFragment) f).getLabel() == HISTORY) shown = (TaskMgrFragment) f;
        }
        final View view = shown.getView();
        final ListView list = (ListView) view.findViewById(R.id.fragment_taskmgr_listview);
        // The periodic refresh reaches the restored list: empty first, then with the new entry.
        assertTrue(waitFor(() -> view.findViewById(R.id.fragment_taskmgr_nothing).getVisibility() == View.VISIBLE, 5000));
        addHistoryEntry("Kept Tone");
        assertTrue(waitFor(() -> list.getCount() == 1 && list.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Kept Tone", title(list, 0));
        // Only the history tab counts an entry.
        assertEquals(Arrays.asList("Active", "Inactive", "History 1"), tabs(activity));
    }

    @Test
    public void historyAdapterRowShowsTheEntryAndHidesTheProgressRing() {
        TaskMgrActivity activity = Robolectric.buildActivity(TaskMgrActivity.class).setup().get();
        addHistoryEntry("Kept Tone");
        // The adapter built on the activity shows the entry added above at position 0.
        View row = new HistoryTaskAdapter(activity).getView(0, null, new ListView(activity));
        assertEquals("Kept Tone", ((TextView) row.findViewById(R.id.inc_view_item_taskmgr_title)).getText().toString());
        // The state line reports the missing file, and the progress ring is hidden for history
        // rows.
        assertEquals(activity.getString(R.string.file_not_exist),
                ((TextView) row.findViewById(R.id.inc_view_item_taskmgr_state)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.inc_view_item_taskmgr_progress).getVisibility());
    }

    /** Two measure, layout and draw passes; the list sizes itself while it is drawn. */
    private static void frames(View root) {
        for (int i = 0; i < 2; i++) {
            // Width fixed at 400 px and height capped at 2000, so the list can grow to fit its
            // rows but no further.
            root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            // Drawing into a bitmap canvas runs the draw pass in which the list sizes itself; the
            // second pass lays out that size.
            root.draw(new Canvas(Bitmap.createBitmap(400, 2000, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void expandedListShowsRowsAddedAfterItWasEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> rows = new ArrayList<>(Arrays.asList("a", "b"));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        ExpandedListView list = new ExpandedListView(activity, null);
        list.setAdapter(adapter);
        LinearLayout root = new LinearLayout(activity);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        frames(root);
        // Height of one row, used to predict the list's height: two rows give 2 * rowHeight.
        int rowHeight = list.getChildAt(0).getHeight();
        assertTrue(rowHeight > 0);
        assertEquals(2 * rowHeight, list.getHeight());

        // Emptied and drawn, then refilled with three rows, to check the list grows back from an
        // empty state.
        rows.clear();
        adapter.notifyDataSetChanged();
        frames(root);
        rows.addAll(Arrays.asList("a", "b", "c"));
        adapter.notifyDataSetChanged();
        frames(root);
        assertEquals(3, list.getChildCount());
        // All three rows are laid out and the height matches, i.e. 3 * rowHeight.
        assertEquals(3 * rowHeight, list.getHeight());
    }

    @Test
    public void bsQueueRunsInPushOrderOncePerCid() throws Exception {
        BilibiliVideoInfo three = video(170001), one = video(170002);
        // A queue of its own, apart from the App's.
        BsQueue queue = new BsQueue();
        // Pages are queued in the order given, 2, 0, 1, and their cids come out in that order.
        queue.push(three, new ArrayList<>(Arrays.asList(2, 0, 1)));
        // Page 0 is already queued, so no fourth task appears.
        queue.push(three, 0);
        List<Long> cids = new ArrayList<>();
        for (BsTask t : queue.getActiveTasks()) cids.add(t.getCid());
        assertEquals(Arrays.asList(1700013L, 1700011L, 1700012L), cids);
        // Only the first task has left the pending state; the second waits its turn.
        assertNotEquals(BsQueue.State.PENDING_QUEUE, queue.getTaskAt(ACTIVE, 0).getState());
        assertEquals(BsQueue.State.PENDING_QUEUE, queue.getTaskAt(ACTIVE, 1).getState());

        // A page whose pointer names another cid is refused.
        one.getUrl().get(0).setCid(1);
        queue.push(one, 0);
        assertFalse(queue.has(1700021L));

        // An interrupted task keeps its cid until it is removed.
        queue.interruptTaskAt(ACTIVE, 2);
        queue.push(three, 1);
        assertEquals(2, queue.getActiveTasksCount());
        // Once removed, the same page can be queued again and joins the end of the active list.
        queue.removeTaskAt(INACTIVE, 0);
        queue.push(three, 1);
        assertEquals(1700012L, queue.getTaskAt(ACTIVE, 2).getCid());
        assertEquals(3, queue.getTotalTaskCount());
        while (queue.getActiveTasksCount() > 0) queue.interruptTaskAt(ACTIVE, 0);
    }
}
