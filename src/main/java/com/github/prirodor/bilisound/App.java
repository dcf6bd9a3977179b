/*
 * The Application subclass that starts app-wide services in onCreate and keeps them in static
 * fields for the life of the process. Avx must be initialized before its preferred core is set,
 * because setPreferredCore throws IllegalStateException otherwise. Several singletons are created
 * only when absent. A timer refreshes the remote config every hour while the app is in the
 * foreground. Static helpers show notifications, check whether the app is in the foreground, and
 * end or restart the process. A shared exiting flag makes sure that only one exit or restart ever
 * starts.
 */
package com.github.prirodor.bilisound;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.feedback.FeedbackAgent;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.github.prirodor.avx.Avx;
import com.github.prirodor.avx.AvxCompatHelper;
import com.github.prirodor.bilisound.component.BsQueue;
import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.component.LFHandler;
import com.github.prirodor.bilisound.component.ProfileStore;
import com.github.prirodor.bilisound.component.UpdateChecker;
import com.github.prirodor.bilisound.component.VideoTaskStore;
import com.github.prirodor.bilisound.server.RemoteConfig;
import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.bilisound.server.VideoFetcher;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.Constants;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.dmx4a.D4AWorkerThread;
import com.github.prirodor.dmx4a.Dmx4A;
import com.github.prirodor.misc.CachedTypeface;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@LoggerTag("")
public class App extends MultiDexApplication {

    /**
     * Package-private; RestartThread reads it directly.
     */
    static App instance = null;

    public static FeedbackAgent getFeedbackAgent() {
        return feedbackAgent;
    }

    private static FeedbackAgent feedbackAgent;


    private static boolean analyticsEnabled = false;
    private static boolean notificationsEnabled = true;
    private static boolean debugEnabled = false;
    /**
     * Set by the first exitApp or restartApp call and never reset, so every later call does
     * nothing.
     */
    private static boolean exiting = false;

    /**
     * Incremented for each notification, so each one gets a new id instead of replacing the one
     * before.
     */
    private static int notificationCounter = 0;
    private static NotificationManager notificationManager;

    public static HashMap<String, Object> sharedData = new HashMap<>();

    private static BsQueue bsQueue;
    private static LFHandler lfHandler;
    /**
     * This is the component EventBus instance, separate from the cappuccino EventBus initialized
     * statically in onCreate.
     */
    private static com.github.prirodor.bilisound.component.EventBus eventBus;
    private static Dmx4A dmx4A;


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance works for the code run during the rest of start-up.
        instance = this;


        Avx.init(this);
        // valueOf throws IllegalArgumentException if the stored preference is not an exact enum
        // name; "FFmpeg" is used when nothing is stored.
        Avx.setPreferredCore(AvxCompatHelper.AvxCore.valueOf(AppUtils.getPreferences().getString(Constants.Pref.PREFERRED_CORE, "FFmpeg")));

        EventBus.init();

        CachedTypeface.init(this, "fonts");

        // These singletons are created only when absent, so an existing instance is kept.
        if (RemoteConfig.instance == null) {
            RemoteConfig.instance = new RemoteConfig();
        }

        ServerManager.create();

        if (VideoTaskStore.instance == null) {
            VideoTaskStore.instance = new VideoTaskStore(this);
        }

        if (ProfileStore.instance == null) {
            ProfileStore.instance = new ProfileStore(this);
        }

        if (VideoFetcher.instance == null) {
            VideoFetcher.instance = new VideoFetcher();
        }

        DownloadQueue.initialize();

        eventBus = new com.github.prirodor.bilisound.component.EventBus();
        dmx4A = new Dmx4A(this);
        lfHandler = new LFHandler();
        bsQueue = new BsQueue();

        if (UpdateChecker.instance == null) {
            UpdateChecker.instance = new UpdateChecker();
        }

        Fresco.initialize(this);

        // showNotification needs this; calling it before onCreate reaches this line would hit a
        // null manager.
        notificationManager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);

        // Diagnostic summaries; built but not logged
        new StringBuilder("Info.\n")
                .append("- bs_root?")
                .append(AppUtils.getBsRoot().getAbsolutePath()).append("\n")
                .append("- exists?")
                .append(AppUtils.getBsRoot().exists()).append("\n")
                .append("- readable?")
                .append(AppUtils.getBsRoot().canRead()).append("\n")
                .append("- writable?")
                .append(AppUtils.getBsRoot().canWrite()).append("\n")
                .append("- freeSpace?")
                .append(AppUtils.formatSize(AppUtils.getBsRoot().getFreeSpace())).append("\n")
                .append("- getRootDirectory?")
                .append(Environment.getRootDirectory()).append("\n")
                .append("- getDataDirectory?")
                .append(Environment.getDataDirectory()).append("\n")
                .append("- getExternalStorageDirectory?")
                .append(Environment.getExternalStorageDirectory()).append("\n")
                .append("- isExternalStorageEmulated?")
                .append(Environment.isExternalStorageEmulated());

        new StringBuilder()
                .append("libAvx-Version: ")
                .append(Avx.getVersion());

        // AVOSCloud
        AVOSCloud.initialize(this, "YOUR_AVOSCLOUD_APP_ID", "YOUR_AVOSCLOUD_APP_KEY");
        // Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        AVAnalytics.enableCrashReport(this, true);
        // FeedbackAgent
        feedbackAgent = new FeedbackAgent(this);
        feedbackAgent.sync();

        try {
            // Loads the downloaded libavx.so if it is there; any failure, such as the file not
            // existing yet, is ignored.
            System.load(Avx.libAvxDestination().getAbsolutePath());
        } catch (Throwable ignored) {
        }

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (App.isAppInForeground()) ServerManager.fetchConfig();
            }
        };
        // The first run comes after 60,000 ms and later runs every 3,600,000 ms, which is one
        // hour.
        timer.schedule(task, 60 * 1000, 60 * 60 * 1000);


        Toast.makeText(this, "You're using the β version.", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static App getInstance() {
        return instance;
    }

    public static BsQueue getBsQueue() {
        return bsQueue;
    }

    public static LFHandler getLFHandler() {
        return lfHandler;
    }

    public static com.github.prirodor.bilisound.component.EventBus getEventBus() {
        return eventBus;
    }

    public static Dmx4A getDMX4A() {
        return dmx4A;
    }

    public static void setBackendDMXCallback(D4AWorkerThread.D4AWorkerCallback callback) {
        dmx4A.setCallback(callback);
    }

    /**
     * Kills this app's own process from a new thread; the flag is set before the thread starts.
     */
    public static void exitApp() {
        if (!exiting) {
            exiting = true;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            };
            thread.start();
        }
    }

    /**
     * Hands the relaunch and kill to RestartThread; like exitApp, it runs only once per process.
     */
    public static void restartApp() {
        if (!exiting) {
            exiting = true;
            RestartThread thread = new RestartThread();
            thread.start();
        }
    }

    /**
     * The notification is not ongoing and cancels itself when tapped; the tap target is set only
     * when one is given.
     */
    public static void showNotification(int icon, String tickerText, String title, String content, @Nullable PendingIntent target) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(instance)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(tickerText)
                .setOngoing(false)
                .setAutoCancel(true);
        if (target != null)
            builder.setContentIntent(target);
        notificationManager.notify(notificationCounter++, builder.build());
    }

    /**
     * Returns true when any running task's base activity belongs to this package. It returns false
     * when no task matches, when the list is null or when any exception is thrown.
     */
    public static boolean isAppInForeground() {
        try {
            ActivityManager am = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
            if (taskInfo != null) {
                Iterator<ActivityManager.RunningTaskInfo> iterator = taskInfo.iterator();
                while (iterator.hasNext()) {
                    ActivityManager.RunningTaskInfo runningTask = iterator.next();
                    if (instance.getPackageName().equalsIgnoreCase(runningTask.baseActivity.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }
}
