package com.github.prirodor.bilisound;

import android.content.Context;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.component.VideoTaskStore;
import com.github.prirodor.bilisound.model.DownloadEntry;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The task store and the download queue are singletons that outlive one test's App: each test
 * gets a store on its own App and a queue loaded from it, and an active Wi-Fi network.
 */
public abstract class QueueTestBase extends AppTestBase {

    @Before
    public void freshQueueOnWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        VideoTaskStore.instance = new VideoTaskStore(app);
        Field queue = DownloadQueue.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        DownloadQueue.initialize();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /**
     * Gives the extractor shadow an audio track for the video file the app will open. Its one
     * sample stands for the whole audio track: the bytes of src/test/resources/audio.mp4, the
     * stub's media/video.mp4 with its video track removed. The muxer shadow writes samples as they
     * come, so the extracted .m4a is that audio-only MP4, which the tagger reads and writes. The
     * extractor shadow puts a sample at the start of the buffer, not at the offset the core reads
     * from (100), so 100 bytes go in front; the muxer's 100 bytes past the end are zeros.
     */
    protected static void registerAudio(File video) throws IOException {
        byte[] audio = Files.readAllBytes(new File("src/test/resources/audio.mp4").toPath());
        byte[] sample = new byte[100 + audio.length];
        System.arraycopy(audio, 0, sample, 100, audio.length);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1), sample);
    }

    /** Lays the list out and returns the row view at an adapter position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** True once the worker has left the entry: finished, failed or stopped. */
    protected static boolean ended(DownloadEntry entry) {
        return entry.log.toString().contains("terminating ...");
    }

    protected static DownloadEntry entry(int aid, int cid, int page, String title, String fileUri) {
        DownloadEntry e = new DownloadEntry();
        e.aid = aid;
        e.cid = cid;
        e.page = page;
        e.title = title;
        e.part = "Tone " + page;
        e.fileUri = fileUri;
        e.timestamp = System.currentTimeMillis();
        return e;
    }
}
