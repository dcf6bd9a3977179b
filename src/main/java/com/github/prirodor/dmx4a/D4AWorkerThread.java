package com.github.prirodor.dmx4a;

import android.content.Context;

import java.io.File;

/**
 * Subclasses supply the demuxing core and define interrupt and the flag behind it.
 */
public abstract class D4AWorkerThread extends Thread {
    private final Context mContext;
    private final D4AWorkerCallback d4AWorkerCallback;
    private File mSrcFile;
    private File mDstFile;
    private int nativeInterruptFlag;

    /**
     * Create a worker thread for demux
     *
     * @param appContext  application context
     * @param srcFile     source file to demux
     * @param dstFile     destination file to save
     * @param dmxCallback callback class when demux done or demuxing.
     */
    public D4AWorkerThread(Context appContext, File srcFile, File dstFile, D4AWorkerCallback dmxCallback) throws D4AException {
        nativeInterruptFlag =0;
        this.mContext = appContext;
        this.mSrcFile = srcFile;
        this.mDstFile = dstFile;
        this.d4AWorkerCallback = dmxCallback;
        // The source must exist and must not be a directory. A null srcFile throws
        // NullPointerException. dstFile is not checked.
        if (!srcFile.exists())
            throw new D4AException(D4AConstant.DMX_EXCEPTION_ID_NO_FILE, "E: File not found!");
        else if (srcFile.exists())
            if (srcFile.isDirectory())
                throw new D4AException(D4AConstant.DMX_EXCEPTION_ID_SRC_DIRECTORY, "E: Source file is directory!");
    }

    /**
     * get the source file
     *
     * @return the source file
     */
    public File getSrcFile() {
        return mSrcFile;
    }

    /**
     * get the destination file
     *
     * @return the destination file
     */
    public File getDstFile() {
        return mDstFile;
    }

    public D4AWorkerCallback getD4AWorkerCallback() {
        return d4AWorkerCallback;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract int getInterruptFlag();

    @Override
    public abstract void interrupt();

    public  interface D4AWorkerCallback {
        /**
         * @param cbMsg   the msg received from jni components.
         * @param cbValue the value received from jni components.
         */
        void onCallback(int cbMsg, int cbValue);
    }
}
