/*
 * Detects once, when the class loads, which demuxing cores this device can run, and exposes them
 * as a list that callers read after the static initializer has run.
 */
package com.github.prirodor.dmx4a;

import android.os.Build;

import java.util.ArrayList;

@SuppressWarnings("all")
public class D4ACompatHelper {


    private static ArrayList<D4ACore> supportedCores
            = new ArrayList<>();

    static {
        supportedCores.clear();
        Logger.i(D4ACompatHelper.class, "try to load library!");
        // A failed native load is logged and swallowed. The finally block still runs the API
        // check, so FFmpeg, when present, always comes before MediaCodec.
        try {
            //load ffmpeg library, load jni component if possible.
            System.loadLibrary("dmx4a");
            Logger.i(D4ACompatHelper.class, "dmx4a loaded!");
            supportedCores.add(D4ACore.FFmpeg);
        } catch (UnsatisfiedLinkError e) {
            Logger.i(D4ACompatHelper.class, "failed to load dmx4a!");
            Logger.exc(e);
        } finally {
            //if Android >= 4.3 ,supported!

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Logger.i(D4ACompatHelper.class, "api>=18 mediacodec loaded!");
                supportedCores.add(D4ACore.MediaCodec);
            } else {
                Logger.i(D4ACompatHelper.class, "api<18 no support for mediacodec!");
            }
        }
    }


    public enum D4ACore{
        //demux by ffmpeg jni
        FFmpeg,
        //demux by android's mediacodec
        MediaCodec;
    }

    /**
     * Returns the shared list itself, not a copy. It is empty below API 18 when the library is
     * missing.
     */
    public static ArrayList<D4ACore> getCompatibleCores() {
        return supportedCores;
    }


}
