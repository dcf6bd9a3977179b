/*
 * Drives three screens end to end under Robolectric against the stub server. The first picks pages
 * from a search result and follows them through to tagged audio, notifications and a stored log;
 * the second acts on tasks in the queue screen; the third extracts a part found in another app's
 * download folder. DownloadQueue, VideoTaskStore's database, the preferences and the output folder
 * are shared by the app's components, so each test reads its results from there as well as from
 * the views. Checks on running jobs go through waitFor, which also runs the main looper so posted
 * view updates land.
 */
package com.github.prirodor.bilisound;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.component.VideoTaskStore;
import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.bilisound.ui.activity.BilibiliSmartActivity;
import com.github.prirodor.bilisound.ui.activity.MainActivity;
import com.github.prirodor.bilisound.ui.activity.TaskQueueActivity;
import com.github.prirodor.bilisound.util.AppUtils;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadJobsTest extends QueueTestBase {

    @Test
    public void pickPagesAndStartDownloadsAndExtracts() throws Exception {
        // setup runs the activity through create, start and resume, so its views exist at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The search is typed only after the server list has loaded.
        assertTrue(waitFor(() -> ServerManager.getServers().size() > 0, 10000));
        EditText input = main.findViewById(R.id.main_search_area_edit_text);
        input.requestFocus();
        input.setText("av170001");
        // Pressing Enter in the search field starts the lookup of av170001.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(waitFor(() -> main.findViewById(R.id.search_result_video_info_recyclerView) != null, 5000));
        RecyclerView pages = main.findViewById(R.id.search_result_video_info_recyclerView);
        // header, three pages, placeholder
        assertTrue(waitFor(() -> pages.getAdapter().getItemCount() == 5, 10000));
        View start = main.findViewById(R.id.search_result_tv_dl_n_extract);
        // With nothing picked the start button is disabled, and a click on it queues nothing.
        assertFalse(start.isEnabled());
        start.performClick();
        assertEquals(0, DownloadQueue.count());

        // pages 1, 2 and 3 picked, page 2 dropped again: pages 1 and 3 start at once
        row(pages, 1).performClick();
        row(pages, 2).performClick();
        row(pages, 3).performClick();
        assertTrue(((CheckBox) row(pages, 2).findViewById(R.id.item_page_checkbox)).isChecked());
        // The checkbox follows each tap, so this fourth tap clears page 2 again.
        row(pages, 2).performClick();
        assertEquals("Part One", ((TextView) row(pages, 1).findViewById(R.id.item_page_title)).getText().toString());
        assertTrue(start.isEnabled());
        // Worked example: download names join the cid, the video number and the page, so page 1 of
        // av170001, with cid 1700011, becomes 1700011-170001-1.dl.
        File video = new File(AppUtils.getDownloadDir(), "1700011-170001-1.dl");
        registerAudio(video);
        registerAudio(new File(AppUtils.getDownloadDir(), "1700013-170001-3.dl"));
        start.performClick();

        assertEquals("Added to the task queue", ShadowToast.getTextOfLatestToast());
        assertFalse(start.isEnabled());
        assertEquals(2, DownloadQueue.count());
        // Two tasks are queued and page 1's entry sits at index 1, so page 3's is at index 0.
        DownloadEntry task = DownloadQueue.getTask(1);
        assertEquals(1700011, task.cid);
        // a queued page is shown checked and can no longer be picked
        CheckBox queued = row(pages, 1).findViewById(R.id.item_page_checkbox);
        assertTrue(queued.isChecked() && !queued.isEnabled());
        assertFalse(((CheckBox) row(pages, 2).findViewById(R.id.item_page_checkbox)).isChecked());

        // both tasks ask for a fresh page link at once and both get theirs, and both are done
        assertTrue(waitFor(() -> ended(task) && ended(DownloadQueue.getTask(0)), 20000));
        TaskQueueActivity queue = Robolectric.buildActivity(TaskQueueActivity.class).setup().get();
        RecyclerView list = queue.findViewById(R.id.task_queue_recycler_view);
        // The task's log is the failure message, so a wrong state shows what the job did.
        assertEquals(task.log.toString(), "Done", state(list, 0));
        assertEquals("Done", state(list, 1));
        for (String audio : Arrays.asList("1700011-170001-1.m4a", "1700013-170001-3.m4a")) {
            // Each audio file is tagged with the video title, the upper-case video number as album
            // artist and the app's encoder name.
            assertTagged(new File(AppUtils.getOutputDir(), audio), "Three Tones", "AV170001");
        }
        // the video is deleted after extraction while delete_video_after_extract is on
        assertFalse(video.exists());
        // posted without a channel, which Android 8 and later show only for targets below 26
        int target = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
        List<String> notified = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertTrue(n.getChannelId() != null || target < 26);
            assertEquals("Task completed", n.extras.getString(Notification.EXTRA_TITLE));
            notified.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Each text joins the video title, the page number and "is done".
        assertTrue(notified.toString(), notified.containsAll(Arrays.asList("Three Tones 1 is done", "Three Tones 3 is done")));
        // the store keeps the finished entry and its log
        SQLiteDatabase db = VideoTaskStore.instance.dbHelper.getReadableDatabase();
        // The cid is a fixed number, so it is written straight into the SQL; cursor and database
        // are closed before the log is checked.
        Cursor c = db.rawQuery("SELECT Log FROM VideoTasks WHERE Cid=1700011", null);
        assertTrue(c.moveToFirst());
        String log = c.getString(0);
        c.close();
        db.close();
        assertTrue(log, log.contains("download procedure completed") && log.contains("extract procedure completed"));
    }

    /**
     * Reads the written file back with jaudiotagger and compares its title, album artist and
     * encoder.
     */
    private static void assertTagged(File audio, String title, String albumArtist) throws Exception {
        Tag tag = AudioFileIO.read(audio).getTag();
        assertEquals(title, tag.getFirst(FieldKey.TITLE));
        assertEquals(albumArtist, tag.getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals(AppUtils.getEncoderName(), tag.getFirst(FieldKey.ENCODER));
    }

    /**
     * Reads the state label of the row at that adapter position.
     */
    private static String state(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.item_task_state)).getText().toString();
    }

    /**
     * Acts on the most recent dialog, so it must run right after the click that opened it.
     */
    private static void confirm() {
        // the screen's dialogs put "Continue" on the negative button
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
    }

    @Test
    public void taskQueueShowsTasksAndActsOnTheSelection() throws Exception {
        // a server that takes the connection and never answers keeps a download running
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        try {
            File audio = new File(AppUtils.getOutputDir(), "1700021-170002-1.m4a");
            // Sixteen bytes give the finished task a real audio file to open and later delete.
            Files.write(audio.toPath(), new byte[16]);
            DownloadEntry done = entry(170002, 1700021, 1, "One Tone", null);
            // Status 4 is what the list shows as Done.
            done.setStatus(4);
            done.audioPath = audio.getAbsolutePath();
            // A file link to a missing path makes this task end in Error once it runs.
            DownloadEntry failed = entry(170001, 1700012, 2, "Three Tones", "file:///missing/video.mp4");
            failed.setFlag(1);
            failed.appendLog("old log");
            DownloadEntry running = entry(170001, 1700013, 3, "Three Tones",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/video.mp4");
            // The list shows these entries in reverse order: running at 0, failed at 1, done at 2.
            DownloadQueue.enqueueAll(Arrays.asList(done, failed, running));

            TaskQueueActivity screen = Robolectric.buildActivity(TaskQueueActivity.class).setup().get();
            RecyclerView list = screen.findViewById(R.id.task_queue_recycler_view);
            View bar = screen.findViewById(R.id.taskMgr_bottom_bar);
            CheckBox selectAll = screen.findViewById(R.id.bili_smart_select_all_checkbox);
            assertEquals(View.GONE, screen.findViewById(R.id.task_queue_nothing_placeholder).getVisibility());
            // The running task needs time to reach Downloading, while the other two show their
            // state at once.
            assertTrue(waitFor(() -> "Downloading".equals(state(list, 0)), 10000));
            assertEquals("Error", state(list, 1));
            assertEquals("Done", state(list, 2));
            // The part line shows the page number followed by the part title.
            assertEquals("Part 3 Tone 3", ((TextView) row(list, 0).findViewById(R.id.item_task_part)).getText().toString());

            // a tap opens a finished task's audio and shows another task's log
            row(list, 2).performClick();
            Intent open = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("audio/*", open.getType());
            // A tap on the failed task shows its log, with each appended line ending in a newline.
            row(list, 1).performClick();
            MaterialDialog logDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("old log\n", logDialog.getContentView().getText().toString());
            // Refresh keeps the dialog open and shows the task's current log; Close closes it
            failed.appendLog("new line");
            logDialog.getActionButton(DialogAction.POSITIVE).performClick();
            assertTrue(logDialog.isShowing());
            assertEquals("old log\nnew line\n", logDialog.getContentView().getText().toString());
            logDialog.getActionButton(DialogAction.NEGATIVE).performClick();
            assertFalse(logDialog.isShowing());

            // a long press enters selection mode with that task selected; Back leaves it
            row(list, 0).performLongClick();
            assertEquals(View.VISIBLE, bar.getVisibility());
            CheckBox box0 = row(list, 0).findViewById(R.id.item_task_checkbox);
            assertTrue(box0.getVisibility() == View.VISIBLE && box0.isChecked());
            // Back is consumed while selecting: onKeyDown returns true and the screen stays open.
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(View.GONE, bar.getVisibility());
            assertFalse(screen.isFinishing());

            // stop the running download
            row(list, 0).performLongClick();
            // Stop asks for confirmation first; only after confirm does the task turn Interrupted,
            // with flag 2 and the bar hidden.
            screen.findViewById(R.id.taskMgr_stop).performClick();
            confirm();
            assertTrue(waitFor(() -> "Interrupted".equals(state(list, 0)), 5000));
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(2, running.getFlag());

            // select all, then none, then restart the failed task: its worker runs it again
            row(list, 1).performLongClick();
            // Select all checks every row, and a second tap on it clears them all.
            selectAll.performClick();
            assertTrue(selectAll.isChecked());
            assertTrue(((CheckBox) row(list, 2).findViewById(R.id.item_task_checkbox)).isChecked());
            selectAll.performClick();
            assertFalse(((CheckBox) row(list, 1).findViewById(R.id.item_task_checkbox)).isChecked());
            // In selection mode a tap toggles the row, so only the failed task is selected when
            // Start is pressed.
            row(list, 1).performClick();
            screen.findViewById(R.id.bili_smart_start_button).performClick();
            assertEquals(View.GONE, bar.getVisibility());
            // The restart runs the task again from a cleared log and fails once more on the
            // missing file, while the stopped task stays Interrupted.
            assertTrue(waitFor(() -> ended(failed) && "Error".equals(state(list, 1)), 10000));
            assertTrue(failed.log.toString(), failed.log.toString().contains("video file I/O error")
                    && !failed.log.toString().contains("old log"));
            assertEquals("Interrupted", state(list, 0));

            // delete the finished task with its audio
            row(list, 2).performLongClick();
            screen.findViewById(R.id.taskMgr_delete).performClick();
            confirm();
            waitFor(() -> list.getAdapter().getItemCount() == 2, 2000);
            assertEquals(2, DownloadQueue.count());
            // Deleting removes the task from the queue, its audio file and its database row.
            assertFalse(DownloadQueue.containsCid(1700021));
            assertFalse(audio.exists());
            SQLiteDatabase db = VideoTaskStore.instance.dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT Cid FROM VideoTasks WHERE Cid=1700021", null);
            assertEquals(0, c.getCount());
            c.close();
            db.close();
        } finally {
            // The listening socket is closed even when an assertion fails.
            silent.close();
        }
    }

    @Test
    public void smartExtractListsDownloadedPartsAndExtractsThem() throws Exception {
        // Builds the folder layout the screen is expected to list: video number, then page, then a
        // folder named as type_tag in entry.json that holds 0.blv and index.json.
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bili");
        File page = new File(root, "170002/1");
        File media = new File(page, "lua.mp4.bili2api.64");
        assertTrue(media.mkdirs());
        // is_completed is true, and page_data gives cid 1700021, page 1 and the part title shown
        // below.
        Files.write(new File(page, "entry.json").toPath(), ("{\"is_completed\":true,\"title\":\"One Tone\","
                + "\"type_tag\":\"lua.mp4.bili2api.64\",\"avid\":170002,"
                + "\"page_data\":{\"cid\":1700021,\"page\":1,\"part\":\"Only Part\"}}").getBytes(StandardCharsets.UTF_8));
        File video = new File(media, "0.blv");
        // The stub server's sample video serves as the downloaded media.
        Files.copy(new File("stubs/server/data/media/video.mp4").toPath(), video.toPath());
        Files.write(new File(media, "index.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // Points the screen at this folder before the screen is created.
        AppUtils.getPreferences().edit().putString("bilibili_dl_path", root.getAbsolutePath()).commit();

        BilibiliSmartActivity screen = Robolectric.buildActivity(BilibiliSmartActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.bili_smart_recycler);
        // The single part appears only after a wait.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertEquals(View.GONE, screen.findViewById(R.id.bili_smart_nothing).getVisibility());
        assertEquals("One Tone", ((TextView) row(list, 0).findViewById(R.id.item_part_title)).getText().toString());
        // The subtitle joins "Part", the page number and the part title.
        assertEquals("Part 1 Only Part", ((TextView) row(list, 0).findViewById(R.id.item_part_subtitle)).getText().toString());

        View start = screen.findViewById(R.id.bili_smart_start_button);
        start.performClick();
        // With no part selected, Start only shows a toast and queues nothing.
        assertEquals("Select at least one part.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DownloadQueue.count());

        row(list, 0).performClick();
        // Selecting the only row also checks select all, since every row is now selected.
        assertTrue(((CheckBox) screen.findViewById(R.id.bili_smart_select_all_checkbox)).isChecked());
        registerAudio(video);
        start.performClick();
        assertEquals("Added to the task queue", ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadQueue.containsCid(1700021));
        CheckBox queued = row(list, 0).findViewById(R.id.item_part_checkbox);
        assertTrue(queued.isChecked() && !queued.isEnabled());

        DownloadEntry task = DownloadQueue.getTask(0);
        assertTrue(waitFor(() -> ended(task), 10000));
        // The video is already on disk, so the job logs that it skips downloading and goes on to
        // extraction, ending with status 4.
        assertTrue(task.log.toString(), task.log.toString().contains("skipping the download procedure"));
        assertEquals(task.log.toString(), 4, task.getStatus());
        assertTagged(new File(AppUtils.getOutputDir(), "1700021-170002-1.m4a"), "One Tone", "AV170002");
        // the other app's download is marked as such and stays
        assertTrue(video.isFile());
    }
}
