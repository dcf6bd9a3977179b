/*
 * Posts the video URL as the multipart field "url" to each parser server prefix plus
 * "/getbilibili", one request per prefix, and returns those futures so the caller can cancel them.
 * Each reply is parsed into BilibiliVideoInfo with a 15 second timeout. The callback gets null on
 * an exception, an empty result or a failed ID extraction. Otherwise it gets the result tagged
 * with the ID taken from the URL.
 */
package com.github.prirodor.bilisound.client.bilibili;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.callback.Callback1;
import com.github.prirodor.bilisound.client.ApiBox;
import com.github.prirodor.bilisound.client.BaseVideoInfoClient;
import com.github.prirodor.bilisound.obj.video.BaseVideoInfo;
import com.github.prirodor.bilisound.obj.video.bilibili.BilibiliVideoInfo;
import com.github.prirodor.bilisound.util.Logger;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class BilibiliVideoInfoClient extends BaseVideoInfoClient {
    public BilibiliVideoInfoClient() {
    }

    @Override
    public ArrayList<Future<? extends BaseVideoInfo>> getVideoInfo(final String fullURL, final Callback1<? extends BaseVideoInfo> callback) {
        // One future per prefix; an empty prefix list returns an empty list and never calls the
        // callback.
        ArrayList<Future<? extends BaseVideoInfo>> rpk = new ArrayList<>();
        for (String pfx : App.getApiBox().getParserServerPfxs())
            rpk.add(Ion.with(App.getInstance())
                    .load(pfx + "/getbilibili").setTimeout(15000).setMultipartParameter("url", fullURL)
                    .as(new TypeToken<BilibiliVideoInfo>() {
                    }).setCallback(new FutureCallback<BilibiliVideoInfo>() {
                        @Override
                        public void onCompleted(Exception e, BilibiliVideoInfo result) {
                            // Network, timeout and parse errors arrive here as e; a null result is
                            // treated the same way.
                            if (e != null || result == null) {
                                if (e != null) Logger.exc(e);
                                callback.onCallback(null);
                                return;
                            }
                            try {
                                // The ID comes from the original URL, not from the server reply;
                                // if extraction throws, the catch below reports null instead.
                                result.setParsableID(ApiBox.bilibili_extractAVID(fullURL));
                                callback.onCallback(result);
                            } catch (Exception ex) {
                                Logger.exc(ex);
                                callback.onCallback(null);
                            }
                        }
                    }));
        return rpk;
    }
}
