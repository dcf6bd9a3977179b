/*
 * Parses a video's JSON in the constructor into a VideoInfo and a list of PageInfo, reporting the
 * result in statusCode. statusCode is 0 before parsing, 1 on success and -1 on any failure.
 */
package com.github.prirodor.bilisound.model;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public final class VideoInfoParser {
    public int statusCode = 0;
    public String json = "null";
    public VideoInfo info;
    public List<PageInfo> pages;

    /**
     * A missing key, a wrong value type or input that is not an object throws and is caught as -1.
     * Fields set before the failure keep their values.
     */
    public VideoInfoParser(String json, int aid) {
        this.json = json;
        info = new VideoInfo();
        pages = new ArrayList<>();
        try {
            JSONObject jo = (JSONObject) JSONValue.parse(json);
            info.author = (String) jo.get("author");
            info.avatar = (String) jo.get("face");
            info.typeName = (String) jo.get("typename");
            info.createdAt = (String) jo.get("created_at");
            info.cover = (String) jo.get("pic");
            info.description = (String) jo.get("description");
            info.title = (String) jo.get("title");
            // Unboxing a missing pages value throws, which also gives -1.
            info.pages = (Integer) jo.get("pages");
            info.aid = aid;
            JSONArray urls = (JSONArray) jo.get("url");
            JSONArray lists = (JSONArray) jo.get("list");
            // url and list entries are paired by index, so 3 urls and 2 list items give -1 and
            // leave pages empty.
            if (urls.size() != lists.size()) {
                statusCode = -1;
                return;
            }
            for (int i = 0, count = urls.size(); i < count; i++) {
                PageInfo pageInfo = new PageInfo();
                JSONObject urlJo = (JSONObject) urls.get(i);
                JSONObject listJo = (JSONObject) lists.get(i);
                pageInfo.cid = (Integer) urlJo.get("cid");
                pageInfo.page = (Integer) urlJo.get("page");
                pageInfo.url = (String) urlJo.get("url");
                pageInfo.part = (String) listJo.get("part");
                pages.add(pageInfo);
            }
            statusCode = 1;
        } catch (Exception e) {
            statusCode = -1;
        }
    }

    @Override
    public final String toString() {
        return super.toString() + ": statusCode=" + statusCode;
    }
}
