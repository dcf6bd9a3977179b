package com.github.prirodor.bilisound.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.model.PageInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The search result list: the header view first (view type 0), then one row per page (type 1),
 * then the placeholder view (type 2) that keeps the last rows clear of the operations bar. Header
 * and placeholder count only once they are set. The selection is kept as indexes into items.
 */
public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PAGE = 1;
    private static final int TYPE_PLACEHOLDER = 2;
    /**
     * Shared by every instance; set through setSelectionListener. Until then, taps do nothing.
     */
    private static SelectionListener selectionListener;

    public View headerView;
    public View placeholderView;
    public List<PageInfo> items;
    /**
     * Keys are indexes into items; a key that is absent means unselected.
     */
    public SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private Context mContext;

    public ResultAdapter(Context ctx, List<PageInfo> pages) {
        mContext = ctx;
        items = pages;
    }

    public static void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * True when every page that is not already queued is selected, and there is at least one such
     * page. Queued pages cannot be selected.
     */
    public boolean isAllSelected() {
        int selectable = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!DownloadQueue.containsItem(items.get(i))) {
                if (selectedPositions.indexOfKey(i) < 0) return false;
                selectable++;
            }
        }
        return selectable > 0;
    }

    /**
     * The selected pages, in index order.
     */
    public List<PageInfo> getSelectedItems() {
        List<PageInfo> selected = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            selected.add(items.get(selectedPositions.keyAt(i)));
        }
        return selected;
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    private int headerCount() {
        return headerView != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return headerCount() + items.size() + (placeholderView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) return TYPE_HEADER;
        if (position - headerCount() >= items.size()) return TYPE_PLACEHOLDER;
        return TYPE_PAGE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) return new ViewHolder(headerView);
        if (viewType == TYPE_PLACEHOLDER) return new ViewHolder(placeholderView);
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_page, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.textPageID = (TextView) view.findViewById(R.id.item_page_id);
        holder.textTitle = (TextView) view.findViewById(R.id.item_page_title);
        holder.ckbSelected = (CheckBox) view.findViewById(R.id.item_page_checkbox);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                int index = position - headerCount();
                // Queued pages ignore taps, so they never enter the selection.
                if (selectionListener != null && !DownloadQueue.containsItem(items.get(index)))
                    selectionListener.onToggle(index);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_PAGE) return;
        int index = position - headerCount();
        PageInfo page = items.get(index);
        boolean existInQueue = DownloadQueue.containsItem(page);
        holder.textPageID.setText(String.valueOf(page.page));
        // An empty or missing part title falls back to part_x with the page number.
        holder.textTitle.setText(page.part == null || "".equals(page.part) ?
                String.format(mContext.getString(R.string.part_x), page.page) :
                StringEscapeUtils.unescapeHtml4(page.part));
        int color = mContext.getResources().getColor(existInQueue ? R.color.orange_dark : R.color.black_dim);
        holder.textPageID.setBackgroundColor(color);
        holder.textTitle.setTextColor(color);
        // Queued pages show as checked and disabled without being in selectedPositions.
        holder.ckbSelected.setChecked(selectedPositions.get(index) || existInQueue);
        holder.ckbSelected.setEnabled(!existInQueue);
    }

    public interface SelectionListener {
        /**
         * @param index the page's index in items.
         */
        void onToggle(int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textPageID;
        public TextView textTitle;
        public CheckBox ckbSelected;

        ViewHolder(View view) {
            super(view);
        }
    }
}
