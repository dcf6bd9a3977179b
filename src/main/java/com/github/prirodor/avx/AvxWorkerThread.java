package com.github.prirodor.avx;

import android.content.Context;

import java.io.File;

/**
 * One extraction from inputFile to outputFile. Subclasses run a core and report through the
 * callback, then store the core's return code, which callers read after join().
 */
public abstract class AvxWorkerThread extends Thread {
    private final File inputFile;
    private final File outputFile;
    private final AvxCallback avxCallback;
    private volatile int interruptFlag = 0;
    private volatile int coreReturnCode = 0;

    /**
     * The input must be an existing file, or AvxException -2001 is thrown.
     */
    public AvxWorkerThread(Context context, File inputFile, File outputFile, AvxCallback avxCallback)
            throws AvxException {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.avxCallback = avxCallback;
        if (!inputFile.isFile()) throw AvxException.create(-2001);
    }

    public File getInputFile() {
        return inputFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public AvxCallback getAvxCallback() {
        return avxCallback;
    }

    /**
     * 0 while running, 1 once requestInterrupt() was called; the core stops when it sees 1.
     */
    public int getInterruptFlag() {
        return interruptFlag;
    }

    public void requestInterrupt() {
        interruptFlag = 1;
    }

    public int getCoreReturnCode() {
        return coreReturnCode;
    }

    public void setCoreReturnCode(int coreReturnCode) {
        this.coreReturnCode = coreReturnCode;
    }

    public interface AvxCallback {
        void onCallback(int action, int progress);
    }
}
