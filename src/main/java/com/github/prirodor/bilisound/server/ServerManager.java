/*
 * Fetches the remote config and the list of parser servers over HTTP, and turns a video lookup
 * into one page's URL through VideoFetcher. create() builds the single instance, whose constructor
 * starts a background thread that runs the blocking config request and only then queues the server
 * list request, so config parsing has finished before the server list is asked for. The server
 * list lives in the instance and is read by VideoFetcher; refreshServers reloads it. parseAid
 * pulls an av number out of user input, and buildSignature makes the sign field sent with each
 * request.
 */
package com.github.prirodor.bilisound.server;

import android.os.Build;

import com.github.prirodor.bilisound.model.PageInfo;
import com.github.prirodor.bilisound.model.VideoInfoParser;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.cappuccino.callback.Callback0;
import com.github.prirodor.cappuccino.callback.Callback1;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@LoggerTag("")
public final class ServerManager {
    private static ServerManager instance = null;
    /**
     * Chosen by API level once at class load: Lollipop and later use the first URL, older systems
     * the second; resolveHost may still rewrite either.
     */
    public static final String serverUrl = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
            "https://servers.example/serverinfo_v2.json" :
            "https://config.example/s/server_info_proxy");
    // Notified once a fresh server list has been stored
    public static Callback0 onServersUpdated = null;
    /**
     * Written from OkHttp's callback thread in requestServers; getServers hands out this same
     * list, not a copy.
     */
    public ArrayList<String> servers = new ArrayList<>();

    private ServerManager() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Config comes first because every server URL rewrite reads
                // RemoteConfig.instance.httpsFallback.
                requestConfig();
                requestServers();
            }
        }.start();
    }

    public static void create() {
        // Repeated calls keep the first instance, so the startup fetch thread starts only once.
        if (instance == null) instance = new ServerManager();
    }

    public static void fetchConfig() {
        if (instance == null) throw new IllegalStateException("");
        // Runs the blocking request on the caller's thread, which waits for the network.
        requestConfig();
    }

    public static void refreshServers() {
        if (instance == null) throw new IllegalStateException("");
        instance.requestServers();
    }

    /**
     * A non-empty reply replaces the list; an empty server array keeps the old list but still
     * notifies onServersUpdated.
     */
    private void requestServers() {
        Request request = new Request.Builder().url(resolveHost(serverUrl)).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        String serverInfoJson = response.body().string();
                        JSONArray serverArray = new JSONObject(serverInfoJson).getJSONArray("server");
                        if (serverArray.length() != 0) {
                            servers.clear();
                        }
                        for (int i = 0; i < serverArray.length(); i++) {
                            String url = serverArray.getString(i);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                url = url.replace("http://", "https://");
                            }
                            // Thrown inside the try, so without a config instance the loop stops
                            // after clearing, entries added so far stay, and no update callback
                            // fires.
                            if (RemoteConfig.instance == null) throw new IllegalStateException("");
                            if (RemoteConfig.instance.httpsFallback) {
                                url = url.replace("https://", "http://");
                            }
                            servers.add(url);
                        }
                        if (onServersUpdated != null) {
                            onServersUpdated.onCallback();
                        }
                    } catch (Exception e) {
                    } finally {
                        response.close();
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Blocking request; a network error, a failed reply or a parse failure leaves the current
     * config as it was, and each response is closed.
     */
    private static void requestConfig() {
        Request req = new Request.Builder().url(resolveHost("https://config.example/s/config")).build();
        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(req).execute();
            if (response.isSuccessful()) {
                try {
                    String json = response.body().string();
                    if (RemoteConfig.instance == null) throw new IllegalStateException("");
                    RemoteConfig.instance.parseConfig(json);
                } catch (Exception e) {
                } finally {
                    response.close();
                }
            } else {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the system property bilisound.server set (e.g. "http://127.0.0.1:8080"), the fixed
     * hosts servers.example, config.example and updates.example in url are replaced by it.
     */
    public static String resolveHost(String url) {
        String server = System.getProperty("bilisound.server");
        return server == null ? url : url.replaceFirst("^https://(servers|config|updates)\\.example", server);
    }

    public static ArrayList<String> getServers() {
        if (instance == null) throw new IllegalStateException("");
        return instance.servers;
    }

    public static int parseAid(String input) {
        int aid = -1;
        // Returns -1 when DISCONNECT is set, input is null, nothing matches, or the digits
        // overflow an int.
        if (RemoteConfig.hasFlag("DISCONNECT")) return aid;
        if (input != null) {
            String data = input.toLowerCase();
            Pattern pattern = Pattern.compile(
                    "^((https?:\\/\\/)?((www|m)\\.)?(ibilibili|bili(bili(jj)?|get)?)\\.com\\/(mobile\\/)?video\\/av|av)?(\\d+)(\\/index_(\\d+))?(\\.html)?(\\?t=(\\d+))?(#page=(\\d+))?");
            Matcher matcher = pattern.matcher(data);
            if (matcher.find()) {
                try {
                    aid = Integer.parseInt(matcher.group(9));
                } catch (Exception e) {

                }
            }
        }
        return aid;
    }

    public static String buildSignature(int aid) {
        StringBuilder builder = new StringBuilder();
        String payload = "{\"aid\":\"" + aid +
                "\",\"appkey\":\"APP_KEY_PLACEHOLDER\"}";
        String payloadHash = AppUtils.hash(payload);
        // nextInt(30) % 28 maps 0..29 onto 0..27, so the random prefix is 1 to 28 alphanumerics,
        // with lengths 1 and 2 slightly more likely; the lowercased hash of the aid payload
        // follows it.
        builder.append(randomString(new Random().nextInt(30) % 28 + 1));
        builder.append(payloadHash.toLowerCase());
        return builder.toString();
    }

    private static String randomString(int len) {
        Random rand = new Random();
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(alphabet.charAt(rand.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /**
     * A negative aid gets null at once, and so does a request that cannot be sent: DISCONNECT is
     * set or no servers are known yet.
     */
    public static void fetchPageUrl(int aid, final int page, final Callback1<String> callback) {
        if (RemoteConfig.hasFlag("DISCONNECT")) {
            callback.onCallback(null);
            return;
        }
        // parseAid yields -1 on failure, which lands in the else branch.
        if (aid >= 0) {
            // A fetcher of its own, so that tasks asking at once don't cancel each other's round.
            // requestVideo returns -1 or -2 without queuing requests.
            if (new VideoFetcher().requestVideo(aid, new Callback1<VideoInfoParser>() {
                @Override
                public void onCallback(VideoInfoParser result) {
                    try {
                        PageInfo info = null;
                        // Picks the entry whose page number equals page; a missing page gives
                        // null, and a null result, when every server failed, throws here and also
                        // gives null.
                        for (PageInfo pageInfo : result.pages) {
                            if (pageInfo.page == page) {
                                info = pageInfo;
                                break;
                            }
                        }
                        if (info != null) {
                            callback.onCallback(info.url);
                        } else {
                            callback.onCallback(null);
                        }
                    } catch (Exception e) {
                        callback.onCallback(null);
                    }
                }
            }) != 0) callback.onCallback(null);
        } else {
            callback.onCallback(null);
        }
    }
}
