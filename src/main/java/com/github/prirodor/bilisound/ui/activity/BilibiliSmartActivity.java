/*
 * Lists download entries found under the root directory saved in the bilibili_dl_path preference,
 * lets the user tick them, and pushes the ticked ones into DownloadQueue. loadParts drives
 * everything. With no saved path it sends the user to BilibiliDownloadPathSelectorActivity under
 * request code 270, and onActivityResult runs loadParts again. With a valid directory it starts
 * DownloadScanner, whose callback refills the shared parts list on the UI thread. Selection lives
 * in the adapter's selectedParts, which the row listener, the select-all checkbox and the start
 * button all read and change.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.component.DownloadScanner;
import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.ui.adapter.PartAdapter;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.cappuccino.callback.Callback1;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 智能下载
 */
public class BilibiliSmartActivity extends BaseActivity {

    /**
     * Backing list handed to PartAdapter in loadParts; ScanResultRunnable refills this same object
     * in place, so the adapter sees results after notifyDataSetChanged.
     */
    List<DownloadEntry> parts;
    @BindView(R.id.bili_smart_recycler)
    RecyclerView recyclerView;
    PartAdapter adapter;
    @BindView(R.id.bili_smart_nothing)
    View nothingView;
    @BindView(R.id.bili_smart_progress_bar)
    View progressBar;
    @BindView(R.id.bili_smart_bottom_bar)
    View bottomBar;
    @BindView(R.id.bili_smart_select_all_checkbox)
    CheckBox selectAllCheckbox;
    @BindView(R.id.bili_smart_start_button)
    ImageButton startButton;

    private LinearLayoutManager layoutManager;

    /**
     * Moves the scan result onto the UI thread, because ScanResultRunnable changes adapter data
     * and view visibility.
     */
    private Callback1<List<DownloadEntry>> scanCallback = new Callback1<List<DownloadEntry>>() {
        @Override
        public void onCallback(final List<DownloadEntry> list) {
            runOnUiThread(new ScanResultRunnable(list));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bili_smart);
        ButterKnife.bind(this);
        initToolbar();
        applyWindowInsets();
        setToolbarTitle(getString(R.string.smart_extract));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadParts();
    }


    /**
     * Resets parts and rebuilds the screen from the saved root path; it runs from onCreate and
     * again after the picker returns, creating a fresh adapter and listeners each time.
     */
    private void loadParts() {
        parts = new ArrayList<>();

        String rootPath = AppUtils.getPreferences().getString("bilibili_dl_path", "");
        // An empty string is the preference default, meaning no root has been chosen yet.
        if (rootPath.length() == 0) {
            gone(progressBar);
            visible(nothingView);
            // autoDismiss is off, so each button dismisses the dialog itself: continue opens the
            // picker with request 270, and cancel closes this screen.
            new MaterialDialog.Builder(BilibiliSmartActivity.this)
                    .content(getString(R.string.smart_first_time_hint))
                    .cancelable(false)
                    .autoDismiss(false)
                    .positiveText(R.string.ui_continue)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            startActivityForResult(new Intent(BilibiliSmartActivity.this, BilibiliDownloadPathSelectorActivity.class), 270);
                        }
                    })
                    .negativeText(R.string.ui_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        } else {
            try {
                File rootDir = new File(rootPath);
                // A missing path, or one that names a file, shows the empty view and returns
                // before the adapter, listeners and bottom bar are set up.
                if (!rootDir.exists() || !rootDir.isDirectory()) {
                    gone(progressBar);
                    visible(nothingView);
                    return;
                } else {
                    visible(progressBar);
                    // The adapter is assigned below, after the scan starts; ScanResultRunnable
                    // uses it, so the result has to arrive once loadParts has returned.
                    DownloadScanner.scanEntriesAsync(rootDir, scanCallback);
                }
            } catch (Exception e) {
                visible(nothingView);
                return;
            }
            visible(bottomBar);

            adapter = new PartAdapter(BilibiliSmartActivity.this, parts);

            layoutManager = new LinearLayoutManager(BilibiliSmartActivity.this);
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);

            PartAdapter.setOnPartClickListener(new PartAdapter.OnPartClickListener() {
                @Override
                public void onPartClick(int pos) {
                    DownloadEntry part = parts.get(pos);
                    // Rows already queued for download ignore taps, so they cannot be selected
                    // again.
                    if (!DownloadQueue.containsTask(part)) {
                        // Toggle the selection of this part
                        if (adapter.selectedParts.contains(part)) {
                            adapter.selectedParts.remove(part);
                        } else {
                            adapter.selectedParts.add(part);
                        }
                        adapter.notifyDataSetChanged();
                        // Keeps the select-all checkbox in step after every toggle; the bottom bar
                        // is shown once anything is selected but is not hidden here.
                        selectAllCheckbox.setChecked(adapter.isAllSelected());
                        if (adapter.getSelectedCount() != 0)
                            visible(bottomBar);
                    }
                }
            });

            // Measures the bottom bar with unspecified size to learn its natural height before
            // layout. The list's bottom padding then grows by that height so the last rows can
            // scroll clear of the bar.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            bottomBar.measure(w, h);
            visible(bottomBar);
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom() + bottomBar.getMeasuredHeight());

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing selected this only shows a toast. Otherwise every selected
                    // entry is queued and the selection cleared, after which those rows ignore
                    // taps through the containsTask check.
                    if (!(adapter.getSelectedCount() > 0)) {
                        Toast.makeText(BilibiliSmartActivity.this, R.string.select_part, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DownloadQueue.enqueueAll(adapter.selectedParts);
                    adapter.clearSelection();
                    Toast.makeText(BilibiliSmartActivity.this, R.string.task_added, Toast.LENGTH_SHORT).show();
                }
            });

            selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unless everything is already selected, the selection is replaced by all of
                    // the adapter's entries; a tap when all are selected clears it instead. The
                    // checkbox is then set from the adapter rather than from the click.
                    if (!adapter.isAllSelected()) {
                        adapter.selectedParts.clear();
                        adapter.selectedParts.addAll(adapter.parts);
                        adapter.notifyDataSetChanged();
                    } else
                        adapter.clearSelection();
                    selectAllCheckbox.setChecked(adapter.isAllSelected());
                    if (adapter.getSelectedCount() != 0)
                        visible(bottomBar);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the picker reruns loadParts whatever the result code; if no path was
        // saved, the first-time dialog appears again.
        if (requestCode == 270) {
            loadParts();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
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
        // Every exit, including the dialog's cancel and the up arrow, passes through here, so the
        // pop-out animation applies to all of them.
        super.finish();
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }

    private class ScanResultRunnable implements Runnable {

        final List list;

        ScanResultRunnable(List list) {
            this.list = list;
        }

        @Override
        public void run() {
            // Replaces the list contents rather than appending, then shows the empty view only
            // when the adapter ends up with no items.
            gone(progressBar);
            parts.clear();
            parts.addAll(list);
            adapter.notifyDataSetChanged();
            if (adapter.getItemCount() > 0)
                gone(nothingView);
            else
                visible(nothingView);
        }
    }
}
