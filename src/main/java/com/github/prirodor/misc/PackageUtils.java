package com.github.prirodor.misc;

import android.content.pm.PackageManager;

import com.github.prirodor.bilisound.App;

public final class PackageUtils {

    /**
     * Whether a package of that name is installed on this device.
     */
    public static boolean exists(String packageName) {
        try {
            App.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
