/*
 * Checks the settings screen by tapping its preference rows and then reading the values the app's
 * code consumes: stored booleans, the preferred core handed to Avx, the cleared query history, the
 * screens the entries start and the download folder picked in DownloadPathSelectorActivity. Taps
 * go through the preference list's item click, so each preference handles them as it would a real
 * tap. A second test covers QueryHistory's length limit, its ordering and how it treats unreadable
 * stored data. Each test starts from a fresh ProfileStore built on the App instance.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.prirodor.avx.Avx;
import com.github.prirodor.avx.AvxCompatHelper;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.ProfileStore;
import com.github.prirodor.bilisound.ui.adapter.FileListAdapter;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.QueryHistory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Before
    public void freshStores() {
        // A new store per test, on the current App, so profile values are read through a store
        // made for this test's App.
        ProfileStore.instance = new ProfileStore(App.getInstance());
    }

    /** Clicks the preference's row in the screen's list, as a tap does. */
    private static void click(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matched by identity against the Preference object, so the row clicked is the one
            // bound to that key.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                // performItemClick gets a real row view, its position and its id, as the list
                // would on a touch.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached only when no row holds the preference, e.g. a key the screen does not list.
        fail("no row for " + key);
    }

    private static Intent nextStarted() {
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    @Test
    public void settingsStoreWhatTheCodeReadsAndOpenTheirScreens() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.settings_container);

        // Switches: each tap flips the value stored under the key its reader uses.
        try {
            // With wifi_only at its initial value checkNetwork throws IOException, and the empty
            // catch is the expected outcome.
            AppUtils.checkNetwork();
            fail("mobile network refused while wifi_only is on");
        } catch (java.io.IOException expected) {
        }
        for (String key : Arrays.asList("wifi_only", "delete_video_after_extract", "notify_on_completion",
                "survival_mode", "check_update_auto")) {
            click(fragment, key);
            // true is the fallback, so a key the tap never wrote fails the check as well as one
            // left on.
            assertFalse(key, AppUtils.getPreferences().getBoolean(key, true));
        }
        // wifi_only is now off, so the same check passes without throwing.
        AppUtils.checkNetwork();

        // Preferred core: the choice is stored and handed to Avx.
        Avx.setPreferredCore(AvxCompatHelper.AvxCore.FFmpeg);
        click(fragment, "preferred_core");
        ListPreference core = (ListPreference) fragment.findPreference("preferred_core");
        // Position of the MediaCodec entry among the list's values, used as the row to tap.
        int index = core.findIndexOfValue("MediaCodec");
        // The choice is tapped once the dialog is on screen; it closes itself from a post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("MediaCodec", AppUtils.getPreferences().getString("preferred_core", null));
        // Avx keeps its singleton in a static field named instance and the choice in
        // preferredCore; both are read by reflection.
        Field instance = Avx.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field preferred = Avx.class.getDeclaredField("preferredCore");
        preferred.setAccessible(true);
        // get(null) reads the static instance, then that object's preferredCore.
        assertEquals(AvxCompatHelper.AvxCore.MediaCodec, preferred.get(instance.get(null)));

        // Clear history empties the stored queries, and the home screen behind shows none on return.
        QueryHistory.recordQuery("170001");
        ProfileStore.saveProfile("initial", "0"); // the tutorial was seen
        // Home is built, then paused and stopped, so it sits behind settings while the history is
        // cleared.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ListView history = home.get().findViewById(R.id.main_search_area_extra_history);
        // Two rows: the one recorded query and the clear row.
        assertEquals(2, history.getCount());
        click(fragment, "clear_history");
        assertTrue(QueryHistory.getQueries().isEmpty());
        assertEquals(App.getInstance().getString(R.string.history_cleared), ShadowToast.getTextOfLatestToast());
        home.restart().start().resume();
        // After the return the list is empty, without even a clear row.
        assertEquals(0, history.getCount());

        click(fragment, "tutorial");
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(fragment, "feedback");
        assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Download folder: the entry opens the selector, a folder picked there is stored as
        // dl_path, and the settings show it on return.
        File picked = new File(Environment.getExternalStorageDirectory(), "MyMusic");
        // Created first so the selector lists it as a folder.
        picked.mkdirs();
        click(fragment, "dl_path");
        Intent intent = nextStarted();
        assertEquals(DownloadPathSelectorActivity.class.getName(), intent.getComponent().getClassName());
        DownloadPathSelectorActivity selector = Robolectric.buildActivity(DownloadPathSelectorActivity.class, intent).setup().get();
        selector.findViewById(R.id.dir_selector_custom).performClick();
        // Choosing custom reveals the folder browser.
        assertTrue(selector.findViewById(R.id.dir_selector_complex_selector).isShown());
        ListView dirs = (ListView) selector.findViewById(R.id.dir_selector_list_view);
        FileListAdapter adapter = (FileListAdapter) dirs.getAdapter();
        // Row 0 is the parent entry, so the search for the picked folder starts at 1.
        assertEquals("..", ((TextView) adapter.getView(0, null, dirs).findViewById(R.id.item_file_name)).getText().toString());
        // Stays -1 if the folder is not listed, and the lookup that follows then fails the test.
        int row = -1;
        for (int i = 1; i < adapter.getCount(); i++) {
            if (adapter.getDir(i).equals(picked)) row = i;
        }
        assertEquals("MyMusic", ((TextView) adapter.getView(row, null, dirs).findViewById(R.id.item_file_name)).getText().toString());
        // Tapping the row enters that folder, which becomes the current path.
        dirs.performItemClick(adapter.getView(row, null, dirs), row, row);
        assertEquals(picked.getAbsolutePath(),
                ((TextView) selector.findViewById(R.id.dir_selector_current_path)).getText().toString());
        selector.findViewById(R.id.dir_selector_btn_ok).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(picked.getAbsolutePath(), AppUtils.getPreferences().getString("dl_path", null));
        assertEquals(picked, AppUtils.getDownloadDir());
        // Pausing and resuming settings refreshes the dl_path summary to the stored folder.
        controller.pause().resume();
        assertEquals(picked.getAbsolutePath(), fragment.findPreference("dl_path").getSummary().toString());
    }

    @Test
    public void queryHistoryKeepsThreeMostRecentFirst() {
        // Four queries with room for three: the oldest, "1", drops out and the rest read newest
        // first.
        for (String q : Arrays.asList("1", "2", "3", "4")) QueryHistory.recordQuery(q);
        assertEquals(Arrays.asList("4", "3", "2"), QueryHistory.getQueries());
        // A repeated query moves to the front instead of appearing twice.
        QueryHistory.recordQuery("2");
        assertEquals(Arrays.asList("2", "4", "3"), QueryHistory.getQueries());
        // Stored text that is not a string array reads as no history.
        ProfileStore.saveProfile("query_history", "{broken");
        assertTrue(QueryHistory.getQueries().isEmpty());
    }
}
