/*
 * Tests the download side one layer at a time: the packed state of DownloadEntry, TaskList order,
 * VideoTaskStore rows and their reload into DownloadQueue, the Meteor block downloader, the folder
 * scan in DownloadScanner, and the worker limit and pause in DownloadQueue. QueueTestBase gives
 * each test a new store, a new queue and Wi-Fi. The Meteor tests wait on CountDownLatches that a
 * shared Callback counts down on stop or completion, with a limit of 10 s each, and they write
 * into the app's files dir.
 */
package com.github.prirodor.bilisound.component;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.prirodor.bilisound.QueueTestBase;
import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.meteor.Meteor;
import com.github.prirodor.meteor.MeteorIO;
import com.github.prirodor.meteor.MtDlConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DownloadRulesTest extends QueueTestBase {

    /**
     * state keeps the status in its low nibble and the flag in the next one up: status 3 with flag
     * 5 gives 0x53. A new status keeps the flag (0x51), and flag 0 leaves only the status (0x01).
     * A new entry starts at status 2 with flag 0.
     */
    @Test
    public void entryPacksFlagAboveStatus() {
        DownloadEntry e = new DownloadEntry();
        assertEquals(2, e.getStatus());
        assertEquals(0, e.getFlag());
        e.setStatus(3);
        e.setFlag(5);
        assertEquals(0x53, e.state);
        e.setStatus(1);
        assertEquals(0x51, e.state);
        e.setFlag(0);
        assertEquals(0x01, e.state);
    }

    @Test
    public void taskListKeepsOneTaskPerCidNewestFirst() {
        TaskList list = new TaskList();
        DownloadEntry a = entry(1, 11, 1, "a", null), b = entry(1, 12, 2, "b", null), again = entry(1, 11, 1, "a", null);
        assertTrue(list.add(a));
        assertTrue(list.addIfAbsent(b));
        // Refused even though again is a different object, because cid 11 is already in the list.
        assertFalse(list.add(again));
        assertEquals(Arrays.asList(b, a), list);
        assertTrue(list.removeTask(a));
        assertFalse(list.containsCid(11));
        // Once a is removed, cid 11 is free again; the new entry goes to the front, ahead of b.
        assertTrue(list.addIfAbsent(again));
        assertEquals(Arrays.asList(again, b), list);
        list.clear();
        assertFalse(list.containsTask(b));
    }

    @Test
    public void storeKeepsOneRowPerCidWithTimestampPrefix() throws Exception {
        DownloadEntry e = entry(170001, 1700011, 1, "Three Tones", "x.m4a");
        e.timestamp = 1500;
        // Status 4 with no flag set must come back as state 0x04 after the round trip.
        e.setStatus(4);
        e.completed = true;
        e.audioPath = "/audio/a.m4a";
        e.appendLog("line");
        VideoTaskStore.addTask(e);
        SQLiteDatabase db = VideoTaskStore.instance.dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT VideoSrc FROM VideoTasks WHERE Cid=1700011", null);
        assertTrue(c.moveToFirst());
        // VideoSrc stores the URI behind a "T_<timestamp>," prefix: timestamp 1500 and x.m4a give
        // T_1500,x.m4a.
        assertEquals("T_1500,x.m4a", c.getString(0));
        c.close();
        // a row written without the prefix loads with timestamp 0
        db.execSQL("INSERT INTO VideoTasks (Cid, Aid, TaskCode, Title, SegmentTitle, SegmentId, VideoSrc, AudioDestination, Log, BSE)"
                + " VALUES (1700012, 170001, 2, 'Three Tones', 'Part 2', 2, 'file:///v.mp4', NULL, '', 0)");
        db.close();
        // saving again overwrites the row; only the first comma ends the timestamp
        e.fileUri = "a,b.m4a";
        // The same cid is saved again, so the row count stays at one for it.
        VideoTaskStore.addTask(e);

        // The saved entry loads first and the hand-inserted row second.
        List<DownloadEntry> loaded = VideoTaskStore.instance.loadTasks();
        assertEquals(2, loaded.size());
        DownloadEntry back = loaded.get(0), old = loaded.get(1);
        assertEquals(1500, back.timestamp);
        assertEquals("a,b.m4a", back.fileUri);
        assertEquals(0x04, back.state);
        assertTrue(back.completed);
        assertEquals("/audio/a.m4a", back.audioPath);
        // appendLog ends each line with a newline, so the log reads back as "line\n".
        assertEquals("line\n", back.log.toString());
        // part comes back as the "Tone 1" that the entry helper set, so it is stored and restored
        // too.
        assertEquals("Tone 1", back.part);
        assertEquals(0, old.timestamp);
        assertEquals("file:///v.mp4", old.fileUri);
        assertFalse(old.completed);

        // a new queue is loaded from the store
        Field queue = DownloadQueue.class.getDeclaredField("instance");
        // Clearing the private singleton lets initialize() build a new queue from the store
        // instead of keeping the one QueueTestBase made.
        queue.setAccessible(true);
        queue.set(null, null);
        // Flag 2 is the flag that pauseTask leaves in the tests below; the entry is still loaded
        // into the queue with it, next to the row that has no prefix.
        e.setFlag(2);
        VideoTaskStore.addTask(e);
        DownloadQueue.initialize();
        assertTrue(DownloadQueue.containsCid(1700011));
        assertTrue(DownloadQueue.containsCid(1700012));
    }

    /**
     * One worker, 500-byte blocks and up to three retries per block. The first remote byte is not
     * requested; a single zero byte is written in its place.
     */
    private static Meteor meteor(File local, Meteor.MeteorCallback callback) throws Exception {
        // as DownloadExtractTask builds it, with small blocks and one worker
        return new Meteor.Builder().method(Meteor.RequestMethod.GET)
                .remote(new URL(System.getProperty("bilisound.server") + "/media/video.mp4"))
                .local(local).workerCount(1).blockSize(500).maxBlockRetries(3)
                .skipLeadingBytes(1).leadingBytes(new byte[]{0}).overrideRemote(true)
                .callback(callback).build();
    }

    /**
     * Adds up index 2 of each block, which is the bytes finished in it. The checks below read
     * index 0 as the start offset and index 1 as the length.
     */
    private static long doneBytes(List<long[]> blocks) {
        long done = 0;
        for (long[] block : blocks) done += block[2];
        return done;
    }

    /**
     * The first run stops itself on its first progress update. A second Meteor for the same file
     * then picks up the saved block config and finishes the download.
     */
    @Test
    public void meteorSplitsBlocksAndResumesFromItsConfig() throws Exception {
        byte[] video = Files.readAllBytes(new File("stubs/server/data/media/video.mp4").toPath());
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v.dl");
        CountDownLatch stopped = new CountDownLatch(1), completed = new CountDownLatch(1);
        Meteor[] first = new Meteor[1];
        first[0] = meteor(local, new Callback(stopped) {
            @Override
            public void onUpdate(Meteor meteor, double progress) {
                first[0].stop();
            }
        });
        first[0].launch();
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // Stopping does not create the target file.
        assertFalse(local.exists());

        // the first byte is skipped on the wire and written as the leading zero; the rest is cut
        // into 500-byte blocks, the last one taking the remainder
        MtDlConfig saved = MeteorIO.loadMtdlCfgFile(first[0].getMtDlCfgFile());
        ArrayList<long[]> blocks = saved.getBlocks();
        // Only whole 500-byte steps start a block, and the last block takes the rest: for a
        // 2000-byte file, the 1999 bytes after the skipped one give 3 blocks, (1,500), (501,500)
        // and (1001,999), ending at 2000.
        assertEquals((video.length - 1) / 500, blocks.size());
        assertEquals(1, blocks.get(0)[0]);
        assertEquals(500, blocks.get(0)[1]);
        long[] last = blocks.get(blocks.size() - 1);
        assertEquals(video.length, last[0] + last[1]);
        long done = doneBytes(blocks);
        // A total strictly between 0 and the bytes on the wire shows that the stop landed
        // mid-download.
        assertTrue("stopped at " + done, done > 0 && done < video.length - 1);

        Meteor resumed = meteor(local, new Callback(completed));
        // The resumed instance reads the saved config when it is built, so before launch its
        // blocks already hold the same finished bytes.
        assertEquals(done, doneBytes(resumed.getBlocks()));
        resumed.launch();
        assertTrue(completed.await(10, TimeUnit.SECONDS));
        assertArrayEquals(video, Files.readAllBytes(local.toPath()));
        // On completion both side files are deleted.
        assertFalse(resumed.getMtDlCfgFile().exists() || resumed.getMtDlFile().exists());
    }

    private static URL media(String name) throws Exception {
        return new URL(System.getProperty("bilisound.server") + "/media/" + name);
    }

    private static File local(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** Launches the download into a new local file and returns that file once it completes. */
    private static byte[] download(Meteor.Builder builder, String name) throws Exception {
        CountDownLatch completed = new CountDownLatch(1);
        builder.local(local(name)).callback(new Callback(completed)).build().launch();
        assertTrue(completed.await(10, TimeUnit.SECONDS));
        return Files.readAllBytes(local(name).toPath());
    }

    @Test
    public void meteorWithBuilderDefaultsWritesEachByteAtItsOffset() throws Exception {
        byte[] video = Files.readAllBytes(new File("stubs/server/data/media/video.mp4").toPath());
        assertArrayEquals(video, download(new Meteor.Builder().remote(media("video.mp4")), "d.dl"));
    }

    /**
     * The same instance is launched again instead of being rebuilt from the config. The latch
     * count makes the stop happen only once, past halfway, and the overridden onComplete counts
     * down the second latch.
     */
    @Test
    public void meteorLaunchedAgainAfterStopCompletesWithEveryBlock() throws Exception {
        byte[] video = Files.readAllBytes(new File("stubs/server/data/media/video.mp4").toPath());
        CountDownLatch stopped = new CountDownLatch(1), completed = new CountDownLatch(1);
        Meteor meteor = meteor(local("again.dl"), new Callback(stopped) {
            @Override
            public void onUpdate(Meteor meteor, double progress) {
                // onStop counts stopped down to zero, so later updates past 0.5 do not stop the
                // run again.
                if (progress > 0.5 && stopped.getCount() > 0) meteor.stop();
            }

            @Override
            public void onComplete(Meteor meteor) {
                completed.countDown();
            }
        });
        meteor.launch();
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // the same instance goes on: blocks finished before the stop count once
        meteor.launch();
        assertTrue(completed.await(10, TimeUnit.SECONDS));
        assertArrayEquals(video, Files.readAllBytes(local("again.dl").toPath()));
    }

    @Test
    public void meteorKeepsBlocksInPlaceWhenTheServerIgnoresRange() throws Exception {
        byte[] video = Files.readAllBytes(new File("stubs/server/data/media/video.mp4").toPath());
        // Port 0 picks a free port. The handler answers every request with 200 and the whole file,
        // ignoring any Range header.
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", ex -> {
            ex.sendResponseHeaders(200, video.length);
            ex.getResponseBody().write(video);
            ex.close();
        });
        whole.start();
        try {
            URL remote = new URL("http://127.0.0.1:" + whole.getAddress().getPort() + "/v.mp4");
            // The file still matches byte for byte with 2000-byte blocks, so each block's bytes
            // end up at that block's own offset.
            assertArrayEquals(video, download(new Meteor.Builder().remote(remote).blockSize(2000), "whole.dl"));
        } finally {
            whole.stop(0);
        }
    }

    @Test
    public void meteorAddsGetParametersAfterTheUrlsQuery() throws Exception {
        Meteor meteor = new Meteor.Builder().remote(media("video.mp4?a=1")).local(local("q.dl"))
                .addRequestParameter("b", "2").build();
        // The added parameter joins the URL's existing query with &, giving a=1&b=2.
        assertEquals("a=1&b=2", meteor.getRemote().getQuery());
    }

    @Test
    public void meteorCompletesContentShorterThanOneBlock() throws Exception {
        byte[] video = Files.readAllBytes(new File("stubs/server/data/media/video.mp4").toPath());
        // A 10000-byte block is larger than the file, so one block holds all of it.
        assertArrayEquals(video, download(new Meteor.Builder().remote(media("video.mp4")).blockSize(10000), "one.dl"));
        // 95 bytes over 24 workers suggests a block size below one byte
        byte[] cover = Files.readAllBytes(new File("stubs/server/data/media/cover.png").toPath());
        assertArrayEquals(cover, download(new Meteor.Builder().remote(media("cover.png")).workerCount(24), "tiny.dl"));
    }

    /**
     * Counts its latch down on both stop and completion, so one latch means "ended either way".
     * Errors are ignored, so an error alone leaves the wait to run into its 10 s limit.
     */
    private static class Callback implements Meteor.MeteorCallback {
        final CountDownLatch ended;

        Callback(CountDownLatch ended) {
            this.ended = ended;
        }

        public void onUpdate(Meteor meteor, double progress) {
        }

        public void onStop(Meteor meteor) {
            ended.countDown();
        }

        public void onError(Meteor meteor, Exception exception) {
        }

        public void onComplete(Meteor meteor) {
            ended.countDown();
        }
    }

    /**
     * Creates one page folder: entry.json if json is given and, if mediaDir is given, that folder
     * with a 100-byte 0.blv and a 2-byte index.json, which makes 0.blv the larger file.
     */
    private static void page(File root, String path, String json, String mediaDir) throws Exception {
        File dir = new File(root, path);
        dir.mkdirs();
        if (json != null) Files.write(new File(dir, "entry.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (mediaDir != null) {
            new File(dir, mediaDir).mkdirs();
            Files.write(new File(dir, mediaDir + "/0.blv").toPath(), new byte[100]);
            Files.write(new File(dir, mediaDir + "/index.json").toPath(), new byte[2]);
        }
    }

    /**
     * avid is passed as a whole key-value fragment with its trailing comma, so an empty string
     * drops the avid key from the JSON.
     */
    private static String json(boolean completed, String avid, int cid, int page) {
        return "{\"is_completed\":" + completed + ",\"title\":\"T\",\"type_tag\":\"lua\"," + avid
                + "\"page_data\":{\"cid\":" + cid + ",\"page\":" + page + ",\"part\":\"P" + page + "\"}}";
    }

    /**
     * Each skipped page differs from 170001/1 in one way: page 2 is not completed, 3 has no avid,
     * 4 is not JSON, 5 has no media folder, 6 has no entry.json, and av170002 has a folder name
     * that is not a number. 170003 is a plain file, not a folder.
     */
    @Test
    public void scannerReadsAidPageEntriesAndSkipsBadOnes() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bili");
        page(root, "170001/1", json(true, "\"avid\":170001,", 11, 1), "lua");
        page(root, "170001/2", json(false, "\"avid\":170001,", 12, 2), "lua");
        page(root, "170001/3", json(true, "", 13, 3), "lua");
        page(root, "170001/4", "not json", "lua");
        page(root, "170001/5", json(true, "\"avid\":170001,", 15, 5), null);
        page(root, "170001/6", null, "lua");
        page(root, "av170002/1", json(true, "\"avid\":170002,", 21, 1), "lua");
        Files.write(new File(root, "170003").toPath(), new byte[1]);

        List<DownloadEntry> found = DownloadScanner.scanEntries(root);
        assertEquals(1, found.size());
        DownloadEntry e = found.get(0);
        assertEquals(170001, e.aid);
        assertEquals(11, e.cid);
        assertEquals(1, e.page);
        assertEquals("P1", e.part);
        assertEquals("T", e.title);
        assertTrue(e.completed);
        // the largest file of the type_tag folder is the video
        assertEquals("file://" + new File(root, "170001/1/lua/0.blv").getAbsolutePath(), e.fileUri);
        // A root that does not exist gives an empty list, not an error.
        assertTrue(DownloadScanner.scanEntries(new File(root, "missing")).isEmpty());
    }

    /**
     * The entry's timestamp 0 leads the queue to log "source expired" and ask the first parser
     * server for a new source. That server is a socket that is never accepted in code; the
     * system's backlog of 50 completes the connection, so the request hangs with no reply. The
     * pause must end the wait with EXCEPT_DL_TERMINATED and leave flag 2.
     */
    @Test
    public void pauseEndsTheWaitForARenewedSource() throws Exception {
        // a parser server that takes the connection and never answers holds the renewal
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        assertTrue(waitFor(() -> ServerManager.getServers().size() > 0, 10000));
        List<String> servers = new ArrayList<>(ServerManager.getServers());
        DownloadEntry expired = entry(170001, 1700012, 2, "Three Tones", servers.get(0) + "/media/video.mp4");
        expired.timestamp = 0;
        try {
            // The live list is changed in place and restored in finally, so later requests reach
            // the real server again.
            ServerManager.getServers().set(0, "http://127.0.0.1:" + silent.getLocalPort());
            DownloadQueue.enqueueAll(Arrays.asList(expired));
            assertTrue(waitFor(() -> expired.log.toString().contains("source expired"), 5000));
            DownloadQueue.pauseTask(expired);
            assertTrue(expired.log.toString(), waitFor(() -> expired.log.toString().contains("EXCEPT_DL_TERMINATED"), 3000));
            assertEquals(2, expired.getFlag());
        } finally {
            ServerManager.getServers().set(0, servers.get(0));
            silent.close();
        }
    }

    /**
     * All four tasks point at the silent socket, so a task that starts never finishes. Status 0
     * here marks a running task, and 2 is the status a new entry starts with. Tasks 1 to 3, the
     * later-added ones, get the three workers while task 0 waits.
     */
    @Test
    public void queueRunsAtMostThreeWorkersNewestFirst() throws Exception {
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        List<DownloadEntry> tasks = new ArrayList<>();
        for (int i = 1; i <= 4; i++)
            tasks.add(entry(170001, 100 + i, i, "t", "http://127.0.0.1:" + silent.getLocalPort() + "/v.mp4"));
        try {
            DownloadQueue.enqueueAll(tasks);
            // downloads that never get an answer hold their workers
            assertTrue(waitFor(() -> tasks.get(1).getStatus() == 0 && tasks.get(2).getStatus() == 0
                    && tasks.get(3).getStatus() == 0, 5000));
            // The sleep leaves time for a fourth worker to start if the limit did not hold.
            Thread.sleep(300);
            assertEquals(2, tasks.get(0).getStatus());
            // stopping one frees its worker for the waiting task
            DownloadQueue.pauseTask(tasks.get(3));
            assertEquals(2, tasks.get(3).getFlag());
            assertTrue(waitFor(() -> tasks.get(0).getStatus() == 0, 5000));
            Thread.sleep(300);
            // Only the flag nibble is checked: flag 2 stays set whatever status the stopped worker
            // left.
            assertEquals(0x20, tasks.get(3).state & 0xF0);
        } finally {
            for (DownloadEntry task : tasks) DownloadQueue.removeTask(task, true);
            silent.close();
        }
    }
}
