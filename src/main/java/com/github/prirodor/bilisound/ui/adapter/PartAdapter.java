/*
 * Lists download entries as rows showing a title, a "part_x" page label and a checkbox. Rows whose
 * entry DownloadQueue already holds are drawn in orange and locked. A tap only reports the row's
 * position to the static listener. The adapter never adds to selectedParts itself; clearSelection
 * is the only method here that changes it, and isAllSelected and getSelectedCount just read it.
 */
package com.github.prirodor.bilisound.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.model.DownloadEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The parts found by the smart extract scan, one row each. The selection holds the entries
 * themselves, so it can be handed to DownloadQueue.enqueueAll as it is.
 */
public class PartAdapter extends RecyclerView.Adapter<PartAdapter.ViewHolder> {
    /**
     * Shared by every instance; set through setOnPartClickListener. Until then, taps do nothing.
     */
    private static OnPartClickListener onPartClickListener;

    /**
     * Kept by reference, so later changes to the caller's list show only after a notify call.
     */
    public List<DownloadEntry> parts;
    /**
     * contains and containsAll match entries by DownloadEntry.equals, not by position.
     */
    public List<DownloadEntry> selectedParts = new ArrayList<>();
    private Context mContext;

    public PartAdapter(Context ctx, List<DownloadEntry> parts) {
        mContext = ctx;
        this.parts = parts;
    }

    public static void setOnPartClickListener(OnPartClickListener listener) {
        onPartClickListener = listener;
    }

    /**
     * True when there are parts and every one of them is selected.
     */
    public boolean isAllSelected() {
        // The size check matters because containsAll on an empty parts list is true: with 0 parts
        // this returns false, not true.
        return parts.size() > 0 && selectedParts.containsAll(parts);
    }

    public int getSelectedCount() {
        return selectedParts.size();
    }

    public void clearSelection() {
        selectedParts.clear();
        // Rebinds every row so that all checkboxes drop their checks.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return parts.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_part, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row that is being removed reports NO_POSITION, so the tap is dropped rather
                // than sent with a stale index.
                int position = holder.getAdapterPosition();
                if (onPartClickListener != null && position != RecyclerView.NO_POSITION)
                    onPartClickListener.onPartClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadEntry part = parts.get(position);
        boolean existInQueue = DownloadQueue.containsTask(part);
        // Joining with "" gives unescapeHtml4 a non-null string even when title is null, and HTML
        // entities in the title are decoded for display.
        holder.textTitle.setText(StringEscapeUtils.unescapeHtml4("" + part.title));
        // For example, page 3 with part "Intro" gives part_x formatted with 3, then " Intro". A
        // null or empty part leaves the label alone.
        holder.textPart.setText(String.format(mContext.getString(R.string.part_x), part.page) +
                (part.part == null || "".equals(part.part) ? "" : " " + StringEscapeUtils.unescapeHtml4(part.part)));
        int color = mContext.getResources().getColor(existInQueue ? R.color.orange_dark : R.color.black_dim);
        holder.textTitle.setTextColor(color);
        holder.textPart.setTextColor(color);
        // Queued parts show as checked and disabled; the screen ignores taps on them.
        holder.ckbSelected.setChecked(selectedParts.contains(part) || existInQueue);
        holder.ckbSelected.setEnabled(!existInQueue);
    }

    public interface OnPartClickListener {
        void onPartClick(int pos);
    }

    /**
     * Looks up the three views once per inflated row, so binding does no further lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public TextView textPart;
        public CheckBox ckbSelected;

        ViewHolder(View view) {
            super(view);
            textTitle = (TextView) view.findViewById(R.id.item_part_title);
            textPart = (TextView) view.findViewById(R.id.item_part_subtitle);
            ckbSelected = (CheckBox) view.findViewById(R.id.item_part_checkbox);
        }
    }
}
