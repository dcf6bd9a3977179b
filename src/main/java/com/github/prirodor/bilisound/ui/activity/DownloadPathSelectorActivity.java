/*
 * Lets the user choose the directory saved under the dl_path preference. A simple panel offers the
 * app's files directory on an internal and an external storage volume, each saved with one tap.
 * The custom row swaps to a complex panel where FileListAdapter browses directories and the OK
 * button saves the one currently open. Every successful choice is written with commit and then
 * closes the screen.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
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

import java.io.File;

public class DownloadPathSelectorActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.dir_selector_btn_ok)
    Button btnOK;
    @BindView(R.id.dir_selector_btn_cancel)
    Button btnCancel;
    @BindView(R.id.dir_selector_list_view)
    ListView listView;
    @BindView(R.id.dir_selector_current_path)
    TextView currentPath;
    @BindView(R.id.dir_selector_internal_storage)
    LinearLayout internalStorage;
    @BindView(R.id.dir_selector_external_storage)
    LinearLayout externalStorage;
    @BindView(R.id.dir_selector_custom)
    LinearLayout customStorage;
    @BindView(R.id.dir_selector_internal_storage_path)
    TextView intStoragePath;
    @BindView(R.id.dir_selector_external_storage_path)
    TextView extStoragePath;
    @BindView(R.id.dir_selector_simple_selector)
    ViewGroup simple;
    @BindView(R.id.dir_selector_complex_selector)
    ViewGroup complex;
    /**
     * Chosen in onCreate from getExternalFilesDirs; either stays null when no matching volume is
     * found, which makes its row do nothing.
     */
    private File externalDir;
    private File internalDir;
    private FileListAdapter dirAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_path_selector);
        ButterKnife.bind(this);
        // getExternalFilesDirs returns one entry per storage volume, and an entry is null when
        // that volume is unavailable, hence the null check.
        File[] dirs = ContextCompat.getExternalFilesDirs(this, null);
        for (File dir : dirs) {
            if (dir != null) {
                // Storage root: <root>/Android/data/<package>/files
                File storageRoot = dir.getParentFile().getParentFile().getParentFile().getParentFile();
                // The first volume whose root is both readable and writable becomes internalDir.
                // Every other non-null entry overwrites externalDir, so with three volumes the
                // last non-internal one wins, and a non-writable first volume lands in
                // externalDir.
                if (internalDir == null && storageRoot.canRead() && storageRoot.canWrite()) {
                    internalDir = dir;
                } else {
                    externalDir = dir;
                }
            }
        }
        intStoragePath.setText(internalDir != null ? internalDir.getAbsolutePath() : "X_X");
        extStoragePath.setText(externalDir != null ? externalDir.getAbsolutePath() : "X_X");
        internalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (internalDir != null) {
                    // commit writes the preference synchronously, so the value is stored before
                    // the screen closes.
                    AppUtils.getPreferences().edit().putString("dl_path", internalDir.getAbsolutePath()).commit();
                    finish();
                }
            }
        });
        externalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalDir != null) {
                    AppUtils.getPreferences().edit().putString("dl_path", externalDir.getAbsolutePath()).commit();
                    finish();
                }
            }
        });
        customStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom browser opens only when an internal directory was found; otherwise
                // the tap does nothing.
                if (internalDir != null) {
                    gone(simple);
                    visible(complex);
                }
            }
        });
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        dirAdapter = new FileListAdapter(DownloadPathSelectorActivity.this);
        listView.setAdapter(dirAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap descends into the tapped entry and refreshes the path label; the label
                // is also set once below from the adapter's starting directory.
                dirAdapter.openDir(dirAdapter.getDir(position));
                currentPath.setText(dirAdapter.currentDir.getAbsolutePath());
            }
        });
        currentPath.setText(dirAdapter.currentDir.getAbsolutePath());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dir_selector_btn_ok:
                // OK refuses a directory that cannot be both read and written. The dialog's only
                // button just dismisses it, leaving the user in the browser.
                if (!dirAdapter.currentDir.canRead() || !dirAdapter.currentDir.canWrite()) {
                    new MaterialDialog.Builder(this).content(R.string.hint_directory_is_not_rw).negativeText(R.string.ui_retry).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).cancelable(false).show();
                    break;
                } else {
                    // There is no break after saving: control falls through into the cancel case,
                    // so a valid choice is stored and then the screen finishes. Reordering the
                    // cases would change that.
                    AppUtils.getPreferences().edit().putString("dl_path", dirAdapter.currentDir.getAbsolutePath()).commit();
                }
            case R.id.dir_selector_btn_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking is paired between onResume and onPause.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }
}
