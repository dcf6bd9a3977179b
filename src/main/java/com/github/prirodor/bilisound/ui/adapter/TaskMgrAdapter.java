/*
 * Backs one task-manager tab, chosen by the label given at construction. For ACTIVE and INACTIVE,
 * getCount and getView read tasks from App.getBsQueue() by label and position. For HISTORY they
 * read entries from App.getLFHandler(). Each row is coloured by task state or, for history, by
 * whether the file exists. Pressing the row button passes the row's position to the delete
 * callback, and its touches are reported to notifyCtrlCallback. getItem returns null, so rows are
 * looked up only by position.
 */
package com.github.prirodor.bilisound.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.callback.Callback1;
import com.github.prirodor.bilisound.component.BsQueue;
import com.github.prirodor.bilisound.component.BsTask;
import com.github.prirodor.bilisound.obj.LocalFile;
import com.github.prirodor.bilisound.ui.fragment.TaskMgrFragment;
import com.github.prirodor.bilisound.util.AppUtils;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;

public class TaskMgrAdapter extends BaseAdapter {
    private Context mContext;
    private TaskMgrFragment.Label mLabel;
    /**
     * Null until setOnDeleteListener is called; clicks are ignored while it is null. It receives
     * the row position within this label's list.
     */
    private Callback1<Integer> delCallback;
    /**
     * Gets 1 when a touch on a row button starts or continues and 0 when it is lifted or
     * cancelled. Any other action also sends 1.
     */
    private Callback1<Integer> notifyCtrlCallback;

    /**
     * notifyCallback may be null, in which case touch reports are skipped.
     */
    public TaskMgrAdapter(Context ctx, TaskMgrFragment.Label label, Callback1<Integer> notifyCallback) {
        mContext = ctx;
        mLabel = label;
        notifyCtrlCallback = notifyCallback;
    }

    @Override
    public int getCount() {
        switch (mLabel) {
            case ACTIVE:
                return App.getBsQueue().getActiveTasksCount();
            case INACTIVE:
                return App.getBsQueue().getInactiveTasksCount();
            case HISTORY:
                return App.getLFHandler().size();
        }
        // Reached only for a label other than the three cases above; a null label throws at the
        // switch instead.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Always null; rows are fetched by position inside getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views are inflated only when nothing is recycled; the holder in the tag saves repeated
        // findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.include_view_item_taskmgr, parent, false);
            holder = new ViewHolder();
            holder.textTitle = (TextView) convertView.findViewById(R.id.inc_view_item_taskmgr_title);
            holder.textSubTitle = (TextView) convertView.findViewById(R.id.inc_view_item_taskmgr_subtitle);
            holder.textCid = (TextView) convertView.findViewById(R.id.inc_view_item_taskmgr_cid);
            holder.textState = (TextView) convertView.findViewById(R.id.inc_view_item_taskmgr_state);
            holder.donutProgress = (DonutProgress) convertView.findViewById(R.id.inc_view_item_taskmgr_progress);
            holder.btnDelete = (ImageButton) convertView.findViewById(R.id.inc_view_item_taskmgr_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int color;

        if (mLabel != TaskMgrFragment.Label.HISTORY) {
            // ACTIVE, INACTIVE

            BsTask task = App.getBsQueue().getTaskAt(mLabel, position);

            // Defaults used if the task's state matches none of the cases below.
            int stateRes = R.string.queue_state_pending_queue;

            int colorRes = R.color.blue_dark;

            BsQueue.State state = task.getState();

            switch (state) {
                case PENDING_QUEUE:
                    stateRes = R.string.queue_state_pending_queue;
                    colorRes = R.color.blue_dark;
                    break;
                case PENDING_DL:
                    stateRes = R.string.queue_state_pending_download;
                    colorRes = R.color.purple;
                    break;
                case DOWNLOADING:
                    stateRes = R.string.queue_state_downloading;
                    colorRes = R.color.orange_dark;
                    break;
                case PENDING_PROC:
                    stateRes = R.string.queue_state_pending_process;
                    colorRes = R.color.purple;
                    break;
                case PROCESSING:
                    stateRes = R.string.queue_state_processing;
                    colorRes = R.color.orange_dark;
                    break;
                case DONE:
                    stateRes = R.string.queue_state_done;
                    colorRes = R.color.green_dark;
                    break;
                case ERROR:
                    stateRes = R.string.queue_state_error;
                    colorRes = R.color.red;
                    break;
                case INTERRUPTED:
                    stateRes = R.string.state_interrupted;
                    colorRes = R.color.black_light;
                    break;
            }

            // Kept for the progress ring's stroke and text below, so the ring matches the row
            // text.
            color = mContext.getResources().getColor(colorRes);

            holder.textCid.setTextColor(mContext.getResources().getColor(colorRes));
            holder.textTitle.setTextColor(mContext.getResources().getColor(colorRes));
            holder.textSubTitle.setTextColor(mContext.getResources().getColor(colorRes));
            holder.textState.setTextColor(mContext.getResources().getColor(colorRes));

            // Re-set on every bind because a recycled row may still hold a listener for an older
            // position; the listener reads delCallback only at click time.
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delCallback != null)
                        delCallback.onCallback(position);
                }
            });

            holder.textCid.setText(String.valueOf(task.getCid()) + " " + String.format(mContext.getString(R.string.part_x), task.getPageID()));
            // The subtitle is hidden only when the part title is exactly the empty string.
            holder.textSubTitle.setVisibility("".equals(task.getPartTitle()) ? View.GONE : View.VISIBLE);
            holder.textSubTitle.setText(task.getPartTitle());
            holder.textTitle.setText(StringEscapeUtils.unescapeHtml4("" + task.getTitle()));
            // For DOWNLOADING, the state text is followed by "(done/total)", both parts formatted
            // by AppUtils.formatSize; other states show the state text alone.
            holder.textState.setText(mContext.getString(stateRes) +
                    (state == BsQueue.State.DOWNLOADING ?
                            " (" +
                                    AppUtils.formatSize(task.getDlProgress()) +
                                    "/" +
                                    AppUtils.formatSize(task.getDlTotal()) +
                                    ")" :
                            ""));
            // The stop icon appears on the ACTIVE tab and the delete icon on INACTIVE, but both
            // lead to the same delCallback.
            holder.btnDelete.setImageResource(
                    mLabel == TaskMgrFragment.Label.ACTIVE ?
                            R.drawable.ic_stop_black_36dp :
                            R.drawable.ic_delete_black_36dp);

            // Returning false leaves the event unconsumed, so the click listener set above still
            // fires after ACTION_UP.
            holder.btnDelete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (notifyCtrlCallback != null) {
                                notifyCtrlCallback.onCallback(0);
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                        default:
                            if (notifyCtrlCallback != null) {
                                notifyCtrlCallback.onCallback(1);
                            }
                            break;
                    }
                    return false;
                }
            });

            holder.donutProgress.setFinishedStrokeColor(color);

            // Only DOWNLOADING and PROCESSING show a real percentage; every other state shows a
            // full ring with hidden text.
            if (state == BsQueue.State.DOWNLOADING || state == BsQueue.State.PROCESSING) {
                // downloading or processing
                if (task.getProgress() < 0) {
                    // for unknown progress information
                    holder.donutProgress.setProgress(100);
                    holder.donutProgress.setTextColor(0);
                } else {

                    // Multiplies before dividing, so a progress of 250 out of a total of 1000
                    // gives 25.
                    int progressPercent = (int) ((100 * task.getProgress()) / task.getTotal());

                    holder.donutProgress.setProgress(progressPercent);
                    holder.donutProgress.setTextColor(color);
                }
            } else {
                // no progress to show
                holder.donutProgress.setProgress(100);
                holder.donutProgress.setTextColor(0);
            }
        } else {
            // HISTORY

            LocalFile lf = App.getLFHandler().get(position);

            int colorRes;

            File audioFile = new File(lf.getPath());

            // Only existence is checked here, so a directory at the path also counts as present
            // and turns the row green.
            if (audioFile.exists()) {
                colorRes = R.color.green_dark;
            } else {
                colorRes = R.color.red;
            }

            color = mContext.getResources().getColor(colorRes);

            holder.textCid.setTextColor(mContext.getResources().getColor(colorRes));
            holder.textTitle.setTextColor(mContext.getResources().getColor(colorRes));
            holder.textState.setTextColor(mContext.getResources().getColor(colorRes));
            holder.textSubTitle.setTextColor(mContext.getResources().getColor(colorRes));

            // History rows always show a full ring with transparent text, in the file-state
            // colour.
            holder.donutProgress.setTextColor(0);
            holder.donutProgress.setProgress(100);

            holder.donutProgress.setFinishedStrokeColor(color);

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delCallback != null)
                        delCallback.onCallback(position);
                }
            });

            holder.textCid.setText(String.valueOf(lf.getCid()) + " " + String.format(mContext.getString(R.string.part_x), lf.getPageID()));
            holder.textSubTitle.setVisibility("".equals(lf.getPartTitle()) ? View.GONE : View.VISIBLE);
            holder.textSubTitle.setText(lf.getPartTitle());
            holder.textTitle.setText(StringEscapeUtils.unescapeHtml4("" + lf.getTitle()));
            // The size comes from the file's length when the path exists; otherwise the not-exist
            // message is shown.
            holder.textState.setText(
                    audioFile.exists() ?
                            AppUtils.formatSize(audioFile.length()) :
                            mContext.getString(R.string.file_not_exist));
            // History rows always use the delete icon, whatever the file's state.
            holder.btnDelete.setImageResource(R.drawable.ic_delete_black_36dp);
            holder.btnDelete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (notifyCtrlCallback != null) {
                                notifyCtrlCallback.onCallback(0);
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                        default:
                            if (notifyCtrlCallback != null) {
                                notifyCtrlCallback.onCallback(1);
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        return convertView;
    }

    /**
     * Replaces any earlier callback; rows already bound use the new one, since their listeners
     * read the field at click time.
     */
    public void setOnDeleteListener(Callback1<Integer> deleteCallback) {
        delCallback = deleteCallback;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Caches each row's child views once per inflated view, stored in its tag.
     */
    static class ViewHolder {
        public TextView textCid;
        public TextView textTitle;
        public TextView textState;
        public DonutProgress donutProgress;
        public TextView textSubTitle;
        public ImageButton btnDelete;
    }
}
