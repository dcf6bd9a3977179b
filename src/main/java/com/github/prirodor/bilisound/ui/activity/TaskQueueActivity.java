/*
 * Shows the download task queue as a list and lets the user act on tasks one at a time or in a
 * multi-selection mode. List positions map to DownloadQueue entries, and TaskAdapter holds the
 * selection state (selectionMode, selectedItems) that the click listeners, the bottom action bar
 * and the select-all checkbox all read and change. Tapping a finished task opens its audio file
 * and tapping any other task shows its log; a long press enters selection mode, where the bottom
 * bar restarts, pauses or removes the selected tasks. Queue changes arrive as EventBus events
 * while the activity is resumed and are replayed on the UI thread through notifyAdapterChanged,
 * which also switches between the list and the empty placeholder.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.ui.adapter.TaskAdapter;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.File;
import java.util.UUID;

@LoggerTag("")
public class TaskQueueActivity extends BaseActivity {

    /**
     * Holds the selection state shared by the item listener, the bottom bar buttons and the
     * select-all checkbox.
     */
    TaskAdapter adapter;
    @BindView(R.id.task_queue_recycler_view)
    RecyclerView taskQueueRecyclerView;
    @BindView(R.id.task_queue_nothing_placeholder)
    View taskMgrNothing;
    @BindView(R.id.task_queue_data_section_container)
    ViewGroup dataSectionContainer;
    @BindView(R.id.taskMgr_bottom_bar)
    View bottomBar;
    @BindView(R.id.taskMgr_delete)
    ImageButton bottomDelete;
    @BindView(R.id.taskMgr_stop)
    ImageButton bottomStop;
    @BindView(R.id.bili_smart_start_button)
    ImageButton bottomStart;
    @BindView(R.id.bili_smart_select_all_checkbox)
    CheckBox bottomSelectAllCheckBox;
    private LinearLayoutManager layoutManager;
    private float scrollOffset = 0.0f;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_queue);
        ButterKnife.bind(this);
        initToolbar();
        applyWindowInsets();
        setToolbarTitle(getString(R.string.taskmgr));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Measures the bottom bar with unspecified specs to get its natural height before the
        // first layout pass, since getHeight would still be zero here.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bottomBar.measure(measureSpec, measureSpec);
        // Adds the bar height to the list's bottom padding so the last row can scroll clear of the
        // bar; for example a 56 px bar on 8 px of padding gives 64 px.
        taskQueueRecyclerView.setPadding(0, taskQueueRecyclerView.getPaddingTop(), 0, taskQueueRecyclerView.getPaddingBottom() + bottomBar.getMeasuredHeight());
        applyBottomPadding(bottomBar);
        // With clipping off, rows still draw inside the padded area as they scroll, so the padding
        // only adds scroll room and leaves no blank strip.
        taskQueueRecyclerView.setClipToPadding(false);
        adapter = new TaskAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        ((SimpleItemAnimator) taskQueueRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        taskQueueRecyclerView.setAdapter(adapter);
        taskQueueRecyclerView.setLayoutManager(layoutManager);
        // The listener is registered through a static method on TaskAdapter, so it is shared by
        // the class rather than tied to this adapter instance.
        TaskAdapter.setItemListener(new TaskAdapter.ItemListener() {
            @Override
            public void onItemClick(int position) {
                // Assumes adapter positions follow DownloadQueue order, so the clicked row's
                // position is used directly as the queue index.
                final DownloadEntry entry = DownloadQueue.getTask(position);
                if (adapter.selectionMode) {
                    adapter.toggleSelection(entry);
                    // The checkbox is checked only when every queued task is selected; with 3
                    // tasks, selecting the third checks it and deselecting any one unchecks it.
                    bottomSelectAllCheckBox.setChecked(adapter.selectedItems.size() == DownloadQueue.count());
                } else {
                    try {
                        // status 4: finished task, open the audio file
                        if (entry.getStatus() == 4) {
                            // For finished entries, audioPath is the output file path. If
                            // the file is gone, nothing happens.
                            File f = new File(entry.audioPath);
                            if (f.exists()) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // FileProvider turns the file path into a content URI, and the
                                // read-permission flag above lets the receiving player open it.
                                Uri uri = FileProvider.getUriForFile(App.getInstance(), "com.github.prirodor.bilisound.FileProvider", f);
                                intent.setDataAndType(uri, "audio/*");
                                startActivity(intent);
                            }
                        } else {
                            // The dialog shows a snapshot of the log; autoDismiss(false) keeps it
                            // open when Refresh re-reads entry.log, so Feedback and Close must
                            // dismiss it themselves.
                            new MaterialDialog.Builder(TaskQueueActivity.this)
                                    .title(R.string.task_log).content(entry.log.toString())
                                    .positiveText(R.string.ui_refresh).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.setContent(entry.log.toString());
                                }
                            }).neutralText(R.string.feedback).onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    // The entry object is parked in App.sharedData under a random
                                    // UUID, and only that key goes into the Intent, so
                                    // FeedbackActivity can look up the same DownloadEntry instance
                                    // without it being serialized.
                                    String bucketKey = UUID.randomUUID().toString();
                                    App.sharedData.put(bucketKey, entry);
                                    Intent intent = new Intent(TaskQueueActivity.this, FeedbackActivity.class);
                                    intent.putExtra("FeedbackActivity/FEEDBACK_TASK_BUCKET_ID", bucketKey);
                                    startActivity(intent);
                                }
                            }).negativeText(R.string.ui_close).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).autoDismiss(false).cancelable(false).show();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            @Override
            public boolean onItemLongClick(int position) {
                // A long press only enters selection mode when it is not already active; it
                // returns true in both cases.
                if (!adapter.selectionMode) {
                    // Clears any leftover selection and hides the bar before the mode flag is set
                    // and the bar is shown again.
                    exitSelectionMode();
                    adapter.selectionMode = true;
                    // A full refresh rebinds every row so each one can switch to its
                    // selection-mode look.
                    adapter.notifyDataSetChanged();
                    bottomBar.setVisibility(View.VISIBLE);
                    adapter.toggleSelection(DownloadQueue.getTask(position));
                }
                return true;
            }
        });
        bottomStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts every selected task, then clears the selection and leaves selection
                // mode.
                for (DownloadEntry entry : adapter.selectedItems) {
                    DownloadQueue.restartTask(entry);
                }
                adapter.clearSelection();
                exitSelectionMode();
            }
        });
        bottomStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this dialog the negative "continue" button performs the pause and the
                // positive button only cancels; cancelable(false) means back or an outside touch
                // cannot dismiss it.
                new MaterialDialog.Builder(TaskQueueActivity.this)
                        .content(R.string.stop_all_task)
                        .negativeText(R.string.ui_continue)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                for (DownloadEntry entry : adapter.selectedItems) {
                                    DownloadQueue.pauseTask(entry);
                                }
                                adapter.clearSelection();
                                exitSelectionMode();
                            }
                        })
                        .positiveText(R.string.ui_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .cancelable(false)
                        .show();
            }
        });
        bottomDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same layout as the stop dialog: "continue" removes each selected
                // task from the queue and "cancel" closes the dialog.
                new MaterialDialog.Builder(TaskQueueActivity.this)
                        .content(R.string.delete_all_task)
                        .negativeText(R.string.ui_continue)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                for (DownloadEntry entry : adapter.selectedItems) {
                                    DownloadQueue.removeTask(entry, false);
                                }
                                adapter.clearSelection();
                                exitSelectionMode();
                            }
                        })
                        .positiveText(R.string.ui_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .cancelable(false)
                        .show();
            }
        });
        // Uses a click listener rather than a checked-change listener, so the setChecked calls
        // elsewhere update the box without triggering select-all. By the time this runs, the click
        // has already toggled isChecked.
        bottomSelectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSelectAllCheckBox.isChecked()) {
                    adapter.selectedItems.clear();
                    // Replaces the selection with every queued task, so a repeated select-all
                    // leaves no duplicate entries behind.
                    adapter.selectedItems.addAll(DownloadQueue.getTasks());
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.clearSelection();
                }
            }
        });
        // The initial full refresh also decides whether the list or the empty placeholder is
        // shown.
        notifyAdapterChanged(UPDATE_QUEUE, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the bar, drops the mode flag and the selection, then rebinds all rows so none keeps a
     * selected look.
     */
    final void exitSelectionMode() {
        bottomBar.setVisibility(View.GONE);
        adapter.selectionMode = false;
        adapter.selectedItems.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        // Events are delivered only between onResume and onPause, so queue changes made while
        // paused do not reach this screen.
        EventBus.bind(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        EventBus.unbind(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While in selection mode, back leaves that mode and consumes the key instead of
            // closing the screen.
            if (adapter.selectionMode) {
                exitSelectionMode();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Change types carried in the first slot of a queue-updated event body and passed to
     * notifyAdapterChanged.
     */
    private static final int UPDATE_QUEUE = 0;
    private static final int INSERT_ENTRY = 1;
    private static final int REMOVE_ENTRY = 2;
    private static final int UPDATE_ENTRY = 3;

    /**
     * Applies one queue change to the adapter, then recomputes which views are visible. Item-level
     * changes with a negative position are skipped, but the visibility update still runs; an
     * unknown type changes no rows.
     */
    public final void notifyAdapterChanged(int changeType, int position) {
        try {
            if (adapter != null) {
                switch (changeType) {
                    case UPDATE_QUEUE:
                        adapter.notifyDataSetChanged();
                        break;
                    case INSERT_ENTRY:
                        if (position >= 0) adapter.notifyItemInserted(position);
                        break;
                    case REMOVE_ENTRY:
                        if (position >= 0) adapter.notifyItemRemoved(position);
                        break;
                    case UPDATE_ENTRY:
                        if (position >= 0) adapter.notifyItemChanged(position);
                        break;
                }
                // Starts as true so that if the count cannot be read, the empty placeholder is
                // shown.
                boolean noTask = true;
                try {
                    noTask = adapter == null || adapter.getItemCount() == 0;
                } catch (Exception ignored) {
                }
                // For example, removing the last task at position 0 leaves a count of 0, which
                // hides the list, shows the placeholder and hides the bar even in selection mode.
                taskQueueRecyclerView.setVisibility(noTask ? View.GONE : View.VISIBLE);
                taskMgrNothing.setVisibility(noTask ? View.VISIBLE : View.GONE);
                // The bar shows only when tasks exist and selection mode is on.
                bottomBar.setVisibility(noTask || !adapter.selectionMode ? View.GONE : View.VISIBLE);
            } else {
                taskQueueRecyclerView.setVisibility(View.GONE);
                taskMgrNothing.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Leaves the screen underneath still and plays the pop-out animation on this one.
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }

    @BindEventBus
    public void onEvent(final Event event) {
        if (DownloadQueue.queueUpdatedEvent.equals(event)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The body is read as a two-element array of change type and position,
                    // matching the constants above.
                    int[] change = (int[]) event.body();
                    notifyAdapterChanged(change[0], change[1]);
                }
            });
        } else if (TaskAdapter.selectionChangedEvent.equals(event)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Recomputes the select-all checkbox whenever the adapter reports a change in
                    // the selection.
                    bottomSelectAllCheckBox.setChecked(adapter.selectedItems.size() == DownloadQueue.count());
                }
            });
        }
    }
}
