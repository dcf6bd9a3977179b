/*
 * Sends one video info request to every known parser server at once and reports the first reply
 * with status code 1 to the caller, or null once every server has failed. Each round starts by
 * cancelling this fetcher's pending calls and resetting failureCount; replies from cancelled calls
 * are dropped in report, so only the current round is counted. The static instance serves
 * fetchVideo and cancelRequests, while ServerManager.fetchPageUrl makes a fresh fetcher for each
 * lookup. The server list and flags come from ServerManager and RemoteConfig, whose instances must
 * both exist.
 */
package com.github.prirodor.bilisound.server;

import com.github.prirodor.bilisound.model.VideoInfoParser;
import com.github.prirodor.cappuccino.callback.Callback1;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class VideoFetcher {
    /**
     * Nothing here assigns it; the static helpers throw IllegalStateException while it is null.
     */
    public static VideoFetcher instance = null;

    public static int fetchVideo(int aid, Callback1<VideoInfoParser> callback) {
        if (instance == null) throw new IllegalStateException("");
        return instance.requestVideo(aid, callback);
    }

    public static void cancelRequests() {
        if (instance == null) throw new IllegalStateException("");
        instance.cancelAll();
    }

    /**
     * Counts failed replies for the current round; cancelAll resets it.
     */
    int failureCount = 0;

    // Delivers the first valid result; reports null once every server has failed
    private Callback1<VideoInfoParser> responseHandler = new Callback1<VideoInfoParser>() {
        @Override
        public void onCallback(VideoInfoParser bundle) {
            // With three servers: two failures bring failureCount to 2, then a good reply is
            // delivered and cancelAll resets the count to 0, so no null follows. Three failures in
            // a row give 3 >= 3 and one null.
            if (bundle == null) {
                failureCount++;
            } else {
                callback.onCallback(bundle);
                cancelAll();
            }
            if (failureCount >= ServerManager.getServers().size()) {
                callback.onCallback(null);
                cancelAll();
            }
        }
    };

    /**
     * Each fetcher has its own client, so cancelling its dispatcher stops only this fetcher's
     * calls.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * Replaced at the start of each round; responseHandler reports to the latest one.
     */
    Callback1<VideoInfoParser> callback;

    /**
     * Returns 0 once requests are queued, -1 when DISCONNECT is set, and -2 when no servers are
     * known, after cancelling and asking ServerManager to reload them; on -1 and -2 the callback
     * is never called.
     */
    int requestVideo(final int aid, final Callback1<VideoInfoParser> callback) {
        if (RemoteConfig.hasFlag("DISCONNECT")) return -1;
        cancelAll();
        if (ServerManager.getServers().size() == 0) {
            ServerManager.refreshServers();
            return -2;
        }
        this.callback = callback;
        for (final String server : ServerManager.getServers()) {
            final String url = server + "/getbilibili";
            // Rechecked for each server, so a flag that turns up while the loop runs stops the
            // remaining requests.
            if (RemoteConfig.hasFlag("DISCONNECT")) continue;
            MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("aid", String.valueOf(aid))
                    .addFormDataPart("refresh", "false")
                    .addFormDataPart("sign", ServerManager.buildSignature(aid)).build();
            Request request = new Request.Builder().method("POST", requestBody).url(url).build();
            httpClient.newCall(request).enqueue(new Callback() {
                // A call cancelled with its round reports nothing, so only this round is counted
                private void report(Call call, VideoInfoParser bundle) {
                    // Locks the same object as the synchronized cancelAll, so the cancel check and
                    // the handler call cannot interleave with a new round's cancel and reset.
                    synchronized (VideoFetcher.this) {
                        if (!call.isCanceled()) responseHandler.onCallback(bundle);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    report(call, null);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        report(call, null);
                        response.close();
                        return;
                    }
                    try {
                        String data = response.body().string();
                        VideoInfoParser bundle = new VideoInfoParser(data, aid);
                        // Only status code 1 counts as success; any other status, an HTTP error, a
                        // parse exception or a network failure each count as one failure.
                        if (bundle.statusCode == 1) {
                            report(call, bundle);
                        } else {
                            report(call, null);
                        }
                    } catch (Exception e) {
                        report(call, null);
                    } finally {
                        response.close();
                    }
                }
            });
        }
        return 0;
    }

    /**
     * Cancels queued and running calls of this client, whose callbacks then see isCanceled() and
     * report nothing; failureCount is zeroed in finally as well, so it is reset even if cancelling
     * throws.
     */
    private synchronized void cancelAll() {
        try {
            failureCount = 0;
            this.httpClient.dispatcher().cancelAll();
        } catch (Exception e) {
        } finally {
            failureCount = 0;
        }
    }
}
