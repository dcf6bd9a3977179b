/*
 * Tracks one page of a video through download, audio extraction, tag writing and registration as a
 * local file, reporting each step through one shared callback. start() sets PENDING_DL and calls
 * downloadVideo, which uses Ion to write the video under the root's video folder. When the
 * download succeeds, it installs dmxCallback as the app's backend callback and calls extractVideo,
 * which asks the app's DMX4A extractor to write a temporary .m4a. Progress and the finish code
 * then arrive on dmxCallback, which tags the file, renames it to its final name, adds a LocalFile
 * record and detaches itself. interrupt() stops whichever stage is running, and every stage change
 * goes through setProperties before listeners are notified.
 */
package com.github.prirodor.bilisound.component;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.callback.Callback0;
import com.github.prirodor.bilisound.obj.LocalFile;
import com.github.prirodor.bilisound.obj.video.BaseVideoInfo;
import com.github.prirodor.bilisound.obj.video.BaseVideoPage;
import com.github.prirodor.bilisound.obj.video.BaseVideoPtr;
import com.github.prirodor.bilisound.util.BSUtils;
import com.github.prirodor.bilisound.util.Logger;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.Constants;
import com.github.prirodor.dmx4a.D4AConstant;
import com.github.prirodor.dmx4a.D4AWorkerThread;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Class for a single task.
 */
public class BsTask {

    /**
     * Index that picks both the page and the pointer out of the video info's lists, so those two
     * lists must line up at this position.
     */
    private final int mLoc;
    private final Callback0 mCallback0;
    private BaseVideoInfo mVideoInfo;
    private BaseVideoPtr mVideoPtr;
    private BaseVideoPage mVideoPage;
    /**
     * Stays PENDING_QUEUE until start() is called; after that it changes only through
     * setProperties, together with progress and total.
     */
    private BsQueue.State mState = BsQueue.State.PENDING_QUEUE;
    private boolean isStarted = false;
    /**
     * Progress and total of the current stage; -1 for both marks a stage with no measurable
     * progress, and extraction reports progress out of 100.
     */
    private Long mProgress = 0L;
    private Long mTotal = 1L;
    /**
     * Download byte counts as Ion last reported them; setProperties does not touch them, so they
     * keep their last values after later stages reset mProgress and mTotal.
     */
    private Long mDlProgress = 0L;
    private Long mDlTotal = 0L;
    private TaskLogger taskLogger;
    /**
     * Both audio files are set in extractVideo: the extractor writes to the temp file, which is
     * renamed to the final file only after extraction finishes.
     */
    private File finalAudioDstFile;
    private File tempAudioDstFile;
    /**
     * Set only when Ion reports a successful download; extractVideo ends in ERROR if it is still
     * null.
     */
    private File downloadedVideoFile;

    public BsTask(BaseVideoInfo videoInfo, int loc, Callback0 callback0) {
        this.mLoc = loc;
        this.mVideoInfo = videoInfo;
        // A loc outside either list makes these lookups fail here, before the task is set up.
        this.mVideoPage = videoInfo.getVideoPagesImpl().get(loc);
        this.mVideoPtr = videoInfo.getVideoPtrsImpl().get(loc);
        this.mCallback0 = callback0;
        taskLogger = new TaskLogger();
        Logger.i(this, "print Task info -> ");
        Logger.i(this, "ptr -> " + mVideoPtr.getUrlImpl());
        getTaskLogger().log("Initialized");
        getTaskLogger().log("Ptr=" + mVideoPtr.getUrlImpl());
    }

    public long getCid() {
        return mVideoPage.getCidImpl();
    }

    public String getParsableID() {
        return mVideoInfo.getParsableID();
    }

    public String getTitle() {
        return mVideoInfo.getTitleImpl();
    }

    public String getPartTitle() {
        return mVideoPage.getPartTitleImpl();
    }

    public int getPageID() {
        return mVideoPage.getPageIDImpl();
    }

    public BsQueue.State getState() {
        return mState;
    }

    public Long getProgress() {
        return mProgress;
    }

    public Long getDlProgress() {
        return mDlProgress;
    }

    public Long getDlTotal() {
        return mDlTotal;
    }

    public Long getTotal() {
        return mTotal;
    }

    /**
     * Get the TaskLogger for this task.
     *
     * @return the TaskLogger
     */
    public TaskLogger getTaskLogger() {
        return this.taskLogger;
    }

    public int getLoc() {
        return this.mLoc;
    }

    public BaseVideoPage getVideoPage() {
        return mVideoPage;
    }

    public BaseVideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    /**
     * Launch the task. State of the task will be set to PENDING_DL at first,
     * the task will then download the video resource.
     */
    public void start() {
        // isStarted makes any second call a no-op, so the download is never launched twice for the
        // same task.
        if (!isStarted) {
            getTaskLogger().log("Started");
            Logger.i(this.getClass().getSimpleName(), "task [cid=" + getCid() + "] started!");
            // -1/-1 marks an indeterminate stage, and listeners hear about PENDING_DL before the
            // download request is made.
            setProperties(BsQueue.State.PENDING_DL, -1L, -1L);
            mCallback0.onCallback();
            isStarted = true;
            downloadVideo();
        }
    }

    public File getAudioDstFile() {
        return this.finalAudioDstFile;
    }

    private Future<File> futureDownload;

    /**
     * Writes the stream behind the pointer's URL to video/<cid>P<page>.mp4 under the root; for
     * example, cid 123 and page 2 give 123P2.mp4. Nothing is started if the task is already
     * INTERRUPTED or ERROR.
     */
    private void downloadVideo() {
        if (mState != BsQueue.State.INTERRUPTED && mState != BsQueue.State.ERROR) {
            getTaskLogger().log("Download - Started");
            Logger.i(this.getClass().getSimpleName(), "task [cid=" + getCid() + "] started download!");
            String url = mVideoPtr.getUrlImpl();
            String filename = getCid() + "P" + getPageID() + ".mp4";
            // Ion does not create the video folder.
            BSUtils.initFS();
            File fileDst = new File(BSUtils.getBSRoot(), "video/" + filename);
            getTaskLogger().log("VideoDestination=" + fileDst.getAbsolutePath());
            // The future is kept so interrupt() can cancel it while the task is in PENDING_DL or
            // DOWNLOADING.
            futureDownload =
                    Ion.with(App.getInstance()).
                            load(url).progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // Each progress report moves the task to DOWNLOADING and stores the
                            // byte counts both as stage progress and as download figures.
                            setProperties(BsQueue.State.DOWNLOADING, downloaded, total);
                            mDlTotal = total;
                            mDlProgress = downloaded;
                            mCallback0.onCallback();
                        }
                    }).write(fileDst).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (e == null && file != null) {
                                downloadedVideoFile = file;
                                setProperties(BsQueue.State.PENDING_PROC, -1L, -1L);
                                getTaskLogger().log("Download - Completed");
                                mCallback0.onCallback();
                                // Installed before extractVideo runs so that the extractor's
                                // progress and finish codes reach dmxCallback; it is cleared again
                                // when the task ends.
                                App.setBackendDMXCallback(dmxCallback);
                                extractVideo();
                            } else {
                                getTaskLogger().log("Download - Failed");
                                if (e != null) {
                                    try {
                                        getTaskLogger().log(e.getMessage());
                                    } catch (Exception ex) {
                                        Logger.exc(ex);
                                    }

                                    Logger.exc(e);
                                }
                                // A failed download ends the task in ERROR, and no extraction is
                                // attempted.
                                setProperties(BsQueue.State.ERROR, -1L, -1L);
                                mCallback0.onCallback();
                            }
                            getTaskLogger().log("Left download state");
                        }
                    });
        } else {
            getTaskLogger().log("Illegal state");
        }
    }

    private void extractVideo() {
        if (mState != BsQueue.State.INTERRUPTED && mState != BsQueue.State.ERROR) {
            getTaskLogger().log("Extract - Started");
            if (downloadedVideoFile == null) {
                getTaskLogger().log("Extract - ENOENT");
                setProperties(BsQueue.State.ERROR, -1L, -1L);
                mCallback0.onCallback();
                App.setBackendDMXCallback(null);
            } else {
                Logger.i(this.getClass().getSimpleName(), "task [cid=" + getCid() + "] started extracting!");
                // The final name is built from the cid, "P", the page, "_", the parsable ID, "_",
                // the filtered title, and then "_" plus the filtered part title only if that is
                // non-empty. For example, cid 123, page 2, ID 456, title Song and an empty part
                // title give 123P2_456_Song.m4a, if the filter leaves Song unchanged.
                String finalFilename = getCid() + "P" + getPageID() + "_"
                        + getParsableID() + "_" + AppUtils.filterUnsafeFilename(getTitle())
                        + ("".equals(getPartTitle()) ? "" : "_" + AppUtils.filterUnsafeFilename(getPartTitle()))
                        + ".m4a";
                this.finalAudioDstFile = new File(BSUtils.getBSRoot(), finalFilename);
                // The temp name reuses the downloaded file's base name, so 123P2.mp4 becomes
                // 123P2.m4a in the root folder.
                this.tempAudioDstFile = new File(BSUtils.getBSRoot(), AppUtils.getFilenameWithNoExtension(downloadedVideoFile.getName()) + ".m4a");
                getTaskLogger().log("FinalDestination=" + finalAudioDstFile.getAbsolutePath());
                // On DMX_RET_SUCCESS nothing more happens here; completion and progress come later
                // through dmxCallback, and codes not listed here cause no action.
                switch (App.getDMX4A().extractAudio(downloadedVideoFile, tempAudioDstFile)) {
                    // Each of these failure codes ends the task in ERROR and clears the backend
                    // callback.
                    case D4AConstant.DMX_EXCEPTION_ID_UNKNOWN:
                    case D4AConstant.DMX_EXCEPTION_ID_NOT_COMPATIBLE:
                    case D4AConstant.DMX_EXCEPTION_ID_TASK_BLOCKED:
                    case D4AConstant.DMX_EXCEPTION_ID_NO_FILE:
                        getTaskLogger().log("Extract - DMX4A threw an exception");
                        setProperties(BsQueue.State.ERROR, -1L, -1L);
                        mCallback0.onCallback();
                        App.setBackendDMXCallback(null);
                        break;
                    case D4AConstant.DMX_RET_SUCCESS:
                        getTaskLogger().log("Extract - DMX4A handled");
                        break;
                }
            }
        }
    }

    /**
     * Manually interrupt the task.
     */
    public void interrupt() {
        getTaskLogger().log("Interrupt received");
        try {
            // Only the running stage is stopped: the Ion download in PENDING_DL or DOWNLOADING,
            // and the extractor in PROCESSING. In any other state the task is simply marked
            // INTERRUPTED. If cancelling throws, only the stack trace is printed, and the state
            // and listeners are left as they were.
            switch (mState) {
                case PENDING_DL:
                case DOWNLOADING:
                    futureDownload.cancel();
                    break;
                case PROCESSING:
                    App.getDMX4A().interruptTask();
                    break;
            }
            setProperties(BsQueue.State.INTERRUPTED, -1L, -1L);
            mCallback0.onCallback();
            App.setBackendDMXCallback(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes state, progress and total together; callers notify mCallback0 themselves afterwards.
     */
    private void setProperties(BsQueue.State state, long progress, long total) {
        this.mState = state;
        this.mProgress = progress;
        this.mTotal = total;
    }

    /**
     * In-memory log of this task's stage messages. build() joins them with newlines and no
     * trailing newline, so ["A", "B"] gives "A\nB" and an empty log gives "".
     */
    public class TaskLogger {

        private ArrayList<String> buffer = new ArrayList<>();

        public void log(String message) {
            buffer.add(message);
        }

        public String build() {
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (String s : buffer) {
                sb.append(s);
                if (index < buffer.size() - 1)
                    sb.append("\n");
                index++;
            }
            return sb.toString();
        }
    }

    /**
     * Receives the extractor's reports while it is installed as the app's backend callback. A
     * processing code updates progress out of 100, EXTRACT_FINISHED runs the completion steps, and
     * any other code ends the task in ERROR.
     */
    private D4AWorkerThread.D4AWorkerCallback dmxCallback = new D4AWorkerThread.D4AWorkerCallback() {
        @Override
        public void onCallback(int progress, int code) {
            switch (code) {
                case D4AConstant.DMX_RET_EXTRACT_FINISHED:
                    getTaskLogger().log("Extract - DMX4A finished");
                    try {
                        getTaskLogger().log("Inject - Injecting tag info");
                        try {
                            // A failure while writing tags is logged but does not fail the task;
                            // the untagged audio is still renamed and registered.
                            AudioFile audioFile = AudioFileIO.read(tempAudioDstFile);
                            Tag tag = audioFile.getTag();
                            tag.setField(FieldKey.ENCODER, BSUtils.getBilisoundVersionInfo());
                            tag.setField(FieldKey.ALBUM_ARTIST, mVideoInfo.getParsableID());
                            tag.setField(FieldKey.TITLE, mVideoInfo.getTitleImpl());
                            audioFile.commit();
                        } catch (Exception e) {
                            getTaskLogger().log("Inject - Failed");
                            Logger.exc(e);
                        }
                        // The downloaded video is deleted unless this preference is turned off; it
                        // defaults to true.
                        if (AppUtils.getPreferences().getBoolean(Constants.Pref.DELETE_AFTER_EXTRACT, true))
                            downloadedVideoFile.delete();
                        // DONE is reported before the rename and registration. If any later step
                        // throws, the catch below switches the state to ERROR.
                        setProperties(BsQueue.State.DONE, 100, 100);
                        mCallback0.onCallback();
                        // An existing file with the final name is deleted first so that the rename
                        // does not collide with it.
                        if (finalAudioDstFile.exists())
                            AppUtils.deleteFile(finalAudioDstFile);
                        tempAudioDstFile.renameTo(finalAudioDstFile);
                        getTaskLogger().log("LFHandler - Adding");
                        LocalFile lf = new LocalFile();
                        lf.setCid(getCid());
                        lf.setPageID(getPageID());
                        // Long.parseLong throws if the parsable ID is not a decimal number, which
                        // sends the task into the catch below.
                        lf.setParsableID(Long.parseLong(getParsableID()));
                        lf.setPath(finalAudioDstFile.getAbsolutePath());
                        lf.setTitle(getTitle());
                        lf.setPartTitle(getPartTitle());
                        App.getLFHandler().add(lf);
                        getTaskLogger().log("LFHandler - Done");
                        // The completion notification is on by default and shows the title
                        // followed by the page in brackets, for example Song[2].
                        if (AppUtils.getPreferences().getBoolean(Constants.Pref.NOTIFY_ON_COMPLETION, true)) {
                            String text = String.format(App.getInstance().getString(R.string.task_x_finished), getTitle() + "[" + getPageID() + "]");
                            App.showNotification(R.drawable.ic_check_white_48dp, text,
                                    App.getInstance().getString(R.string.task_completed), text, null);
                        }
                        App.setBackendDMXCallback(null);
                        getTaskLogger().log("Task - DMX4A callback detached");
                        getTaskLogger().log("Task - Exit with no error");
                    } catch (Exception e) {
                        Logger.exc(e);
                        setProperties(BsQueue.State.ERROR, -1, -1);
                        mCallback0.onCallback();
                        App.setBackendDMXCallback(null);
                        getTaskLogger().log("Task - DMX4A callback detached");
                        getTaskLogger().log("Task - Exit with error");
                        try {
                            getTaskLogger().log(e.getMessage());
                        } catch (Exception ex) {
                            Logger.exc(ex);
                        }
                    }
                    break;
                case D4AConstant.DMX_RET_EXTRACT_PROCESSING:
                    // The progress value is treated as a percentage, since the stage total is
                    // fixed at 100.
                    setProperties(BsQueue.State.PROCESSING, progress, 100L);
                    Logger.i(this.getClass().getSimpleName(), "task [cid=" + getCid() + "] extracting " + progress + "/" + 100);
                    mCallback0.onCallback();
                    break;
                default:
                    // Any code other than the two handled above ends the task in ERROR and
                    // detaches the callback.
                    setProperties(BsQueue.State.ERROR, -1, -1);
                    mCallback0.onCallback();
                    App.setBackendDMXCallback(null);
                    getTaskLogger().log("Task - DMX4A callback detached");
                    getTaskLogger().log("Task - Exit with unknown error");
            }
        }
    };

}
