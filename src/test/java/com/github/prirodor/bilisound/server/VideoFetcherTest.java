package com.github.prirodor.bilisound.server;

import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.model.VideoInfoParser;
import com.github.prirodor.cappuccino.callback.Callback1;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VideoFetcherTest extends AppTestBase {

    private static final Object NONE = new Object();

    /** The request VideoFetcher sends, answered by the server replacement, as the app's callbacks see it. */
    @Test
    public void fetchesKnownVideoAndReportsUnknownAid() throws Exception {
        assertTrue(waitFor(() -> ServerManager.getServers().size() > 0, 10000));

        final AtomicReference<Object> got = new AtomicReference<>(NONE);
        Callback1<VideoInfoParser> cb = new Callback1<VideoInfoParser>() {
            @Override
            public void onCallback(VideoInfoParser result) {
                got.set(result);
            }
        };
        assertEquals(0, VideoFetcher.fetchVideo(170001, cb));
        assertTrue(waitFor(() -> got.get() != NONE, 10000));
        VideoInfoParser p = (VideoInfoParser) got.get();
        assertEquals(1, p.statusCode);
        assertEquals("Three Tones", p.info.title);
        assertEquals(170001, p.info.aid);
        assertEquals(3, p.pages.size());
        int[] cids = {1700011, 1700012, 1700013};
        String[] parts = {"Part One", "Part Two", "Part Three"};
        for (int i = 0; i < 3; i++) {
            assertEquals(cids[i], p.pages.get(i).cid);
            assertEquals(i + 1, p.pages.get(i).page);
            assertEquals(parts[i], p.pages.get(i).part);
            assertTrue(p.pages.get(i).url.endsWith("/media/video.mp4?cid=" + cids[i]));
        }

        got.set(NONE);
        assertEquals(0, VideoFetcher.fetchVideo(999999, cb));
        assertTrue(waitFor(() -> got.get() != NONE, 10000));
        assertNull(got.get());

        // The source renewal DownloadExtractTask uses: a page's URL, null for a missing page
        final AtomicReference<Object> url = new AtomicReference<>(NONE);
        Callback1<String> urlCb = new Callback1<String>() {
            @Override
            public void onCallback(String s) {
                url.set(s);
            }
        };
        ServerManager.fetchPageUrl(170001, 2, urlCb);
        assertTrue(waitFor(() -> url.get() != NONE, 10000));
        assertTrue((String) url.get(), ((String) url.get()).endsWith("?cid=1700012"));
        url.set(NONE);
        ServerManager.fetchPageUrl(170001, 9, urlCb);
        assertTrue(waitFor(() -> url.get() != NONE, 10000));
        assertNull(url.get());

        // A new round cancels the one before: the old callback hears nothing, and the cancelled
        // calls are not counted as the new round's failures
        final AtomicReference<Object> old = new AtomicReference<>(NONE);
        got.set(NONE);
        VideoFetcher.fetchVideo(170001, old::set);
        VideoFetcher.fetchVideo(170002, cb);
        assertTrue(waitFor(() -> got.get() != NONE, 10000));
        assertEquals(170002, ((VideoInfoParser) got.get()).info.aid);
        assertEquals(NONE, old.get());

        // Before the server list has loaded, a page URL is null at once (the list is fetched again)
        url.set(NONE);
        ServerManager.getServers().clear();
        ServerManager.fetchPageUrl(170001, 2, urlCb);
        assertNull(url.get());
        assertTrue(waitFor(() -> ServerManager.getServers().size() > 0, 10000));
    }

    /** Replies that cannot be paired or are no video give the failure status. */
    @Test
    public void parserRejectsMismatchedAndFailureReplies() {
        String head = "{\"title\":\"T\",\"author\":\"A\",\"pages\":2,";
        String url1 = "{\"cid\":11,\"page\":1,\"url\":\"http://h/1\"}";
        String url2 = "{\"cid\":12,\"page\":2,\"url\":\"http://h/2\"}";
        String part1 = "{\"page\":1,\"part\":\"P1\"}";
        String part2 = "{\"page\":2,\"part\":\"P2\"}";

        // more part titles than urls: nothing is paired, the info stays filled
        VideoInfoParser p = new VideoInfoParser(head + "\"url\":[" + url1 + "],\"list\":[" + part1 + "," + part2 + "]}", 5);
        assertEquals(-1, p.statusCode);
        assertEquals(0, p.pages.size());
        assertEquals("T", p.info.title);

        // more urls than part titles
        p = new VideoInfoParser(head + "\"url\":[" + url1 + "," + url2 + "],\"list\":[" + part1 + "]}", 5);
        assertEquals(-1, p.statusCode);
        assertEquals(0, p.pages.size());

        // a bad entry mid-list keeps the pages before it
        p = new VideoInfoParser(head + "\"url\":[" + url1 + ",{\"page\":2}],\"list\":[" + part1 + "," + part2 + "]}", 5);
        assertEquals(-1, p.statusCode);
        assertEquals(1, p.pages.size());
        assertEquals(11, p.pages.get(0).cid);
        assertEquals("P1", p.pages.get(0).part);

        // the server's failure reply, a missing "pages" key, and no JSON at all
        assertEquals(-1, new VideoInfoParser("{\"code\":-404,\"message\":\"no such video\"}", 5).statusCode);
        assertEquals(-1, new VideoInfoParser("{\"title\":\"T\",\"url\":[],\"list\":[]}", 5).statusCode);
        assertEquals(-1, new VideoInfoParser("<html>", 5).statusCode);
        assertEquals(1, new VideoInfoParser(head + "\"url\":[" + url1 + "],\"list\":[" + part1 + "]}", 5).statusCode);
    }
}
