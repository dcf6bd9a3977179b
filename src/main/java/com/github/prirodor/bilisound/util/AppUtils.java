package com.github.prirodor.bilisound.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.WindowManager;

import com.github.prirodor.avx.Avx;
import com.github.prirodor.avx.AvxCompatHelper;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.component.ProfileStore;
import com.github.prirodor.bilisound.ui.activity.TutorialActivity;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the app. The Context comes from App.getInstance(), so App must be created.
 *
 * Folders: getBsRoot() is the app's own files folder on external storage (internal storage when
 * there is none). getDownloadDir() is the folder stored as "dl_path", or getBsRoot() while unset;
 * videos are downloaded there and the audio lands in getOutputDir() under it.
 */
public class AppUtils {

    private static final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final Pattern URL_PATTERN =
            Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");

    private static boolean storagePrepared = false;

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    private static int getSystemDimension(String name) {
        int resId = App.getInstance().getResources().getIdentifier(name, "dimen", "android");
        return resId > 0 ? App.getInstance().getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * True when the navigation bar takes no room of its own: the window may use the whole display
     * because there is no bar or it is drawn over the content.
     */
    public static boolean isNavigationBarOverlay() {
        Display display = ((WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        return size.equals(realSize);
    }

    /**
     * The shared storage volume.
     */
    public static File getStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getBsRoot() {
        File root = App.getInstance().getExternalFilesDir(null);
        if (root == null) root = App.getInstance().getFilesDir();
        return root;
    }

    /**
     * The folder stored as "dl_path", or getBsRoot() while none is stored. Made when missing.
     */
    public static File getDownloadDir() {
        String path = getPreferences().getString("dl_path", "");
        File dir = path.length() > 0 ? new File(path) : getBsRoot();
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder the extracted audio goes to, inside getDownloadDir(). Made when missing.
     */
    public static File getOutputDir() {
        File dir = new File(getDownloadDir(), "audio");
        dir.mkdirs();
        return dir;
    }

    /**
     * Asks for the storage permissions when they are not granted yet and makes the folders.
     */
    public static void prepareStorage(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
        }
        getOutputDir();
    }

    /**
     * Prepares the storage once per process, and on a first run (profile "initial" absent or
     * "1") opens the tutorial and marks the run done with "0".
     */
    public static void checkStartup(Activity activity) {
        if (!storagePrepared) {
            storagePrepared = true;
            prepareStorage(activity);
        }
        String initial = ProfileStore.getProfile("initial");
        if (initial == null || "1".equals(initial)) {
            ProfileStore.saveProfile("initial", "0");
            activity.startActivity(new Intent(activity, TutorialActivity.class));
        }
    }

    /**
     * Throws when a download may not start: no network, or "wifi_only" (on by default) is set
     * and the network is not Wi-Fi.
     */
    public static void checkNetwork() throws IOException {
        ConnectivityManager manager = (ConnectivityManager) App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            throw new IOException("no network connection");
        }
        if (getPreferences().getBoolean(Constants.Pref.WIFI_ONLY, true) && info.getType() != ConnectivityManager.TYPE_WIFI) {
            throw new IOException("not on Wi-Fi, and downloads are set to Wi-Fi only");
        }
    }

    /**
     * The http and https links in the text, in order.
     */
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    /**
     * A byte count in SI units, for example 1500 gives "1.5 kB".
     */
    public static String formatSize(long bytes) {
        int unit = 1000;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), "kMGTPE".charAt(exp - 1));
    }

    public static String getDeviceInfo() {
        return "brand=" + Build.BRAND + ";model=" + Build.MODEL + ";sdk=" + Build.VERSION.SDK_INT
                + ";abi=" + AvxCompatHelper.getABI() + ";";
    }

    /**
     * The app's label and version, written into the encoder tag of extracted audio.
     */
    public static String getEncoderName() {
        return App.getInstance().getApplicationInfo().loadLabel(App.getInstance().getPackageManager())
                + " " + getVersionName();
    }

    /**
     * The first line of a task log: time, app version, Avx version and device.
     */
    public static String getLogHeader() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " version=" + getVersionName() + "(" + getVersionCode() + ");avx=" + Avx.getVersion()
                + ";" + getDeviceInfo();
    }

    /**
     * The MD5 digest of the UTF-8 text, in lower-case hex.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always available
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the name is a number, as the aid and page folders of a download are named.
     */
    public static boolean isValidDirName(String name) {
        return name.matches("\\d+");
    }

    /**
     * Replaces the characters a file name may not hold with '_'.
     */
    public static String filterUnsafeFilename(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /**
     * The name without its last extension: "a.b.mp4" gives "a.b".
     */
    public static String getFilenameWithNoExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static void deleteFile(File file) {
        file.delete();
    }
}
