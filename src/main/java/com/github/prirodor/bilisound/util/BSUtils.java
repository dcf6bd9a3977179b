/*
 * Static helpers for storage setup and version strings. Storage permission is requested from an
 * activity, and getBSRoot resolves the download root from the dl_loc preference. initFS builds the
 * video subdirectory under that root, and the three string methods join the app's version name and
 * code with the libdmx4a version.
 */
package com.github.prirodor.bilisound.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.github.prirodor.dmx4a.Dmx4A;

import java.io.File;

public class BSUtils {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Only write permission is checked, but read and write are requested together. The answer
     * comes back to the activity's onRequestPermissionsResult under request code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * The custom dl_loc path is used only if it exists and is a directory, otherwise the Music
     * directory is the base. For example, a dl_loc naming a deleted folder falls back to
     * Music/Bilisound.
     */
    public static File getBSRoot() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        String loc = AppUtils.getPreferences().getString(Constants.Pref.DL_LOC, "default");
        if(!"default".equals(loc)) {
            File customRoot = new File(loc);
            if(customRoot.exists() && customRoot.isDirectory()) root = customRoot;
        }
        File bilisoundDir = new File(root,"Bilisound");
        // A regular file already named Bilisound is deleted so that mkdirs can create a directory
        // in its place.
        if(bilisoundDir.exists() && (!bilisoundDir.isDirectory())) bilisoundDir.delete();
        bilisoundDir.mkdirs();
        return bilisoundDir;
    }

    /**
     * Each getBSRoot call re-creates the root if needed, and a video subdirectory is made under it
     * in the same way. The method returns true unless an exception is thrown, since getBSRoot
     * constructs a new File.
     */
    public static boolean initFS() {
        boolean status = false;
        try {
            if (getBSRoot() != null) {
                File videoDir = new File(getBSRoot(), "video");
                if (videoDir.exists() && (!videoDir.isDirectory())) {
                    videoDir.delete();
                }
                if (!videoDir.exists()) videoDir.mkdirs();
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public static String getBilisoundVersionInfo() {
        // Produces the form "Bilisound.Android <name>-<code> with libdmx4a-<version>".
        return "Bilisound.Android "+AppUtils.getVersionName()+"-"+AppUtils.getVersionCode()+" with libdmx4a-"+Dmx4A.getVersion();
    }

    public static String getBilisoundVersionName() {
        return AppUtils.getVersionName()+"/"+AppUtils.getVersionCode();
    }

    public static String getDeviceInfo() {
        // Semicolon-terminated key=value pairs, for example
        // "version=<name>(<code>);libdmx4a=<v>;arch=<os.arch>;".
        return "version="+AppUtils.getVersionName()+"("+AppUtils.getVersionCode()+");libdmx4a="+ Dmx4A.getVersion()+";arch="+ System.getProperty("os.arch")+";";
    }
}
