/*
 * Shows one of three task lists (active, inactive or history) in a ListView backed by
 * TaskMgrAdapter, with a placeholder view that replaces the list when it is empty. The label fixes
 * what a row tap does: a finished inactive task or a history entry opens its audio file in an
 * external player, and an unfinished inactive task shows its log with a retry button. The
 * adapter's delete button goes to dropTaskDialog, which removes, confirms or interrupts according
 * to the label. List refreshes arrive through notifyAdapter and are held back by the shared
 * pauseNotify flag, which the adapter callback, scrolling and pauseNotifyUnlock set or clear.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.callback.Callback1;
import com.github.prirodor.bilisound.component.BsQueue;
import com.github.prirodor.bilisound.component.BsTask;
import com.github.prirodor.bilisound.obj.LocalFile;
import com.github.prirodor.bilisound.ui.adapter.TaskMgrAdapter;
import com.github.prirodor.bilisound.util.Logger;

import java.io.File;

public class TaskMgrFragment extends Fragment {

    private View rootView;

    @BindView(R.id.fragment_taskmgr_nothing)
    View taskMgrNothing;
    @BindView(R.id.fragment_taskmgr_listview)
    ListView taskMgrListView;
    private TaskMgrAdapter taskMgrAdapter;
    private Unbinder unbinder;

    /**
     * While true, notifyAdapter still switches between list and placeholder but skips
     * notifyDataSetChanged. It is set during touch scrolling or flinging and by adapter op 1, and
     * cleared when scrolling goes idle, by any other adapter op, or by pauseNotifyUnlock.
     */
    private boolean pauseNotify = false;
    /**
     * Selects which list the adapter and the queue calls address, and which branch the tap and
     * delete handlers take.
     */
    private Label mLabel;

    public TaskMgrFragment() {
    }

    /**
     * The label is also kept in the arguments, since the system recreates a restored fragment
     * through the no-arg constructor; onCreate reads it back.
     */
    public TaskMgrFragment(Label label) {
        mLabel = label;
        Bundle args = new Bundle();
        args.putSerializable("label", label);
        setArguments(args);
    }

    public Label getLabel() {
        return mLabel;
    }

    public enum Label {
        ACTIVE, INACTIVE, HISTORY
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLabel = (Label) getArguments().getSerializable("label");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_taskmgr, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // The adapter reports ops through this callback, and the int is read by casting obj to
        // Integer. Op 1 pauses refreshes and any other value, such as 0, lifts the pause.
        taskMgrAdapter = new TaskMgrAdapter(getActivity(), mLabel, new Callback1<Integer>() {
            @Override
            public <T> void onCallback(T obj) {
                int op = (Integer) obj;
                // 1 asks to hold back list refreshes
                pauseNotify = (op == 1);
            }
        });
        taskMgrListView.setAdapter(taskMgrAdapter);
        // Active rows get no click listener, so tapping them does nothing.
        if (mLabel == Label.HISTORY || mLabel == Label.INACTIVE) {
            taskMgrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Any exception thrown during the lookup, the dialog or the activity launch is
                    // logged through Logger.exc instead of leaving the handler.
                    try {
                        switch (mLabel) {
                            case INACTIVE:
                                // The row position is used directly as the index into the queue's
                                // list for this label, so the adapter rows must keep the same
                                // order as that list.
                                final BsTask task = App.getBsQueue().getTaskAt(mLabel, position);
                                if (task.getState() == BsQueue.State.DONE) {
                                    // A DONE task whose output file has been removed ignores the
                                    // tap.
                                    if (task.getAudioDstFile().exists()) {
                                        Intent i = new Intent();
                                        i.setAction(Intent.ACTION_VIEW);
                                        i.setDataAndType(Uri.fromFile(task.getAudioDstFile()), "audio/*");
                                        getActivity().startActivity(i);
                                    }
                                } else {
                                    // Any state other than DONE shows the task's log. Retry hands
                                    // the task back to the queue through reset, and the dialog
                                    // can't be dismissed without pressing a button.
                                    new MaterialDialog.Builder(getActivity()).title(R.string.task_log)
                                            .content(task.getTaskLogger().build())
                                            .positiveText(R.string.ui_retry)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                    materialDialog.dismiss();
                                                    App.getBsQueue().reset(task);
                                                }
                                            }).negativeText(R.string.ui_close)
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                    materialDialog.dismiss();
                                                }
                                            }).cancelable(false).show();
                                }
                                break;
                            case HISTORY:
                                // History rows index into the local file handler's list in the
                                // same way, and a missing file ignores the tap.
                                LocalFile lf = App.getLFHandler().get(position);
                                File audio = new File(lf.getPath());
                                if (audio.exists()) {
                                    Intent i = new Intent();
                                    i.setAction(Intent.ACTION_VIEW);
                                    i.setDataAndType(Uri.fromFile(audio), "audio/*");
                                    getActivity().startActivity(i);
                                }
                                break;
                        }
                    } catch (Exception e) {
                        Logger.exc(e);
                    }
                }
            });
        }
        // The adapter passes the tapped row's position here, and dropTaskDialog decides the action
        // from the label.
        taskMgrAdapter.setOnDeleteListener(new Callback1<Integer>() {
                                               @Override
                                               public <T> void onCallback(T obj) {
                                                   int pos = (Integer) obj;
                                                   dropTaskDialog(pos);
                                               }
                                           }
        );
        // The pause lasts while the list is moving, so notifyAdapter does not rebuild rows under
        // the user's finger. It is lifted again once scrolling goes idle.
        taskMgrListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_FLING:
                    case SCROLL_STATE_TOUCH_SCROLL:
                        Logger.w(this, "notifyAdapter!  L=" + mLabel.toString() + " SCROLL_STATE_FLING/SCROLL_STATE_TOUCH_SCROLL");
                        pauseNotify = true;
                        break;
                    case SCROLL_STATE_IDLE:
                        Logger.w(this, "notifyAdapter!  L=" + mLabel.toString() + " SCROLL_STATE_IDLE");
                        pauseNotify = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return rootView;
    }

    /**
     * The pager destroys the view of a page it moves away from but keeps the fragment, so the
     * views are released here; onCreateView binds the new ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        rootView = null;
    }

    /**
     * Removes an inactive task at once without asking. A history entry gets a three-way dialog in
     * which Delete calls remove with true, Keep calls remove with false and Cancel changes
     * nothing. An active task is only interrupted after the user confirms. After each change the
     * adapter is refreshed even if pauseNotify is set.
     */
    public void dropTaskDialog(final int pos) {
        switch (mLabel) {
            case INACTIVE:
                App.getBsQueue().removeTaskAt(mLabel, pos);
                taskMgrAdapter.notifyDataSetChanged();
                break;
            case HISTORY:
                new MaterialDialog.Builder(getActivity())
                        .content(R.string.dialog_delete_history)
                        .negativeText(R.string.ui_delete)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                App.getLFHandler().remove(pos, true);
                                taskMgrAdapter.notifyDataSetChanged();
                            }
                        })
                        .positiveText(R.string.ui_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        })
                        .neutralText(R.string.ui_keep)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                App.getLFHandler().remove(pos, false);
                                taskMgrAdapter.notifyDataSetChanged();
                            }
                        }).cancelable(false).show();
                break;
            case ACTIVE:
                new MaterialDialog.Builder(getActivity())
                        .content(R.string.dialog_stop_task)
                        .negativeText(R.string.stop_task)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                // The label is read when the button is pressed, not when the
                                // dialog opens, but it does not change after onCreate.
                                App.getBsQueue().interruptTaskAt(mLabel, pos);
                                taskMgrAdapter.notifyDataSetChanged();
                            }
                        })
                        .positiveText(R.string.ui_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        }).cancelable(false).show();
                break;
        }
    }

    /**
     * Computes emptiness first, then toggles the list and the placeholder, then refreshes the data
     * unless paused. Before onCreateView the adapter is null and the list counts as empty. After
     * onDestroyView the unbound views are null, and the resulting exception is caught and logged.
     */
    public void notifyAdapter() {
        Logger.w(this, "notifyAdapter!  L=" + mLabel.toString() + " pauseNotify=" + pauseNotify);
        boolean empty;
        try {
            // If getCount throws, the page is shown as empty rather than aborting the update.
            empty = taskMgrAdapter == null || taskMgrAdapter.getCount() == 0;
        } catch (Exception e) {
            Logger.exc(e);
            empty = true;
        }
        try {
            taskMgrListView.setVisibility(empty ? View.GONE : View.VISIBLE);
            taskMgrNothing.setVisibility(empty ? View.VISIBLE : View.GONE);
            // Visibility is updated even while paused, and only the row rebind is held back.
            if (!pauseNotify && taskMgrAdapter != null) taskMgrAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.exc(e);
        }
    }

    /**
     * Only clears the flag and does not refresh, so rows catch up on the next notifyAdapter call.
     */
    public void pauseNotifyUnlock() {
        Logger.w(this, "pauseNotifyUnlock!");
        pauseNotify = false;
    }
}
