package com.github.prirodor.bilisound.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.avx.Avx;
import com.github.prirodor.avx.AvxCompatHelper;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.ProfileStore;
import com.github.prirodor.bilisound.component.UpdateChecker;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.Constants;

/**
 * The settings screen: the switches the download and extract code reads, the preferred Avx core,
 * the download folder, and entries that open the tutorial, feedback and the update check or clear
 * the query history.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Key of the entry that opens DownloadPathSelectorActivity, which stores the folder itself
     * under the same name.
     */
    private static final String DL_PATH = "dl_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbarTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // The value is stored by the preference itself; Avx is told at once.
            findPreference(Constants.Pref.PREFERRED_CORE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Avx.setPreferredCore(AvxCompatHelper.AvxCore.valueOf((String) newValue));
                    return true;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshed here, as the folder may just have been chosen in the selector.
            findPreference(DL_PATH).setSummary(AppUtils.getDownloadDir().getAbsolutePath());
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            switch (preference.getKey()) {
                case DL_PATH:
                    startActivity(new Intent(getActivity(), DownloadPathSelectorActivity.class));
                    return true;
                case Constants.Pref.TUTORIAL:
                    startActivity(new Intent(getActivity(), TutorialActivity.class));
                    return true;
                case Constants.Pref.FEEDBACK:
                    startActivity(new Intent(getActivity(), FeedbackActivity.class));
                    return true;
                case Constants.Pref.CHECK_FOR_UPDATE:
                    UpdateChecker.checkForUpdate(getActivity(), false);
                    return true;
                case Constants.Pref.CLEAR_HISTORY:
                    // Stored as MainActivity's "clear history" row stores it.
                    ProfileStore.saveProfile("query_history", "[]");
                    Toast.makeText(getActivity(), R.string.history_cleared, Toast.LENGTH_SHORT).show();
                    return true;
                default:
                    return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        }
    }
}
