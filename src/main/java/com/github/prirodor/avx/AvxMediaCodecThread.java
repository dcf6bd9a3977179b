/*
 * Copies the audio tracks of the input into an MPEG-4 file without re-encoding, using
 * MediaExtractor to read samples and MediaMuxer to write them. Audio tracks are mapped to muxer
 * tracks first. Samples are then copied until the end of the stream or until the interrupt flag is
 * 1. The callback and the stored return code get 2 when copying starts, 1 on completion, -110 on
 * interrupt, -103 when there is no audio and -114514 on any exception. The finally block releases
 * the extractor and the muxer on every path.
 */
package com.github.prirodor.avx;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.SparseIntArray;

import java.io.File;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AvxMediaCodecThread extends AvxWorkerThread {

    public AvxMediaCodecThread(Context context, File inputFile, File outputFile, AvxCallback avxCallback) throws AvxException {
        super(context, inputFile, outputFile, avxCallback);
    }

    @Override
    public void run() {
        super.run();
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(getInputFile().getAbsolutePath());
            int numTracks = extractor.getTrackCount();
            muxer = new MediaMuxer(getOutputFile().getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps extractor track index to muxer track index; for tracks [video 0, audio 1], it
            // holds {1 to 0}.
            SparseIntArray indexMap = new SparseIntArray(numTracks);
            for (int i = 0; i < numTracks; ++i) {
                // Every track is selected, so samples from non-audio tracks are read as well and
                // dropped by the indexMap check below.
                extractor.selectTrack(i);
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    indexMap.put(i, muxer.addTrack(format));
                }
            }
            // The muxer was never started on this path; the finally block still releases both
            // objects.
            if (indexMap.size() <= 0) {
                getAvxCallback().onCallback(-103, -1);
                setCoreReturnCode(-103);
                return;
            }
            // Holds one sample at a time; a sample must fit in the space after the offset.
            ByteBuffer buf = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean sawEOS = false;
            // Samples are written into buf starting at this position, and bufferInfo.offset tells
            // the muxer where the sample begins.
            int offset = 100;
            muxer.start();
            getAvxCallback().onCallback(2, -1);
            // Flag 1 means the user interrupted the extraction
            while (!sawEOS && getInterruptFlag() != 1) {
                bufferInfo.offset = offset;
                bufferInfo.size = extractor.readSampleData(buf, offset);
                // A negative size means no samples are left, which ends the loop.
                if (bufferInfo.size < 0) {
                    sawEOS = true;
                    bufferInfo.size = 0;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    bufferInfo.flags = extractor.getSampleFlags();
                    int trackIndex = extractor.getSampleTrackIndex();
                    // Samples from tracks with no mapping are skipped, but advance still runs so
                    // the loop moves on.
                    if (indexMap.indexOfKey(trackIndex) >= 0)
                        muxer.writeSampleData(indexMap.get(trackIndex), buf, bufferInfo);
                    extractor.advance();
                }
            }
            muxer.stop();
            muxer.release();
            // The interrupt is checked after stop, so an interrupted run still leaves a finished
            // file holding the samples copied so far.
            if (getInterruptFlag() == 1) {
                getAvxCallback().onCallback(-110, -1);
                setCoreReturnCode(-110);
            } else {
                getAvxCallback().onCallback(1, -1);
                setCoreReturnCode(1);
            }
        } catch (final Exception e) {
            getAvxCallback().onCallback(-114514, -1);
            setCoreReturnCode(-114514);
        } finally {
            if (extractor != null) extractor.release();
            // release() also stops a muxer that an error left started; a stop that fails there
            // is the error already reported
            try {
                if (muxer != null) muxer.release();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * 262,144 bytes, which is 256 KiB.
     */
    private static final int MAX_SAMPLE_SIZE = 1024 * 256;
}
