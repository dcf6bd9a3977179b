package com.github.prirodor.bilisound.component;

import android.content.Context;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.obj.LocalFile;
import com.github.prirodor.bilisound.util.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.LinkedList;

/**
 * LFHandler class is responsible for local file management.
 */
public class LFHandler {

    private LinkedList<LocalFile> lfList = new LinkedList<>();

    public LFHandler() {
        syncFromFile();
        Logger.i(this, "LFHandler initialized!");
    }

    /**
     * Add a LocalFile object to the List, only does it when the list doesn't contain the
     * given object.
     *
     * @param localFile LocalFile
     */
    public void add(LocalFile localFile) {
        if (!lfList.contains(localFile)) {
            lfList.addFirst(localFile);
            dumpToFile();
        }
    }

    public LocalFile get(int position) {
        return lfList.get(position);
    }

    public int size() {
        return lfList.size();
    }

    /**
     * Remove a LocalFile and its source file.
     *
     * @param localFile LocalFile
     */
    public void remove(LocalFile localFile, boolean deleteSource) {
        if (lfList.contains(localFile)) {
            File sourceFile = new File(localFile.getPath());
            if (sourceFile.exists())
                sourceFile.delete();
            lfList.remove(localFile);
            dumpToFile();
        }
    }

    /**
     * Remove by position, and its source file when deleteSource is true.
     *
     * @param index        position in the list
     * @param deleteSource whether the source file is deleted too
     */
    public void remove(int index, boolean deleteSource) {
        if (index < lfList.size() && index >= 0) {
            LocalFile lf = lfList.remove(index);
            if (lf != null && deleteSource) {
                File sourceFile = new File(lf.getPath());
                if (sourceFile.exists())
                    sourceFile.delete();
            }
            dumpToFile();
        }
    }

    /**
     * Delete all contents from the list.
     */
    public void clear() {
        lfList.clear();
        dumpToFile();
    }

    /**
     * Get the internal list. Dev only, don't use!.
     *
     * @return The internal LinkedList.
     */
    @Deprecated
    public LinkedList<LocalFile> getLFList() {
        return lfList;
    }

    /**
     * Synchronize the contents from lf.json.
     */
    public void syncFromFile() {
        try {
            Gson gson = new Gson();
            Type typeToken = new TypeToken<LinkedList<LocalFile>>() {
            }.getType();
            try (Reader isReader = new InputStreamReader(App.getInstance().openFileInput("lf.json"))) {
                lfList = gson.fromJson(isReader, typeToken);
            }
            // an empty lf.json reads as null
            if (lfList == null) lfList = new LinkedList<>();
            Logger.i(this, "LFHandler loaded!");
        } catch (Exception e) {
            Logger.exc(e);
        }
    }

    /**
     * Update lf.json with the list's contents.
     */
    public void dumpToFile() {
        try {
            Gson gson = new Gson();
            try (Writer osWriter = new OutputStreamWriter(App.getInstance().openFileOutput("lf.json", Context.MODE_PRIVATE))) {
                gson.toJson(lfList, osWriter);
            }
            Logger.i(this, "LFHandler dumped to file!");
        } catch (Exception e) {
            Logger.exc(e);
        }
    }

}
