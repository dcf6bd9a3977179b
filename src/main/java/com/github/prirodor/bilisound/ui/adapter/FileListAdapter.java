package com.github.prirodor.bilisound.ui.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.prirodor.bilisound.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the folders inside currentDir, sorted by name, after a ".." row for the parent folder
 * (absent at the file system root). Starts at the external storage folder.
 */
public class FileListAdapter extends BaseAdapter {
    private Context mContext;
    public File currentDir;
    private List<File> dirs = new ArrayList<>();

    public FileListAdapter(Context ctx) {
        mContext = ctx;
        openDir(Environment.getExternalStorageDirectory());
    }

    /**
     * Makes dir the current folder and lists its subfolders. A folder that cannot be listed shows
     * only the ".." row.
     */
    public void openDir(File dir) {
        currentDir = dir;
        dirs.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) dirs.add(file);
            }
        }
        Collections.sort(dirs, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        if (dir.getParentFile() != null) dirs.add(0, dir.getParentFile());
        notifyDataSetChanged();
    }

    public File getDir(int position) {
        return dirs.get(position);
    }

    @Override
    public int getCount() {
        return dirs.size();
    }

    @Override
    public Object getItem(int position) {
        return dirs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file, parent, false);
            holder = new ViewHolder();
            holder.textName = (TextView) convertView.findViewById(R.id.item_file_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Row 0 is the parent folder whenever currentDir has one.
        boolean isParent = position == 0 && currentDir.getParentFile() != null;
        holder.textName.setText(isParent ? ".." : dirs.get(position).getName());
        return convertView;
    }

    static class ViewHolder {
        public TextView textName;
    }
}
