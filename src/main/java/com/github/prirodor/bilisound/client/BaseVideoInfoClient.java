/*
 * Contract for source-specific clients: start lookups for a video URL, report results through the
 * callback, and return the pending futures so a caller can cancel them.
 */
package com.github.prirodor.bilisound.client;

import com.github.prirodor.bilisound.callback.Callback1;
import com.github.prirodor.bilisound.obj.video.BaseVideoInfo;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;

public abstract class BaseVideoInfoClient {
    public abstract ArrayList<Future<? extends BaseVideoInfo>> getVideoInfo(String videoUrl, Callback1<? extends BaseVideoInfo> callback);
}
