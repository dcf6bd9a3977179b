/*
 * Drives MainActivity through Robolectric as a user would, against the server replacement the base
 * class provides, and checks search results, refused input, query history, shared links, scanner
 * results, hash commands, the manual update check and remotely served config flags. Small helpers
 * type into the search field, read what the screen shows and wait for dialogs, and each test
 * starts its own activity. Before every test a fresh ProfileStore marks the tutorial as seen, and
 * setup waits until ServerManager lists a server. Tests that change the server's replies restore
 * them in a finally block, so later tests see the defaults.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.ProfileStore;
import com.github.prirodor.bilisound.server.RemoteConfig;
import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.bilisound.util.QueryHistory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity as a user drives it, against the server replacement. The screen is tall enough
 * for the result list to lay out every page of the stub videos.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class MainActivityTest extends AppTestBase {
    /**
     * Base URL of the server the run points at, read from a system property; the default config is
     * expected to list this same value as its only server.
     */
    private static final String SERVER = System.getProperty("bilisound.server");

    @Before
    public void setUp() throws Exception {
        // the store of this test's App (the static one was made for the first test's App); the
        // tutorial was seen
        ProfileStore.instance = new ProfileStore(RuntimeEnvironment.getApplication());
        ProfileStore.saveProfile("initial", "0");
        // Waits until ServerManager holds at least one server, so searches in the tests have a
        // server to ask; the result is asserted, so setup fails instead of letting a test run with
        // none.
        assertTrue(waitFor(() -> !ServerManager.getServers().isEmpty(), 5000));
    }

    private static MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // laid out and ready for input.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static EditText field(MainActivity a) {
        return a.findViewById(R.id.main_search_area_edit_text);
    }

    /** Types text into the search field and presses Enter. */
    private static void enter(MainActivity a, String text) {
        // Focus first, then the text, then both the down and the up Enter events as a keyboard
        // sends them, so a listener bound to either edge of the press reacts once the text is in
        // place.
        EditText field = field(a);
        field.requestFocus();
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static boolean shown(MainActivity a, int id) {
        View v = a.findViewById(id);
        // findViewById gives null for views not yet inflated, such as the result container before
        // any search; isShown also needs every ancestor to be visible, not just the view itself.
        return v != null && v.isShown();
    }

    private static String text(android.app.Activity a, int id) {
        // Casts to TextView, so the id must name a text view that exists in the activity.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The page titles the result list shows. */
    private static List<String> pageTitles(MainActivity a) {
        List<String> titles = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, which is why the screen is sized
        // tall; a list not yet inflated yields an empty result.
        RecyclerView list = a.findViewById(R.id.search_result_video_info_recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.item_page_title);
            // Children without a page title view are skipped rather than counted.
            if (t != null) titles.add(t.getText().toString());
        }
        return titles;
    }

    private static boolean showsVideo(MainActivity a, String title, int pages) {
        // All three must hold: the result container visible, its title matching, and the number of
        // laid-out page rows equal to pages, e.g. "Three Tones" with 3.
        return shown(a, R.id.search_result_video_info_container)
                && title.equals(text(a, R.id.search_result_video_info_title)) && pageTitles(a).size() == pages;
    }

    /** The rows of the history list, the clear row last. */
    private static List<String> historyRows(MainActivity a) {
        ListView list = a.findViewById(R.id.main_search_area_extra_history);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each adapter item is a map whose "text" entry is the row's shown text; getCount
            // includes the clear row.
            rows.add(((Map<?, ?>) list.getItemAtPosition(i)).get("text").toString());
        }
        return rows;
    }

    private static Dialog nextDialog(Dialog previous) throws Exception {
        // A dialog counts as next only when it is a different instance from previous and is
        // showing, so the previous one is not returned again; previous may be null before any
        // dialog appeared.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    /** Serves config (null: the data file's) and fetches it as App's timer does, off the main thread. */
    private static void fetchConfig(String config) throws Exception {
        server.setReply("config.json", config);
        // Runs the fetch on its own thread and joins it, so the fetch has finished when this
        // returns; anything it posts to the main thread may still be pending, so callers wait for
        // its dialog with nextDialog.
        Thread t = new Thread(ServerManager::fetchConfig);
        t.start();
        t.join();
    }

    @Test
    public void startShowsHomeWithServerListAndConfig() throws Exception {
        MainActivity a = start();
        assertTrue(shown(a, R.id.main_title_area));
        assertTrue(shown(a, R.id.main_search_area_edit_text));
        // https_fallback keeps the listed server on http
        assertEquals(Arrays.asList(SERVER), ServerManager.getServers());
        // The parser server list from config matches the one server ServerManager keeps.
        assertEquals(Arrays.asList(SERVER), Arrays.asList(RemoteConfig.instance.getParserServers()));
        // A URL on the server's own host is trusted, one on any other host is not.
        assertTrue(RemoteConfig.isTrustedUrl(SERVER + "/media/cover.png"));
        assertFalse(RemoteConfig.isTrustedUrl("http://elsewhere.example/media/cover.png"));
        // The default config leaves the service running.
        assertFalse(RemoteConfig.instance.serviceSuspended);
    }

    @Test
    public void searchShowsPagesRefusesBadInputAndKeepsHistory() throws Exception {
        MainActivity a = start();
        // A bare av id shows its single-page video and hides the home screen's title area.
        enter(a, "av170002");
        assertTrue(waitFor(() -> showsVideo(a, "One Tone", 1), 5000));
        assertFalse(shown(a, R.id.main_title_area));
        // A full page URL naming page 2 still lists all three pages of its video, in order.
        enter(a, "http://www.bilibili.com/video/av170001/index_2.html");
        assertTrue(waitFor(() -> showsVideo(a, "Three Tones", 3), 5000));
        assertEquals(Arrays.asList("Part One", "Part Two", "Part Three"), pageTitles(a));

        // An id the server has no video for shows the failure view in place of the result.
        enter(a, "av999999");
        assertTrue(waitFor(() -> shown(a, R.id.search_result_failed_container), 5000));
        assertFalse(shown(a, R.id.search_result_video_info_container));

        // Text with no video id in it is refused with a toast, leaves the field showing the last
        // search and is not added to history.
        enter(a, "no video here");
        assertEquals(a.getString(R.string.input_format_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals("av999999", field(a).getText().toString());
        // History is newest first, one row per search including the failed one, with the clear row
        // after them.
        assertEquals(Arrays.asList("av999999", "http://www.bilibili.com/video/av170001/index_2.html", "av170002",
                a.getString(R.string.clear_search_query_history)), historyRows(a));

        ListView history = a.findViewById(R.id.main_search_area_extra_history);
        // Tapping the last row empties the list and the stored queries and brings the hint back.
        shadowOf(history).performItemClick(history.getCount() - 1);
        assertEquals(0, history.getCount());
        assertTrue(QueryHistory.getQueries().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_search_area_extra_hint).getVisibility());
    }

    @Test
    public void resultKeepsItsVideoWhenTheScreenIsRecreated() throws Exception {
        // The controller is kept because recreate replaces the activity, and c.get() then returns
        // the new one.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        enter(c.get(), "av170002");
        assertTrue(waitFor(() -> showsVideo(c.get(), "One Tone", 1), 5000));
        c.recreate();
        // the restored result fetches the chosen video again, not video 0, which the server refuses
        final View result = c.get().getSupportFragmentManager().findFragmentById(R.id.main_general_fragment_container).getView();
        assertTrue(waitFor(() -> result.findViewById(R.id.search_result_video_info_container).getVisibility() == View.VISIBLE, 5000));
        // Had video 0 been fetched, the failure view would show; it must stay gone.
        assertEquals(View.GONE, result.findViewById(R.id.search_result_failed_container).getVisibility());
    }

    @Test
    public void replyComingAfterTheScreenClosedIsDropped() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Every thread that dies with an uncaught exception reports here, so a late crash becomes
        // a recorded failure.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // the result starts its fetch as the screen pauses; the reply, or the update it posts,
            // comes once the screen is gone
            enter(c.get(), "av170002");
            c.pause().stop().destroy();
            // Used as a pause with its result ignored: it returns early once a crash arrives,
            // otherwise when its limit runs out.
            waitFor(() -> !crashes.isEmpty(), 2000);
        } finally {
            // Restored in finally so the collecting handler does not outlive this test.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing against an empty list makes a failure print the caught throwables.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void sharedTextSearchesItsLink() throws Exception {
        // The link sits among other words; only the link itself must be searched and stored.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Listen to this: http://m.bilibili.com/video/av170001.html so good");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, share).setup();
        MainActivity a = c.get();
        assertTrue(waitFor(() -> showsVideo(a, "Three Tones", 3), 5000));
        // The stored query is the bare link, not the whole shared text.
        assertEquals("http://m.bilibili.com/video/av170001.html", QueryHistory.getQueries().get(0));
        // the share is handled once: back from another screen, the user's own search stays
        enter(a, "av170002");
        assertTrue(waitFor(() -> showsVideo(a, "One Tone", 1), 5000));
        // A full stop and restart cycle on the same activity, which still holds the share intent.
        c.pause().stop().restart().start().resume();
        assertTrue(waitFor(() -> showsVideo(a, "One Tone", 1), 5000));
        // Neither the field nor the history went back to the shared link.
        assertEquals("av170002", field(a).getText().toString());
        assertEquals("av170002", QueryHistory.getQueries().get(0));
    }

    @Test
    public void hashCommandsAndScannerResult() throws Exception {
        MainActivity a = start();
        ShadowActivity sa = shadowOf(a);

        assertTrue(shown(a, R.id.main_search_area_right_extra_btn_scan_code));
        a.findViewById(R.id.main_search_area_right_extra_btn_scan_code).performClick();
        // The scan button starts the scanner for a result; results are then delivered against this
        // recorded intent.
        ShadowActivity.IntentForResult scan = sa.getNextStartedActivityForResult();
        assertEquals(CodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Text that is no video id toasts the format error and leaves the field empty.
        sa.receiveResult(scan.intent, 0, new Intent().putExtra("CODE_SCANNER_RESULT", "not a code"));
        assertEquals(a.getString(R.string.input_format_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals("", field(a).getText().toString());
        // A valid scanned id is searched like typed input.
        sa.receiveResult(scan.intent, 0, new Intent().putExtra("CODE_SCANNER_RESULT", "av170002"));
        assertTrue(waitFor(() -> showsVideo(a, "One Tone", 1), 5000));

        String[][] commands = {{"#utils", UtilitiesActivity.class.getName()}, {"#st", SettingsActivity.class.getName()},
                {"#tq", TaskQueueActivity.class.getName()}, {"#smartExtract", BilibiliSmartActivity.class.getName()}};
        // Each command opens its screen and clears the field; the command is the assertion
        // message, so a failure names it.
        for (String[] command : commands) {
            enter(a, command[0]);
            assertEquals(command[0], command[1], sa.getNextStartedActivity().getComponent().getClassName());
            assertEquals("", field(a).getText().toString());
        }
        // #beta only toasts that the channel is gone.
        enter(a, "#beta");
        assertEquals("Beta channel is no longer available.", ShadowToast.getTextOfLatestToast());
        enter(a, "#thx");
        // #thx opens a dialog titled with the support string.
        MaterialDialog donate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(donate.isShowing());
        assertEquals(a.getString(R.string.support_the_developer), donate.getTitleView().getText().toString());
        // none of the commands is searched or kept
        assertEquals(Arrays.asList("av170002"), QueryHistory.getQueries());
    }

    @Test
    public void manualUpdateCheckShowsFoundLatestAndFailed() throws Exception {
        // The update check sits on the settings screen and is driven by clicking its preference
        // through the fragment.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.settings_container);
        // One expected dialog text per round: no newer version, version 1.0 found with its notes,
        // and a failed check.
        String[] expected = {s.getString(R.string.update_agent_latest),
                String.format(s.getString(R.string.update_agent_found), "1.0") + "\nFirst release.",
                s.getString(R.string.update_agent_failed)};
        // Baseline, so each round waits for a dialog newer than the one before.
        Dialog dialog = ShadowDialog.getLatestDialog();
        try {
            for (int i = 0; i < expected.length; i++) {
                // Round two makes the server offer version code 2; round three answers the update
                // request with code 500.
                if (i == 1) server.setUpdateVersionCode(2);
                if (i == 2) server.setReply("update.json", "{\"code\":500}");
                settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("check_for_update"));
                dialog = nextDialog(dialog);
                assertEquals(expected[i], ((MaterialDialog) dialog).getContentView().getText().toString());
                ((MaterialDialog) dialog).getActionButton(i == 1 ? DialogAction.NEGATIVE : DialogAction.POSITIVE).performClick();
                assertFalse(dialog.isShowing());
            }
        } finally {
            // Puts the server's update replies back to their defaults even when an assertion
            // fails.
            server.setUpdateVersionCode(1);
            server.setReply("update.json", null);
        }
    }

    @Test
    public void remoteConfigFlagsSuspendSearchAndShowDeprecated() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The home screen is paused behind the settings screen started next, to see which of the
        // two shows the dialog.
        main.pause();
        SettingsActivity front = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        try {
            // Config that suspends the service and sets a DEPRECATED flag whose version range is 1
            // to 1.
            fetchConfig("{\"service_suspended\": true, \"https_fallback\": true, \"parser_server\": [\"{base}\"],"
                    + " \"trusted_hosts\": [\"^{host}$\"],"
                    + " \"client_flags\": [{\"flag\": \"DEPRECATED\", \"min_version\": 1, \"max_version\": 1}]}");
            MaterialDialog deprecated = (MaterialDialog) nextDialog(before);
            assertEquals(front.getString(R.string.version_deprecated), deprecated.getContentView().getText().toString());
            // Counts the shown dialogs carrying the same content text.
            int shown = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof MaterialDialog && deprecated.getContentView().getText()
                        .equals(((MaterialDialog) d).getContentView().getText())) shown++;
            }
            // only the screen in front shows it, not the paused one behind
            assertEquals(1, shown);

            // Back in front, the home screen refuses a search while the service is suspended: a
            // toast, no result view and no history entry.
            main.resume();
            enter(main.get(), "av170001");
            assertEquals("Service is not available at this time. Please contact the developer for more information.",
                    ShadowToast.getTextOfLatestToast());
            assertNull(main.get().findViewById(R.id.search_result_video_info_container));
            assertTrue(QueryHistory.getQueries().isEmpty());
        } finally {
            // Serves the data file's config again so the flags are cleared for later tests, as
            // checked below.
            fetchConfig(null);
        }
        assertFalse(RemoteConfig.instance.serviceSuspended);
        assertFalse(RemoteConfig.hasFlag("DEPRECATED"));
    }
}
