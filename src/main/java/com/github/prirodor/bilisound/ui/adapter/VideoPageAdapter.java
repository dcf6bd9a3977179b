/*
 * Shows one checkbox row per video page in a list and keeps track of which row positions the user
 * has selected. The selection is a list of positions. itemSelected toggles one position, selectAll
 * picks every page whose cid is not already in the app queue, and unSelectAll clears the list;
 * each of these then refreshes the rows. getView checks the queue again for every row, so a page
 * that is already queued shows a checked, disabled checkbox whatever the selection holds.
 */
package com.github.prirodor.bilisound.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.obj.video.BaseVideoInfo;
import com.github.prirodor.bilisound.obj.video.BaseVideoPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class VideoPageAdapter extends BaseAdapter {
    private final String PADDING_1 = " ";
    private Context mContext;
    private List<? extends BaseVideoPage> mVideoPages;
    /**
     * Holds row positions, not cids. Each position appears at most once, because itemSelected
     * removes a position that is present instead of adding it again.
     */
    private ArrayList<Integer> selectedItemsIdx = new ArrayList<>();
    
    public VideoPageAdapter(Context ctx, List<? extends BaseVideoPage> videoPages) {
        mContext = ctx;
        mVideoPages = videoPages;
    }
    
    public void itemSelected(int index) {
        if (selectedItemsIdx.contains(index)) {
            // Boxing to Integer makes this remove by value. Calling remove(int) would instead drop
            // whatever entry sits at that index.
            selectedItemsIdx.remove(new Integer(index));
        } else {
            selectedItemsIdx.add(index);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Reads videoInfo's page list up to this adapter's count, so that list must hold at least
     * getCount() pages in the same order. Queued pages are skipped: with three pages and page 1
     * queued, the selection becomes [0, 2].
     */
    public void selectAll(BaseVideoInfo videoInfo) {
        selectedItemsIdx.clear();
        for (int i = 0; i < getCount(); i++) {
            if (!App.getBsQueue().has(videoInfo.getVideoPagesImpl().get(i).getCidImpl())) selectedItemsIdx.add(i);
        }
        notifyDataSetChanged();
    }
    
    public void unSelectAll() {
        selectedItemsIdx.clear();
        notifyDataSetChanged();
    }
    
    public BaseVideoPage getVideoPageAt(int position) {
        return mVideoPages.get(position);
    }
    
    /**
     * Returns the adapter's own list, so any change the caller makes alters the selection
     * directly.
     */
    public ArrayList<Integer> getSelectedItems() {
        return selectedItemsIdx;
    }
    
    public int getSelectedCount() {
        return selectedItemsIdx.size();
    }
    
    /**
     * Unlike unSelectAll, this does not refresh the rows, so checkboxes keep their old state until
     * the next notifyDataSetChanged.
     */
    public void clearSelectedItemsIdx() {
        selectedItemsIdx.clear();
    }
    
    @Override
    public int getCount() {
        // A null page list counts as empty and gives no rows.
        return mVideoPages == null ? 0 : mVideoPages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its views cached in a ViewHolder tag only when no recycled row is
        // passed in. Later calls reuse the cached views.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.include_view_item_video_page, parent, false);
            holder = new ViewHolder();
            holder.textTitle = (TextView) convertView.findViewById(R.id.inc_view_video_page_title);
            holder.textPageID = (TextView) convertView.findViewById(R.id.inc_view_video_page_pageid);
            holder.ckbSelected = (CheckBox) convertView.findViewById(R.id.inc_view_video_page_ckb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        boolean existInQueue = App.getBsQueue().has(mVideoPages.get(position).getCidImpl());
        int pID = mVideoPages.get(position).getPageIDImpl();
        holder.textPageID.setText(pID + "");
        // An empty part title falls back to part_x formatted with the page ID, e.g. page 3 gives
        // part_x with "3". HTML entities are then unescaped, e.g. "&amp;" becomes "&". The title
        // must not be null.
        holder.textTitle.setText(StringEscapeUtils.unescapeHtml4(mVideoPages.get(position).getPartTitleImpl().equals("") ? String.format(mContext.getString(R.string.part_x), mVideoPages.get(position).getPageIDImpl() + "") : mVideoPages.get(position).getPartTitleImpl()));

        // Queued pages use orange_dark for both the page ID background and the title text, and
        // other pages use black_dim.
        int color = mContext.getResources().getColor(existInQueue ? R.color.orange_dark : R.color.black_dim);
        holder.textPageID.setBackgroundColor(color);
        holder.textTitle.setTextColor(color);
        // A queued page shows checked and disabled even when its position is not selected, so it
        // cannot be toggled here.
        holder.ckbSelected.setChecked(selectedItemsIdx.contains(position) || existInQueue);
        holder.ckbSelected.setEnabled(!existInQueue);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class ViewHolder {
        public TextView textPageID;
        public TextView textTitle;
        public CheckBox ckbSelected;
    }
}
