/*
 * Runs one process-wide audio-extraction front end. init stores the context in a static field and
 * asks AvxCompatHelper which cores this device supports. extractAudio then builds a worker thread
 * for the preferred core, or for the first supported core when the preferred one is not in the
 * list. Static entry points that read the instance throw IllegalStateException until init has run.
 * loadNativeLib tries the packaged libraries first and falls back to a libavx.so kept in the app's
 * files directory.
 */
package com.github.prirodor.avx;

import android.annotation.SuppressLint;
import android.content.Context;

import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.File;
import java.util.ArrayList;

@LoggerTag("")
public class Avx {
    private static Avx instance = null;
    /**
     * Static so that loadNativeLib can reach it without an instance; before init it is null, and
     * the fallback load in loadNativeLib then throws inside its own try and returns false.
     */
    private static Context workspaceContext;
    /**
     * This is the list object that AvxCompatHelper.getCompatibleCores returns, so a later probe
     * clears and refills it in place.
     */
    private ArrayList<AvxCompatHelper.AvxCore> supportedCores = new ArrayList<>();
    private AvxCompatHelper.AvxCore preferredCore = AvxCompatHelper.AvxCore.FFmpeg;

    private Avx(Context context) {
        workspaceContext = context;
        supportedCores = AvxCompatHelper.getCompatibleCores(workspaceContext);
    }

    /**
     * Only the first call takes effect; a context passed to a later call is ignored.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new Avx(context);
    }

    /**
     * Example: with supported cores [MediaCodec] and preferred FFmpeg, the MediaCodec thread is
     * built; with an empty list the call fails with -2039.
     */
    private AvxWorkerThread _extractAudio(File inputFile, File outputFile, AvxWorkerThread.AvxCallback avxCallback) throws AvxException {
        AvxWorkerThread workerThread = null;
        if (supportedCores.contains(preferredCore)) {
            workerThread = _extractAudio(inputFile, outputFile, avxCallback, preferredCore);
        } else {
            if (supportedCores.size() == 0) {
                throw AvxException.create(-2039);
            } else {
                workerThread = _extractAudio(inputFile, outputFile, avxCallback, supportedCores.get(0));
            }
        }
        return workerThread;
    }

    private AvxWorkerThread _extractAudio(File inputFile, File outputFile, AvxWorkerThread.AvxCallback avxCallback, AvxCompatHelper.AvxCore avxCore) throws AvxException {
        switch (avxCore) {
            case FFmpeg:
                return new AvxFFmpegJNIThread(workspaceContext, inputFile, outputFile, avxCallback);
            case MediaCodec:
                return new AvxMediaCodecThread(workspaceContext, inputFile, outputFile, avxCallback);
        }
        // Reached only for a core value that has no case above.
        throw AvxException.create(-2039);
    }

    /**
     * No check against the supported list; an unsupported choice is handled at extraction time by
     * the fallback.
     */
    private void _setPreferredCore(AvxCompatHelper.AvxCore avxCore) {
        preferredCore = avxCore;
    }

    /**
     * Re-probes the device, for example after libavx.so has been placed at libAvxDestination.
     */
    private void _reload() {
        supportedCores = AvxCompatHelper.getCompatibleCores(workspaceContext);
    }

    public static void reload() {
        if (instance == null) throw new IllegalStateException("");
        instance._reload();
    }

    public static AvxWorkerThread extractAudio(File inputFile, File outputFile, AvxWorkerThread.AvxCallback avxCallback) throws AvxException {
        if (instance == null) throw new IllegalStateException("");
        return instance._extractAudio(inputFile, outputFile, avxCallback);
    }

    public static void setPreferredCore(AvxCompatHelper.AvxCore avxCore) {
        if (instance == null) throw new IllegalStateException("");
        instance._setPreferredCore(avxCore);
    }

    public static String getVersion() {
        return "V0.2.2/C18/D20170210";
    }

    /**
     * Returns true if all four packaged libraries load in order, or failing that, if the single
     * file in the files directory loads. Libraries that loaded before a failure stay loaded.
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static boolean loadNativeLib() {
        boolean result = true;
        try {
            System.loadLibrary("avx");
            System.loadLibrary("avcodec-56");
            System.loadLibrary("avformat-56");
            System.loadLibrary("avutil-54");
        } catch (Throwable tr) {
            try {
                System.load(new File(workspaceContext.getFilesDir(), "libavx.so").getAbsolutePath());
            } catch (Throwable tr1) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Appends the ABI name to urlBase, so "libs/" on an arm64-v8a device gives "libs/arm64-v8a".
     * Any ABI not listed gives null.
     */
    public static String libAvxCompatibleDownloadURL(String urlBase) {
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

    public static File libAvxDestination() {
        if (instance == null) throw new IllegalStateException("");
        return AvxCompatHelper.libAvxDestination(workspaceContext);
    }
}
