/*
 * Finds out which extraction cores this device can run and where the native library is expected.
 * getCompatibleCores probes native loading and the API level. getABI, libAvxCompatible and
 * libAvxDestination map the device ABI to a download path and to a file in the app's files
 * directory.
 */
package com.github.prirodor.avx;

import android.content.Context;
import android.os.Build;

import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.File;
import java.util.ArrayList;

@LoggerTag("")
public class AvxCompatHelper {
    public enum AvxCore {
        FFmpeg,
        MediaCodec
    }

    public enum Compatibility {
        NativeAvailable,
        MediaCodec
    }

    /**
     * Shared by every caller: each probe clears this one list and returns it, so earlier results
     * change too.
     */
    private static ArrayList<AvxCore> supportedCores = new ArrayList<>();


    /**
     * FFmpeg is added once for each load path that succeeds, so it can appear twice. It is always
     * added before MediaCodec, which is added from API 18 on, so FFmpeg comes first when
     * available.
     */
    public static ArrayList<AvxCore> getCompatibleCores(Context context) {
        supportedCores.clear();
        try {
            System.loadLibrary("avx");
            System.loadLibrary("avcodec-56");
            System.loadLibrary("avformat-56");
            System.loadLibrary("avutil-54");
            supportedCores.add(AvxCore.FFmpeg);
        } catch (Throwable ignored) {
        }
        try {
            System.load(new File(context.getFilesDir(), "libavx.so").getAbsolutePath());
            supportedCores.add(AvxCore.FFmpeg);
        } catch (Throwable ignored) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            supportedCores.add(AvxCore.MediaCodec);
        }
        return supportedCores;
    }

    /**
     * Same mapping as Avx.libAvxCompatibleDownloadURL: the five listed ABIs give urlBase plus the
     * ABI name, and any other ABI gives null.
     */
    protected static String libAvxCompatible(String urlBase) {
        String ret = null;
        String ABI = AvxCompatHelper.getABI();
        switch (ABI) {
            case "armeabi":
            case "armeabi-v7a":
            case "arm64-v8a":
            case "x86":
            case "mips":
                ret = urlBase + ABI;
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    protected static File libAvxDestination(Context context) {
        return new File(context.getFilesDir(), "libavx.so");
    }

    /**
     * From API 21 on, this uses the first entry of the supported-ABI list, which is the primary
     * ABI. Older versions use CPU_ABI.
     */
    public static String getABI() {
        String ret = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ret = Build.SUPPORTED_ABIS[0];
        } else {
            ret = Build.CPU_ABI;
        }
        return ret;
    }
}
