/*
 * Lists the entries of App.getLFHandler() in a ListView, reading its size and items on every call,
 * so the rows follow the handler's current contents. Each row shows the cid with a part label, the
 * HTML-unescaped title, and the file size or a not-found message. Its progress view is hidden.
 * Rows reuse recycled views through a ViewHolder kept in the view's tag.
 */
package com.github.prirodor.bilisound.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.obj.LocalFile;
import com.github.prirodor.bilisound.util.AppUtils;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;

public class HistoryTaskAdapter extends BaseAdapter {
    private Context mContext;

    public HistoryTaskAdapter(Context ctx) {
        mContext = ctx;
    }

    @Override
    public int getCount() {
        return App.getLFHandler().size();
    }

    @Override
    public Object getItem(int position) {
        return App.getLFHandler().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the handler's contents change.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views are inflated and looked up only when there is no recycled view; otherwise the
        // holder saved in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.include_view_item_taskmgr, parent, false);
            holder = new ViewHolder();
            holder.textTitle = (TextView) convertView.findViewById(R.id.inc_view_item_taskmgr_title);
            holder.textCid = (TextView) convertView.findViewById(R.id.inc_view_item_taskmgr_cid);
            holder.textState = (TextView) convertView.findViewById(R.id.inc_view_item_taskmgr_state);
            holder.progressView = convertView.findViewById(R.id.inc_view_item_taskmgr_progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LocalFile lf = App.getLFHandler().get(position);
        // part_x is used as a format string with the page id.
        holder.textCid.setText(String.valueOf(lf.getCid()) + " " + String.format(mContext.getString(R.string.part_x), lf.getPageID()));
        // Concatenating with "" turns a null title into the text "null" instead of passing null to
        // unescapeHtml4.
        holder.textTitle.setText(StringEscapeUtils.unescapeHtml4("" + lf.getTitle()));
        File audioFile = new File(lf.getPath());
        String fSize = mContext.getString(R.string.file_not_exist);
        // A size is shown only when the path exists and is a regular file; a missing path or a
        // directory keeps the not-exist message.
        if (audioFile.exists() && audioFile.isFile()) {
            fSize = AppUtils.formatSize(audioFile.length());
        }
        holder.textState.setText(fSize);
        // Hidden on every bind, because history rows never show progress.
        holder.progressView.setVisibility(View.GONE);
        return convertView;
    }

    static class ViewHolder {
        public TextView textCid;
        public TextView textTitle;
        public TextView textState;
        public View progressView;
    }
}
