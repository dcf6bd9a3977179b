package com.github.prirodor.dmx4a;

import android.content.Context;

import java.io.File;

/**
 * thread per demux task for FFMPEG
 * this class provide a jni method to demux a
 * file. it is a very simple implement of jni.
 * work in java to get file info and pass to jni.
 */
public class D4AFFmpegJNIThread extends D4AWorkerThread {
    private volatile int nativeInterruptFlag;

    public D4AFFmpegJNIThread(Context appContext, File srcFile, File dstFile, D4AWorkerCallback dmxCallback) throws D4AException {
        super(appContext, srcFile, dstFile, dmxCallback);
        nativeInterruptFlag = 0;
    }

    /**
     * Reports the flag set by interrupt(); it starts at 0 and becomes 1.
     */
    @Override
    public int getInterruptFlag() {
        return getNativeInterruptFlag();
    }

    @Override
    public void interrupt() {
        nativeInterruptFlag = 1;
    }

    static {
        System.loadLibrary("dmx4a");
    }

    @Override
    public void run() {
        try {
            // No Runnable target is passed, so this does nothing.
            super.run();
            /**
             * this is the jni method of extractAudio
             */
            extractAudio(
                    getSrcFile().getAbsolutePath(),
                    getDstFile().getAbsolutePath()
            );
        } catch (Exception ex) {
            // Exceptions are logged but never sent to the callback.
            Logger.exc(ex);
        }
    }


    public static native String getVersion();

    public native int extractAudio(String srcPath, String dstPath);

    /**
     * JNI CALL BACK!
     *
     * @param cbMsg   the msg received from jni components.
     * @param cbValue the value received from jni components.
     */
    public void onJNICallback(int cbMsg, int cbValue) {
        // The callback runs directly on the calling thread.
        this.getD4AWorkerCallback().onCallback(cbMsg, cbValue);
    }


    public int getNativeInterruptFlag() {
        return nativeInterruptFlag;
    }

}
