/*
 * Sends one video URL to every configured parser server and reports the first successful result,
 * or null once every request has failed, through a single caller callback. getVideoInfo cancels
 * any earlier round through dropTask, picks a client by the URL's source type, and stores that
 * client's futures in tasks. The shared cbk counts failures against the size of tasks. dropTask
 * sets currentUrl to null, so late callbacks from a dropped round return without reporting.
 */
package com.github.prirodor.bilisound.client;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.callback.Callback1;
import com.github.prirodor.bilisound.client.bilibili.BilibiliVideoInfoClient;
import com.github.prirodor.bilisound.obj.video.BaseVideoInfo;
import com.github.prirodor.bilisound.util.Logger;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;

public class VideoInfoClient {
    /**
     * Static, so every VideoInfoClient shares it, and each construction replaces it with a new
     * empty list.
     */
    private static ArrayList<Future> tasks;
    private String currentUrl = "";
    private Callback1<BaseVideoInfo> currentCallback;
    private int failedCount = 0;
    private Callback1<BaseVideoInfo> cbk = new Callback1<BaseVideoInfo>() {
        @Override
        public <T> void onCallback(T obj) {
            // A null currentUrl means the round was dropped, so results arriving afterwards are
            // ignored.
            if (currentUrl == null) return;
            if (obj == null) {
                ++failedCount;
            } else {
                if (currentUrl == null)
                    return;
                currentCallback.onCallback(obj);
                dropTask();
            }
            // Example: with three servers, the third null result makes failedCount 3, which equals
            // tasks.size(), so null is reported.
            if (failedCount == tasks.size()) {
                // After a success, dropTask has set both failedCount and tasks.size() to 0, so the
                // test above is true; this check is what stops a second, null report.
                if (currentUrl == null) return;
                currentCallback.onCallback(null);
                dropTask();
            }
        }
    };

    public VideoInfoClient() {
        tasks = new ArrayList<>();
    }

    public RetState getVideoInfo(String fullURL, Callback1<BaseVideoInfo> callback) {
        dropTask();
        // Returns before currentUrl is assigned, so it stays null from dropTask and stray
        // callbacks are ignored.
        if (App.getApiBox().getParserServerPfxs().size() == 0) return RetState.E_NO_EMPTY_SERVER_LIST;
        currentUrl = fullURL;
        if (fullURL == null) return RetState.E_NULL;
        currentUrl = fullURL;
        currentCallback = callback;
        switch (ApiBox.guessSrcType(fullURL)) {
            case BILIBILI:
                BilibiliVideoInfoClient client = new BilibiliVideoInfoClient();
                tasks.addAll(client.getVideoInfo(fullURL, cbk));
                return RetState.OK;
            default:
                return RetState.E_NO_MATCHING_TYPE;
        }
    }

    /**
     * Resets the failure count, marks the round dropped, and cancels every pending future; one
     * failed cancel is logged and does not stop the rest.
     */
    public void dropTask() {
        Logger.w(this, "dropTask!");
        try {
            failedCount = 0;
            currentUrl = null;
            for (Future f : tasks)
                try {
                    f.cancel();
                } catch (Exception e) {
                    Logger.exc(e);
                }
        } catch (Exception e) {
            Logger.exc(e);
        } finally {
            failedCount = 0;
            currentUrl = null;
            tasks.clear();
        }
    }

    public enum RetState {
        OK, E_NULL, E_NO_EMPTY_SERVER_LIST, E_NO_MATCHING_TYPE
    }
}
