package com.github.prirodor.bilisound.component;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.format.DateUtils;

import com.github.prirodor.avx.Avx;
import com.github.prirodor.avx.AvxCompatHelper;
import com.github.prirodor.avx.AvxException;
import com.github.prirodor.avx.AvxWorkerThread;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.Constants;
import com.github.prirodor.cappuccino.callback.Callback1;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.meteor.Meteor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.OkHttpClient;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

@LoggerTag("")
public final class DownloadExtractTask extends Thread {

    private final DownloadEntry task;
    private TaskCallback callback;
    private AvxWorkerThread worker;
    private OkHttpClient httpClient;
    private File outputFile;
    private boolean started = false;
    /**
     * Volatile because cancel() and terminate() set it on another thread while run() and the 100
     * ms polling loops read it.
     */
    private volatile boolean terminated = false;
    /**
     * Written by the Meteor callbacks: 0 while the download runs, -1 after an error or stop, -2
     * after completion; the wait loop leaves on any nonzero value.
     */
    private int downloadResult = 0;

    /**
     * "_" means no reply from ServerManager yet; null means a reply that carried no source.
     */
    private volatile String newSource = "_";

    private DownloadExtractTask(DownloadEntry task, TaskCallback callback) {
        this.task = task;
        this.callback = callback;
        httpClient = new OkHttpClient();
        this.start();
    }

    @Override
    public final void run() {
        super.run();

        // Example: cid 5, aid 7, page 1 gives "5-7-1.m4a" in the output directory; the same triple
        // names the ".dl" temp file.
        String filename = task.cid + "-" + task.aid + "-" + task.page + ".m4a";
        outputFile = new File(AppUtils.getOutputDir(), filename);

        int flag = task.getFlag();
        int status = task.getStatus();

        task.clearLog();
        task.appendLog(AppUtils.getLogHeader());
        task.appendLog("initialized");
        task.appendLog("cid=" + task.cid + ", aid=" + task.aid + ", segId=" + task.page +
                ", src=" + task.fileUri);
        task.appendLog("taskCode=" + task.state + ", Status=" + status + ", Flag=" + flag);
        task.appendLog("output=" + outputFile.getAbsolutePath());

        // status 4: finished; a task terminated before it got here keeps the flag it was given
        if (status != 4 && !terminated) {
            task.setStatus(3);
            task.setFlag(0);
            VideoTaskStore.addTask(task);
            notifyCallback();
        }

        // A second run() rewrites the stored status above before returning here.
        if (terminated || started) return;
        started = true;

        task.appendLog("task started from now");

        // A CodedException ends the task with flag 2 whatever its code is; any other exception
        // ends it with flag 1.
        File videoFile = null;
        try {
            videoFile = obtainVideoFile();
        } catch (CodedException ce) {
            if (ce.code == -1) {
                task.appendLog("vte mark is EXCEPT_DL_TERMINATED");
                task.setFlag(2);
                VideoTaskStore.addTask(task);
                notifyCallback();
                terminate();
                return;
            } else {
                task.appendLog("vte mark is not defined, " + ce.code);
                task.setFlag(2);
                VideoTaskStore.addTask(task);
                notifyCallback();
                terminate();
                return;
            }
        } catch (Exception e) {
            task.appendLog("download: unexpected failure, " + e.getMessage());
            task.setFlag(1);
            VideoTaskStore.addTask(task);
            notifyCallback();
            terminate();
            return;
        }

        // Each stage checks terminated, because cancel() may already have saved the flag and
        // released the worker through terminate().
        if (terminated) return;

        // A null file comes from a missing or unrecognised URI, four failed source renewals, or an
        // absent or directory local file.
        if (videoFile == null) {
            task.appendLog("video file I/O error");
            task.setFlag(1);
            VideoTaskStore.addTask(task);
            notifyCallback();
            terminate();
            return;
        }

        if (terminated) return;

        try {
            // -110 is logged and flagged as a user abort; any other negative code is a failure; 0
            // means extraction and tagging finished.
            int result = extractAudio(videoFile);
            if (result < 0) {
                if (result == -110) {
                    task.appendLog("extract: aborted by user");
                    task.setFlag(2);
                } else {
                    task.appendLog("extract: unexpected failure, got code " + result);
                    task.setFlag(1);
                }
                VideoTaskStore.addTask(task);
                notifyCallback();
                terminate();
                return;
            } else {
                task.appendLog("extract: got code 0, native lib will deal with it");
            }
        } catch (AvxException eae) {
            task.appendLog(eae.getExceptionMsg() + " (" + eae.getExceptionCode() + ")");
            if (eae.getExceptionCode() == -110) {
                task.setFlag(2);
            } else {
                task.setFlag(1);
            }
            VideoTaskStore.addTask(task);
            notifyCallback();
            terminate();
        } catch (Exception e) {
            task.appendLog("extract: unexpected failure, " + e.getMessage());
            task.setFlag(1);
            VideoTaskStore.addTask(task);
            notifyCallback();
            terminate();
            return;
        }

        if (terminated) return;

        // audioPath is set to the path of the finished audio file before status 4 is stored.
        task.audioPath = outputFile.getAbsolutePath();
        task.appendLog("task finished, no more log should be printed, goodbye");
        task.setStatus(4);
        VideoTaskStore.addTask(task);
        notifyCallback();
        terminate();
    }


    /**
     * Sets status 0 and returns a readable local video file, or null when none can be had; it
     * throws CodedException when termination is seen while waiting and a plain Exception on
     * download error.
     */
    private File obtainVideoFile() throws Exception {
        task.appendLog("preparing to download ...");
        task.setStatus(0);
        VideoTaskStore.addTask(task);
        notifyCallback();

        File videoFile = null;

        if (task.fileUri == null) return null;

        if (task.fileUri.startsWith("http://") || task.fileUri.startsWith("https://")) {
            task.appendLog("file will be downloaded from the Internet");
            AppUtils.checkNetwork();
            // A remote source older than one minute is fetched again before downloading.
            if (System.currentTimeMillis() - task.timestamp > DateUtils.MINUTE_IN_MILLIS) {
                // tries counts requests that came back null: requests go out at tries 0, 1, 2 and
                // 3, and when tries reaches 4 the loop gives up, so at most four requests are
                // made.
                int tries = 0;
                while (!terminated) {
                    if (tries > 3) {
                        task.appendLog("no more tries dude!");
                        task.appendLog("cannot renew the source");
                        VideoTaskStore.addTask(task);
                        return null;
                    }
                    // Reset before each request so the wait below cannot take a value left by the
                    // previous reply.
                    newSource = "_";
                    task.appendLog("source expired, request for a new one");
                    ServerManager.fetchPageUrl(task.aid, task.page, new Callback1() {
                        @Override
                        public void onCallback(Object data) {
                            newSource = (String) data;
                        }
                    });

                    // Polls every 100 ms until the callback replaces the sentinel, leaving early
                    // through CodedException if the task is terminated.
                    while ("_".equals(newSource)) {
                        if (terminated) throw new CodedException("download procedure terminated");
                        Thread.sleep(100);
                    }

                    task.appendLog("response received");

                    if (newSource != null) {
                        task.appendLog("new source applied");
                        // The renewed URL and a fresh timestamp are stored so a later run within
                        // one minute skips renewal.
                        task.fileUri = newSource;
                        task.timestamp = System.currentTimeMillis();
                        break;
                    } else {
                        task.appendLog("null source, retry");
                    }

                    tries++;
                }
            }

            File tempFile = new File(AppUtils.getDownloadDir(), task.cid + "-" + task.aid + "-" + task.page + ".dl");

            Meteor meteor = new Meteor.Builder()
                    .method(Meteor.RequestMethod.GET)
                    .remote(new URL(task.fileUri))
                    .local(tempFile)
                    .workerCount(8)
                    .maxBlockRetries(3)
                    .skipLeadingBytes(1)
                    .leadingBytes(new byte[]{0})
                    .overrideRemote(true)
                    .callback(new Meteor.MeteorCallback() {
                        @Override
                        public void onUpdate(Meteor meteor, double ratio) {
                            // Example: ratio 0.456 gives 45; the callback fires only when the
                            // whole percentage changes, not on every update.
                            int curProgress = (int) (ratio * 100);
                            if (curProgress != task.progress) {
                                task.progress = curProgress;
                                notifyCallback();
                            }
                        }

                        @Override
                        public void onError(Meteor meteor, Exception e) {
                            e.printStackTrace();
                            downloadResult = -1;
                            task.appendLog("Meteor: " + e.getMessage());
                            task.appendLog("Meteor: Cannot download file from " + meteor.getRemote().toString() + " @ " + meteor.toString());
                        }

                        @Override
                        public void onComplete(Meteor meteor) {
                            task.appendLog("Meteor: gracefully exited (task completed)");
                            downloadResult = -2;
                        }

                        @Override
                        public void onStop(Meteor meteor) {
                            task.appendLog("Meteor: gracefully exited (task stopped)");
                            downloadResult = -1;
                        }
                    })
                    .build();

            // Reset before launching, so a download that ends at once keeps its result.
            downloadResult = 0;
            meteor.launch();

            // Waits for a Meteor callback; on termination it stops the download and leaves, and
            // the check below turns that into a CodedException.
            while (true) {
                if (terminated) {
                    meteor.stop();
                    break;
                }
                if (downloadResult != 0)
                    break;
                Thread.sleep(100);
            }
            // Only -1 counts as failure here; -2 from onComplete goes on to use the temp file.
            if (downloadResult == -1) {
                throw new Exception("Download error");
            }

            videoFile = tempFile;

            if (terminated) {
                throw new CodedException("download procedure terminated");
            }

            task.fileUri = "file://" + videoFile.getAbsolutePath();

            task.appendLog("download procedure completed");
            VideoTaskStore.addTask(task);
        } else if (task.fileUri.startsWith("file:///")) {
            task.appendLog("file will be loaded from local storage");
            URL url = new URL(task.fileUri);
            File local = new File(url.getPath());
            if (!local.exists()) {
                task.appendLog("cannot read video file");
                videoFile = null;
            } else if (local.exists() && local.isDirectory()) {
                task.appendLog("cannot read video file");
                videoFile = null;
            } else {
                task.appendLog("skipping the download procedure ...");
                videoFile = local;
            }
        }
        return videoFile;
    }

    /**
     * Sets status 1, runs the Avx worker to completion on its own thread, then tags the output; it
     * returns 0 on success, -1 for an unusable input file, or the negative Avx code on failure.
     */
    private int extractAudio(File videoFile) throws AvxException, IOException, InterruptedException,
            CannotReadException, CannotWriteException, ReadOnlyFileException,
            TagException, InvalidAudioFrameException {
        task.appendLog("preparing to extract ...");
        task.setStatus(1);
        VideoTaskStore.addTask(task);
        notifyCallback();

        int result;
        task.appendLog("see which cores are available ...");
        // Lists the compatible cores only for the log; the choice of core is left to
        // Avx.extractAudio.
        for (AvxCompatHelper.AvxCore core : AvxCompatHelper.getCompatibleCores(App.getInstance())) {
            task.appendLog("core available: " + core);
        }
        task.appendLog("these are all cores available.");
        if (videoFile == null) {
            task.appendLog("cannot read video file");
            result = -1;
        } else if (!videoFile.exists()) {
            task.appendLog("cannot read video file");
            result = -1;
        } else if (videoFile.exists() && videoFile.isDirectory()) {
            task.appendLog("cannot read video file");
            result = -1;
        } else {
            task.appendLog("extract procedure started");
            worker = Avx.extractAudio(videoFile, outputFile, new AvxWorkerThread.AvxCallback() {
                @Override
                public void onCallback(int action, int progress) {
                    switch (action) {
                        // progress update
                        case 2:
                            task.progress = progress;
                            callback.onTaskChanged(task);
                            break;
                    }
                }
            });
            // join() blocks this task thread until the worker ends, either finished or interrupted
            // through terminate().
            worker.start();
            worker.join();

            int code = worker.getCoreReturnCode();

            if (code < 0) {
                // The negative core code becomes an AvxException only to get its message and code;
                // it is returned, not thrown, and run() reads -110 as a user abort.
                AvxException avxException = AvxException.create(code);
                task.appendLog("unsuccessful :(");
                task.appendLog(avxException.getExceptionMsg() + "(" + avxException.getExceptionCode() + ")");
                result = avxException.getExceptionCode();
            } else {
                // Only code 1 forces progress to 100; any non-negative code still goes on to tag
                // injection.
                if (code == 1) {
                    task.progress = 100;
                    callback.onTaskChanged(task);
                    task.appendLog("extraction finished :)");
                }

                task.appendLog("performing tag injection ...");
                AudioFile audioFile = AudioFileIO.read(outputFile);
                Tag tag = audioFile.getTag();
                tag.setField(FieldKey.ENCODER, AppUtils.getEncoderName());
                // Example: aid 170001 gives album artist "AV170001".
                tag.setField(FieldKey.ALBUM_ARTIST, "AV" + task.aid);
                tag.setField(FieldKey.TITLE, task.title);
                audioFile.commit();
                task.appendLog("cleaning up ...");
                // The source video is deleted only when the entry is not marked completed and the
                // delete preference, true by default, is on.
                if (!task.completed)
                    if (AppUtils.getPreferences().getBoolean(Constants.Pref.DELETE_AFTER_EXTRACT, true))
                        videoFile.delete();

                if (AppUtils.getPreferences().getBoolean(Constants.Pref.NOTIFY_ON_COMPLETION, true)) {
                    Intent showAudioIntent = new Intent();
                    showAudioIntent.setAction(Intent.ACTION_VIEW);
                    showAudioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The audio is exposed through the app's FileProvider with a read grant so the
                    // viewer app can open the file.
                    showAudioIntent.setDataAndType(FileProvider.getUriForFile(App.getInstance(),
                            "com.github.prirodor.bilisound.FileProvider",
                            outputFile), "audio/*");
                    PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance(), 0,
                            showAudioIntent, 0);
                    App.showNotification(AppUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP ?
                                    R.drawable.vic_check_light : R.drawable.ic_check_white_24dp,
                            App.getInstance().getString(R.string.task_x_finished, task.title + " " +
                                    task.page),
                            App.getInstance().getString(R.string.task_completed),
                            App.getInstance().getString(R.string.task_x_finished, task.title + " " +
                                    task.page),
                            pendingIntent);
                }
                task.appendLog("extract procedure completed");
                result = 0;
            }
        }
        return result;
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onTaskChanged(task);
        }
    }

    /**
     * Saves flag 2 and reports it before terminate(), so the stored entry shows the interruption
     * even if run() is blocked in a wait.
     */
    public final void cancel() {
        task.setFlag(2);
        task.appendLog("user requested an interruption");
        VideoTaskStore.addTask(task);
        notifyCallback();
        terminate();
    }

    /**
     * Only the first call gets past the synchronized check-and-set, so the worker is released from
     * DownloadQueue once even when run() and cancel() both terminate.
     */
    void terminate() {
        synchronized (this) {
            if (terminated) return;
            terminated = true;
        }
        task.appendLog("saving current task ...");
        VideoTaskStore.addTask(task);
        task.appendLog("terminating ...");
        // worker is null until extraction has begun; once it has, requestInterrupt() lets the
        // worker end, which releases the join() in extractAudio.
        if (worker != null)
            worker.requestInterrupt();
        DownloadQueue.releaseWorker(task);
    }


    public interface TaskCallback {
        /**
         * Called when the DownloadExtractTask has performed an update.
         *
         * @param task The DownloadEntry bound to the DownloadExtractTask.
         */
        void onTaskChanged(DownloadEntry task);
    }

    /**
     * The returned task is already running.
     */
    public static DownloadExtractTask create(DownloadEntry task, TaskCallback callback) {
        return new DownloadExtractTask(task, callback);
    }

}
