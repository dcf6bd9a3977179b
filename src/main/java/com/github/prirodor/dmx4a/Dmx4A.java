package com.github.prirodor.dmx4a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.prirodor.avx.AvxException;
import com.github.prirodor.avx.AvxMediaCodecThread;
import com.github.prirodor.avx.AvxWorkerThread;

import java.io.File;

/**
 * Runs one extraction at a time on Avx's MediaCodec core. Progress (101) and the end (100, or the
 * core's negative code) go, on the main thread, to the callback set last, read when the report
 * runs there.
 */
public class Dmx4A {
    private final Context mContext;
    private D4AWorkerThread.D4AWorkerCallback mCallback;
    private AvxWorkerThread worker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Dmx4A(Context context) {
        mContext = context;
    }

    public void setCallback(D4AWorkerThread.D4AWorkerCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns 0 once the extraction has started, or a negative D4AConstant code when it could not
     * start; its result comes through the callback.
     */
    public int extractAudio(File srcFile, File dstFile) {
        if (worker != null && worker.isAlive())
            return D4AConstant.DMX_EXCEPTION_ID_TASK_BLOCKED;
        if (!D4ACompatHelper.getCompatibleCores().contains(D4ACompatHelper.D4ACore.MediaCodec))
            return D4AConstant.DMX_EXCEPTION_ID_NOT_COMPATIBLE;
        try {
            worker = new AvxMediaCodecThread(mContext, srcFile, dstFile, new AvxWorkerThread.AvxCallback() {
                @Override
                public void onCallback(final int action, final int progress) {
                    // The task lists the callback changes are read by the UI on the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            report(action, progress);
                        }
                    });
                }

                private void report(int action, int progress) {
                    D4AWorkerThread.D4AWorkerCallback callback = mCallback;
                    if (callback == null) return;
                    switch (action) {
                        case 2:
                            callback.onCallback(progress, D4AConstant.DMX_RET_EXTRACT_PROCESSING);
                            break;
                        case 1:
                            callback.onCallback(100, D4AConstant.DMX_RET_EXTRACT_FINISHED);
                            break;
                        default:
                            callback.onCallback(-1, action);
                            break;
                    }
                }
            });
        } catch (AvxException e) {
            Logger.exc(e);
            return D4AConstant.DMX_EXCEPTION_ID_NO_FILE;
        } catch (Exception e) {
            Logger.exc(e);
            return D4AConstant.DMX_EXCEPTION_ID_UNKNOWN;
        }
        worker.start();
        return D4AConstant.DMX_RET_SUCCESS;
    }

    public void interruptTask() {
        if (worker != null)
            worker.requestInterrupt();
    }

    public static String getVersion() {
        return D4AConstant.D4A_VERSION;
    }
}
