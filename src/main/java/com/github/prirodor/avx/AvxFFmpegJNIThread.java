/*
 * Runs the FFmpeg-based extraction in native code on its own thread. The static block loads the
 * native libraries when the class is first initialized. run passes the file paths to the native
 * extractAudio, reports its exit code through the callback and stores it as the core return code.
 * onNativeCallback forwards a code and value pair to the callback, and onNativeGetFlag reports the
 * interrupt flag.
 */
package com.github.prirodor.avx;

import android.content.Context;

import com.github.prirodor.bilisound.App;

import java.io.File;

public class AvxFFmpegJNIThread extends AvxWorkerThread {

    public native int extractAudio(Context context, String inputPath, String outputPath);

    public static native String getVersion();

    public AvxFFmpegJNIThread(Context context, File inputFile, File outputFile, AvxCallback avxCallback)
            throws AvxException {
        super(context, inputFile, outputFile, avxCallback);
    }

    static {
        // The result is ignored here.
        Avx.loadNativeLib();
    }

    @Override
    public void run() {
        try {
            super.run();
            // Uses the application instance as the context, not the one given to the constructor.
            int exitCode = extractAudio(App.getInstance(),
                    getInputFile().getAbsolutePath(), getOutputFile().getAbsolutePath());
            getAvxCallback().onCallback(exitCode, -1);
            setCoreReturnCode(exitCode);
        } catch (final Exception e) {
            getAvxCallback().onCallback(-114514, -1);
            setCoreReturnCode(-114514);
        }
    }

    public void onNativeCallback(final int code, final int value) {
        getAvxCallback().onCallback(code, value);
    }

    public int onNativeGetFlag() {
        return getInterruptFlag();
    }
}
