/*
 * Lists every DownloadQueue task as a row with its title, page label, colored state text, a
 * progress bar and an optional checkbox. getItemCount and onBindViewHolder read the queue
 * directly, so the list is only current after a notify call following queue changes. Taps and long
 * presses go to the static ItemListener by position. The selection changes through toggleSelection
 * and clearSelection. Each rebinds all rows and then broadcasts selectionChangedEvent
 * synchronously through EventBus.
 */
package com.github.prirodor.bilisound.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Rows are the DownloadQueue entries, read live by position, so adapter positions and queue
 * indices are the same. The selection holds entries, not positions.
 */
public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {
    /**
     * Broadcast whenever toggleSelection or clearSelection changes selectedItems.
     */
    public static final Event selectionChangedEvent = Event.create("c33f989a286bf9656dd050611a72b500");
    /**
     * Shared by every instance; set through setItemListener. Until then, taps do nothing.
     */
    private static ItemListener itemListener;

    /**
     * Only hides or shows the checkboxes and leaves selectedItems alone. It takes effect on the
     * next bind.
     */
    public boolean selectionMode = false;
    /**
     * contains and remove match entries by DownloadEntry.equals.
     */
    public List<DownloadEntry> selectedItems = new ArrayList<>();
    private Context mContext;

    public TaskAdapter(Context ctx) {
        mContext = ctx;
    }

    public static void setItemListener(ItemListener listener) {
        itemListener = listener;
    }

    /**
     * Adds the entry when absent and removes it when present, so two calls in a row leave the
     * selection as it was.
     */
    public void toggleSelection(DownloadEntry entry) {
        if (selectedItems.contains(entry)) {
            selectedItems.remove(entry);
        } else {
            selectedItems.add(entry);
        }
        // The entry's row position is not known here, so every row is rebound.
        notifyDataSetChanged();
        // Sent after the list has changed, so receivers already see the new selection.
        EventBus.broadcast(selectionChangedEvent);
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
        // Broadcast even when the selection was already empty.
        EventBus.broadcast(selectionChangedEvent);
    }

    @Override
    public int getItemCount() {
        // Read live from the queue on each call; nothing is cached here.
        return DownloadQueue.count();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_task, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The holder's current position is read at tap time, so a recycled row reports the entry
        // it shows now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION, as during a removal, drops the tap.
                if (itemListener != null && position != RecyclerView.NO_POSITION)
                    itemListener.onItemClick(position);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // Returns false when there is no listener or no position, which leaves the long
                // press unconsumed. The listener is called only when both checks pass.
                return itemListener != null && position != RecyclerView.NO_POSITION
                        && itemListener.onItemLongClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The adapter position is used directly as the queue index.
        DownloadEntry entry = DownloadQueue.getTask(position);
        int status = entry.getStatus();
        int flag = entry.getFlag();

        // A flag (1 failed, 2 stopped) outranks the status. Status 2 is waiting in the queue, 3 a
        // worker preparing, 0 downloading, 1 extracting and 4 finished.
        int stateRes;
        int colorRes;
        if (flag == 1) {
            stateRes = R.string.queue_state_error;
            colorRes = R.color.red;
        } else if (flag == 2) {
            stateRes = R.string.state_interrupted;
            colorRes = R.color.black_light;
        } else if (status == 0) {
            stateRes = R.string.queue_state_downloading;
            colorRes = R.color.orange_dark;
        } else if (status == 1) {
            stateRes = R.string.queue_state_processing;
            colorRes = R.color.orange_dark;
        } else if (status == 3) {
            stateRes = R.string.queue_state_pending_download;
            colorRes = R.color.purple;
        } else if (status == 4) {
            stateRes = R.string.queue_state_done;
            colorRes = R.color.green_dark;
        } else {
            // Status 2, and any status not matched above, shows as waiting in the queue.
            stateRes = R.string.queue_state_pending_queue;
            colorRes = R.color.blue_dark;
        }
        int color = mContext.getResources().getColor(colorRes);

        // Progress is a percentage while downloading or extracting; a negative value is unknown.
        boolean working = flag == 0 && (status == 0 || status == 1);
        // For example, flag 0, status 0 and progress 42 show "(42%)" with the bar determinate at
        // 42. Progress -1 gives no suffix and a spinning bar. Any non-zero flag hides the bar.
        boolean knownProgress = working && entry.progress >= 0;

        // Joining with "" keeps unescapeHtml4 from getting null when the title is missing.
        holder.textTitle.setText(StringEscapeUtils.unescapeHtml4("" + entry.title));
        holder.textPart.setText(String.format(mContext.getString(R.string.part_x), entry.page) +
                (entry.part == null || "".equals(entry.part) ? "" : " " + StringEscapeUtils.unescapeHtml4(entry.part)));
        holder.textState.setText(mContext.getString(stateRes) + (knownProgress ? " (" + entry.progress + "%)" : ""));
        holder.textState.setTextColor(color);
        holder.progressBar.setVisibility(working ? View.VISIBLE : View.GONE);
        holder.progressBar.setIndeterminate(working && !knownProgress);
        // Resetting to 0 keeps a recycled row from showing the previous task's progress.
        holder.progressBar.setProgress(knownProgress ? entry.progress : 0);
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The checked state is set even while hidden, so it is already right when selectionMode
        // turns on.
        holder.checkBox.setChecked(selectedItems.contains(entry));
    }

    public interface ItemListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }

    /**
     * Looks up all five views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public TextView textPart;
        public TextView textState;
        public ProgressBar progressBar;
        public CheckBox checkBox;

        ViewHolder(View view) {
            super(view);
            textTitle = (TextView) view.findViewById(R.id.item_task_title);
            textPart = (TextView) view.findViewById(R.id.item_task_part);
            textState = (TextView) view.findViewById(R.id.item_task_state);
            progressBar = (ProgressBar) view.findViewById(R.id.item_task_progress);
            checkBox = (CheckBox) view.findViewById(R.id.item_task_checkbox);
        }
    }
}
