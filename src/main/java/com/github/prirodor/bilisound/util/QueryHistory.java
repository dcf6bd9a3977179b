/*
 * Keeps the three most recent distinct search queries, newest first, as a JSON array of strings
 * stored in ProfileStore under "query_history".
 */
package com.github.prirodor.bilisound.util;

import com.github.prirodor.bilisound.component.ProfileStore;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

public final class QueryHistory {
    @SuppressWarnings("unchecked")
    public static void recordQuery(String query) {
        List<String> queries = getQueries();
        List<String> newQueries = new ArrayList<>();
        newQueries.add(query);
        // Moves a repeated query to the front: stored [b, a, c] plus a gives [a, b, c], while d
        // gives [d, b, c, a], trimmed to [d, b, c].
        int index = queries.indexOf(query);
        if (index >= 0) {
            queries.remove(index);
        }
        newQueries.addAll(queries);
        while (newQueries.size() > 3) {
            newQueries.remove(newQueries.size() - 1);
        }
        try {
            // A failed save is ignored, but getQueries above is outside this try.
            ProfileStore.saveProfile("query_history", JSONArray.toJSONString(newQueries));
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty list when nothing is stored or the text is not a JSON array. A non-string
     * element stops the copy and keeps only the strings before it. getProfile can still throw
     * IllegalStateException here.
     */
    public static List<String> getQueries() {
        List<String> newQueries = new ArrayList<>();
        String profile = ProfileStore.getProfile("query_history");
        if (profile != null)
            try {
                JSONArray jsonArray = (JSONArray) JSONValue.parse(profile);
                for (int i = 0; i < jsonArray.size(); i++) {
                    newQueries.add((String) jsonArray.get(i));
                }
            } catch (Exception e) {
            }
        return newQueries;
    }
}
