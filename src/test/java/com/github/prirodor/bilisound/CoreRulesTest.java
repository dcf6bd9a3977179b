/*
 * The tests reach app-wide and static state, such as EventBus bindings, the shared preferences and
 * the app's files folder, through App's singletons, and each test sets the inputs it checks. Avx
 * is driven on real worker threads that are started and joined, with media tracks supplied by
 * Robolectric's ShadowMediaExtractor for each file path.
 */
package com.github.prirodor.bilisound;

import android.content.Context;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.github.prirodor.avx.Avx;
import com.github.prirodor.avx.AvxCompatHelper;
import com.github.prirodor.avx.AvxException;
import com.github.prirodor.avx.AvxMediaCodecThread;
import com.github.prirodor.avx.AvxWorkerThread;
import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.component.LFHandler;
import com.github.prirodor.bilisound.obj.LocalFile;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the core helpers the jobs rest on: EventBus delivery, AppUtils' network, folder and
 * text rules, Avx's core choice and return codes, and the history list in lf.json.
 */
public class CoreRulesTest extends AppTestBase {

    /**
     * Records, in order, every event EventBus hands to its annotated method, so a test can count
     * the deliveries to each receiver.
     */
    public static class Receiver {
        final List<Event> got = new ArrayList<>();

        @BindEventBus
        public void onEvent(Event event) {
            got.add(event);
        }
    }

    @Test
    public void eventBusDeliversToBoundReceiversOnly() {
        Receiver bound = new Receiver(), unbound = new Receiver(), left = new Receiver();
        EventBus.bind(bound);
        // A second bind of the same object must not add a second registration; the single delivery
        // asserted below depends on it.
        EventBus.bind(bound);
        EventBus.bind(left);
        // Once bound and then unbound, this receiver must get nothing.
        EventBus.unbind(left);
        try {
            // Broadcasts a copy of the shared queueUpdatedEvent that carries a body, so the shared
            // instance itself keeps a null body.
            EventBus.broadcast(Event.duplicate(DownloadQueue.queueUpdatedEvent).body(new int[]{2, 5}));
        } finally {
            // EventBus bindings outlive the test, so the receiver is unbound even when the
            // broadcast throws.
            EventBus.unbind(bound);
        }
        assertEquals(1, bound.got.size());
        Event e = bound.got.get(0);
        // The copy equals the original although only the copy has a body, while a separately
        // created event does not, so equality ignores the body.
        assertEquals(DownloadQueue.queueUpdatedEvent, e);
        assertArrayEquals(new int[]{2, 5}, (int[]) e.body());
        assertNull(DownloadQueue.queueUpdatedEvent.body());
        assertNotEquals(Event.create("other"), e);
        assertTrue(unbound.got.isEmpty() && left.got.isEmpty());
    }

    @Test
    public void appUtilsRules() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, checkNetwork refuses by throwing IOException.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNetworkRefused();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A connected mobile network is refused as well, as long as wifi_only has not been set to
        // false.
        assertNetworkRefused();
        AppUtils.getPreferences().edit().putBoolean("wifi_only", false).commit();
        AppUtils.checkNetwork();
        AppUtils.getPreferences().edit().putBoolean("wifi_only", true).commit();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppUtils.checkNetwork();

        // Without a dl_path preference, the download folder is the app's root folder.
        assertEquals(AppUtils.getBsRoot(), AppUtils.getDownloadDir());
        File dl = new File(App.getInstance().getCacheDir(), "picked/dl");
        AppUtils.getPreferences().edit().putString("dl_path", dl.getAbsolutePath()).commit();
        // Once dl_path is set, the output folder is its audio subfolder, and asking for it creates
        // that folder on disk.
        assertEquals(new File(dl, "audio"), AppUtils.getOutputDir());
        assertTrue(new File(dl, "audio").isDirectory());

        // Worked example: each link is cut at the full-width comma or at the space after it, the
        // links come back in text order, and text with no scheme gives an empty list.
        assertEquals(Arrays.asList("http://www.bilibili.com/video/av170001/index_2.html", "https://m.bilibili.com/video/av170002"),
                AppUtils.extractUrls("【Three Tones】http://www.bilibili.com/video/av170001/index_2.html，好听 https://m.bilibili.com/video/av170002 (shared)"));
        assertTrue(AppUtils.extractUrls("av170001 no link").isEmpty());

        // A digit-only name passes; one with a letter, or an empty one, fails.
        assertTrue(AppUtils.isValidDirName("170001"));
        assertFalse(AppUtils.isValidDirName("17a"));
        assertFalse(AppUtils.isValidDirName(""));
    }

    private static void assertNetworkRefused() {
        try {
            AppUtils.checkNetwork();
            fail("network accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void avxCoreAndReturnCodes() throws Exception {
        File dir = App.getInstance().getFilesDir();
        AvxWorkerThread.AvxCallback cb = new AvxWorkerThread.AvxCallback() {
            @Override
            public void onCallback(int action, int progress) {
            }
        };
        try {
            // A missing input file is rejected while the worker is being created, before any
            // thread starts, with exception code -2001.
            Avx.extractAudio(new File(dir, "missing.mp4"), new File(dir, "x.m4a"), cb);
            fail("missing input accepted");
        } catch (AvxException e) {
            assertEquals(-2001, e.getExceptionCode());
        }

        // FFmpeg is preferred but has no native library here: the MediaCodec core is chosen
        Avx.setPreferredCore(AvxCompatHelper.AvxCore.FFmpeg);
        // A single mono audio track at 22050 Hz, so the extractor sees an audio-only file.
        File audio = mediaFile(dir, "a.mp4", MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1));
        File out = new File(dir, "a.m4a");
        AvxWorkerThread worker = Avx.extractAudio(audio, out, cb);
        assertTrue(worker instanceof AvxMediaCodecThread);
        // The core returns 1 here and leaves the output file on disk.
        assertEquals(1, runCore(worker));
        assertTrue(out.isFile());

        File video = mediaFile(dir, "v.mp4", MediaFormat.createVideoFormat("video/avc", 16, 16));
        // A file whose only track is video ends with return code -103 instead.
        assertEquals(-103, runCore(Avx.extractAudio(video, new File(dir, "v.m4a"), cb)));

        worker = Avx.extractAudio(audio, new File(dir, "b.m4a"), cb);
        // An interrupt requested before start still takes effect, and the run ends with -110.
        worker.requestInterrupt();
        assertEquals(-110, runCore(worker));
    }

    /**
     * Writes 16 bytes so the path exists as a file, then registers one track of the given format,
     * with 512 bytes of sample data, for that path.
     */
    private static File mediaFile(File dir, String name, MediaFormat format) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), format, new byte[512]);
        return f;
    }

    private static int runCore(AvxWorkerThread worker) throws InterruptedException {
        worker.start();
        worker.join();
        return worker.getCoreReturnCode();
    }

    @Test
    public void historyKeepsOrderAndFilesInLfJson() throws Exception {
        LFHandler lf = App.getLFHandler();
        LocalFile a = localFile("A"), b = localFile("B");
        lf.add(a);
        lf.add(b);
        // Adding an entry that is already listed leaves the count at two.
        lf.add(a);
        assertEquals(2, lf.size());

        // A fresh handler reads lf.json, so this checks that each add was written to disk; the
        // order comes back as B, then A.
        LFHandler reloaded = new LFHandler();
        assertEquals(2, reloaded.size());
        assertEquals("B", reloaded.get(0).getTitle());
        assertEquals(a.getPath(), reloaded.get(1).getPath());

        // An index past the end is ignored, without an exception.
        reloaded.remove(5, true);
        // The false flag drops the entry but keeps its file, while the true flag also deletes the
        // file.
        reloaded.remove(0, false);
        assertTrue(new File(b.getPath()).isFile());
        reloaded.remove(0, true);
        assertFalse(new File(a.getPath()).exists());
        assertEquals(0, new LFHandler().size());

        // an empty lf.json, as an interrupted write leaves it, loads as an empty list
        new FileOutputStream(new File(App.getInstance().getFilesDir(), "lf.json")).close();
        LFHandler empty = new LFHandler();
        assertEquals(0, empty.size());
        empty.add(a);
        assertEquals(1, new LFHandler().size());
    }

    /**
     * Creates an empty .m4a file, so the entry's path points at something a removal can delete.
     */
    private static LocalFile localFile(String title) throws IOException {
        File f = new File(App.getInstance().getFilesDir(), title + ".m4a");
        f.createNewFile();
        LocalFile lf = new LocalFile();
        lf.setTitle(title);
        lf.setPath(f.getAbsolutePath());
        return lf;
    }
}
