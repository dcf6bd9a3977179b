/*
 * Lets the user walk the folder tree with FileListAdapter, starting at external storage, and on OK
 * saves the folder on screen in the app preferences before closing. The adapter's public
 * currentDir is the single record of where the user is: row taps change it through openDir, the
 * path label copies it, and OK checks and stores it. The label therefore has to be refreshed after
 * every openDir call.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.ui.adapter.FileListAdapter;
import com.github.prirodor.bilisound.util.AppUtils;

/**
 * Picks the folder where the video app keeps its downloads, stored as "bilibili_dl_path" for smart
 * extract to scan. The folder is only read, so it needs to be readable, not writable.
 */
public class BilibiliDownloadPathSelectorActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.dir_selector_btn_ok)
    Button btnOK;
    @BindView(R.id.dir_selector_btn_cancel)
    Button btnCancel;
    @BindView(R.id.dir_selector_list_view)
    ListView listView;
    @BindView(R.id.dir_selector_current_path)
    TextView currentPath;
    /**
     * Holds the folder being browsed; what OK stores is always this adapter's currentDir, the same
     * folder the label shows.
     */
    private FileListAdapter dirAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bilibili_download_path_selector);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.select_bilibili_dl_path));
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // The constructor already opens the external storage folder, so currentDir is set before
        // the label is first filled below.
        dirAdapter = new FileListAdapter(BilibiliDownloadPathSelectorActivity.this);
        listView.setAdapter(dirAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getDir returns a File, so the ".." row at position 0 is the real parent folder
                // and tapping it moves up one level.
                dirAdapter.openDir(dirAdapter.getDir(position));
                currentPath.setText(dirAdapter.currentDir.getAbsolutePath());
            }
        });
        // Fills the label once for the starting folder; later changes come from row taps.
        currentPath.setText(dirAdapter.currentDir.getAbsolutePath());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dir_selector_btn_ok:
                // An unreadable directory keeps the screen open.
                if (!dirAdapter.currentDir.canRead()) {
                    // The only button dismisses the dialog, and cancelable(false) keeps back or an
                    // outside tap from closing it, so the user must pick another folder from the
                    // list.
                    new MaterialDialog.Builder(this).content(R.string.hint_directory_is_not_rw).negativeText(R.string.ui_retry).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).cancelable(false).show();
                    // Breaking here skips the finish below, which is what keeps the screen open.
                    break;
                } else {
                    // commit writes the value at once, so the path is stored before finish runs in
                    // the next case.
                    AppUtils.getPreferences().edit().putString("bilibili_dl_path", dirAdapter.currentDir.getAbsolutePath()).commit();
                }
            // Both buttons close the screen; the caller (request code 270) reloads either way.
            case R.id.dir_selector_btn_cancel:
                // Reached from the cancel button and, by falling through, from a successful OK.
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics pairs this with the onPause call below.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }
}
