/*
 * Robolectric tests that drive the app's utilities list, the API test screen and the feedback
 * screen, and check what lands in profiles, preferences, toasts, dialogs, started intents and the
 * feedback agent. Each test builds its activities itself. A few shared helpers read Robolectric's
 * queue of started activities and tap list rows by position. Steps that finish on another thread,
 * such as the process kill, the scan dialog and the server list, are polled with waitFor up to a
 * time limit.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.feedback.FeedbackAgent;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.ProfileStore;
import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.QueryHistory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilitiesFeedbackTest extends AppTestBase {

    @Before
    public void freshStores() {
        // Replaces the shared static store, so profile reads in each test go through a store built
        // for that test rather than one an earlier test left behind.
        ProfileStore.instance = new ProfileStore(App.getInstance());
    }

    private static Intent nextStarted() {
        // Each call takes one intent off the queue the shadowed application records, and gives
        // null once the queue is empty.
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    /** Whether starting MainActivity opened the tutorial. */
    private static boolean mainOpensTutorial() {
        while (nextStarted() != null) ;
        // setup() runs the activity through create, start and resume, so any launch it makes at
        // startup is queued. The loop above emptied the queue first, so only this launch's intents
        // are checked.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Intent i; (i = nextStarted()) != null; ) {
            // Returns on the first intent that names TutorialActivity. Intents after it stay
            // queued, which is why callers drain the queue before launching again.
            if (TutorialActivity.class.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    private static void clickRow(UtilitiesActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Hands a freshly built row view to performItemClick, with the row index as both position
        // and id. The rows are fixed by position (0 reset flag, 2 history, 3 scan, 4 API test, 6
        // file containers, 7 settings).
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void firstRunOpensTutorialOnceAndResetFlagRestartsIntoItAgain() throws Exception {
        // The first launch shows the tutorial and stores "0" under "initial", so a second launch
        // does not show it.
        assertTrue(mainOpensTutorial());
        assertEquals("0", ProfileStore.getProfile("initial"));
        assertFalse(mainOpensTutorial());

        Field exiting = App.class.getDeclaredField("exiting");
        exiting.setAccessible(true);
        // Sets App's private static exiting field to false through reflection before the utilities
        // screen opens.
        exiting.set(null, false);
        UtilitiesActivity utilities = Robolectric.buildActivity(UtilitiesActivity.class).setup().get();
        clickRow(utilities, 0); // reset_first_run_flag
        assertEquals("1", ProfileStore.getProfile("initial"));
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE));
        // The reset ends by killing this process, which Robolectric records; this waits up to 5000
        // ms for that record.
        assertTrue(waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        // The restart comes from an alarm scheduled before the kill. Its PendingIntent carries the
        // intent that must name MainActivity.
        Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Now that "initial" is back at "1", the tutorial shows once more and the flag drops to
        // "0" again.
        assertTrue(mainOpensTutorial());
        assertEquals("0", ProfileStore.getProfile("initial"));
    }

    @Test
    public void utilitiesActions() throws Exception {
        UtilitiesActivity utilities = Robolectric.buildActivity(UtilitiesActivity.class).setup().get();

        QueryHistory.recordQuery("170001");
        clickRow(utilities, 2); // wipe_query_history
        assertTrue(QueryHistory.getQueries().isEmpty());

        // No bilibili_dl_path preference is set yet, so the scan stops at this toast.
        clickRow(utilities, 3); // scan_bilibili without a folder
        assertEquals("Set the path first, bro", ShadowToast.getTextOfLatestToast());
        File root = new File(App.getInstance().getFilesDir(), "bili");
        // Builds a download tree of the form root/avid/page/, with a folder named by type_tag that
        // holds video.mp4, and entry.json beside it.
        File page = new File(root, "170001/1");
        assertTrue(new File(page, "lua.mp4").mkdirs());
        new FileWriter(new File(page, "lua.mp4/video.mp4")).append("x").close();
        FileWriter json = new FileWriter(new File(page, "entry.json"));
        json.append("{\"is_completed\":true,\"title\":\"Three Tones\",\"type_tag\":\"lua.mp4\",\"avid\":170001,"
                + "\"page_data\":{\"cid\":1700011,\"page\":1,\"part\":\"Part One\"}}").close();
        AppUtils.getPreferences().edit().putString("bilibili_dl_path", root.getAbsolutePath()).commit();
        clickRow(utilities, 3);
        // The scan result shows in a dialog on a later pass, so this polls for it.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 5000));
        // One entry is found, and its cid 1700011 maps to the file URL of the video inside the
        // lua.mp4 folder.
        assertEquals("entry_count=1\ncid=1700011 file://" + new File(page, "lua.mp4/video.mp4").getAbsolutePath() + "\n",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        clickRow(utilities, 7); // wipe_all_settings
        // Wiping all settings removes the scan folder preference set above.
        assertFalse(AppUtils.getPreferences().contains("bilibili_dl_path"));
        assertEquals("Settings wiped", ShadowToast.getTextOfLatestToast());

        while (nextStarted() != null) ;
        // The started-activity queue was drained just above, so the next intent is the one this
        // row starts.
        clickRow(utilities, 4); // api_test
        Intent intent = nextStarted();
        assertEquals(ApiTestActivity.class.getName(), intent.getComponent().getClassName());
        ApiTestActivity apiTest = Robolectric.buildActivity(ApiTestActivity.class, intent).setup().get();
        final TextView reply = (TextView) apiTest.findViewById(R.id.api_test_reply);
        EditText input = (EditText) apiTest.findViewById(R.id.api_test_input);
        input.setText("hello");
        apiTest.findViewById(R.id.api_test_send).performClick();
        // "hello" does not fit the expected input format and is answered at once, before any
        // server is contacted.
        assertEquals(apiTest.getString(R.string.input_format_incorrect), reply.getText().toString());
        // The server list loads in the background. "av170001" is sent only once it is filled, and
        // the reply must then quote the title.
        assertTrue(waitFor(() -> !ServerManager.getServers().isEmpty(), 10000));
        input.setText("av170001");
        apiTest.findViewById(R.id.api_test_send).performClick();
        assertTrue(waitFor(() -> reply.getText().toString().contains("\"Three Tones\""), 10000));
    }

    @Test
    public void fileContainersTestSkipsAnUnavailableVolume() {
        UtilitiesActivity utilities = Robolectric.buildActivity(UtilitiesActivity.class).setup().get();
        // no storage volume is available: its entry in the app's external folders is null
        ShadowEnvironment.setExternalStorageState("unknown");
        try {
            clickRow(utilities, 6); // test_file_containers
        } finally {
            // Restored in finally, so the unknown storage state cannot leak into later tests even
            // if the click throws.
            ShadowEnvironment.reset();
        }
        MaterialDialog report = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(report.isShowing());
        // The report holds only the permission line; the unavailable volume adds nothing to it.
        assertEquals("hasPermission: false\n", report.getContentView().getText().toString());
    }

    @Test
    public void feedbackRefusesEmptyTextAndSendsTheTaskLog() {
        DownloadEntry entry = new DownloadEntry();
        entry.appendLog("Download - Failed");
        // The task's log reaches the feedback screen through App.sharedData, under the bucket id
        // given in the intent extra.
        App.sharedData.put("bucket-1", entry);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(App.getInstance(), FeedbackActivity.class)
                        .putExtra("FeedbackActivity/FEEDBACK_TASK_BUCKET_ID", "bucket-1")).setup().get();
        // Creating the activity takes the entry out of sharedData.
        assertFalse(App.sharedData.containsKey("bucket-1"));
        FeedbackAgent agent = App.getFeedbackAgent();

        ((EditText) feedback.findViewById(R.id.feedback_contact)).setText(" me@example.org ");
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("   ");
        // Content of spaces only counts as empty. It gives a toast, sends nothing and leaves the
        // screen open.
        feedback.findViewById(R.id.feedback_send).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(agent.getSentFeedback().isEmpty());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("No sound");
        feedback.findViewById(R.id.feedback_send).performClick();
        List<FeedbackAgent.Feedback> sent = agent.getSentFeedback();
        assertEquals(1, sent.size());
        // The contact is sent trimmed of its surrounding spaces.
        assertEquals("me@example.org", sent.get(0).contact);
        assertEquals("No sound", sent.get(0).content);
        // The log carries appendLog's line with a trailing newline, and no screenshot goes along.
        assertEquals("Download - Failed\n", sent.get(0).log);
        assertNull(sent.get(0).screenshot);
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }
}
