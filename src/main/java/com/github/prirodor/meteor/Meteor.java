/*
 * Downloads an HTTP resource into a local file with several worker threads, each fetching a byte
 * range called a block. A Builder checks the options and, for GET, moves the parameters into the
 * URL query. The constructor either resumes from a saved .mtdl data file and .mtdlcfg config
 * beside the target, or starts a fresh config. launch() runs on its own thread: init probes the
 * resource for its length, allocateBlocks splits it, and workers take block indices from a shared
 * queue under blockTrackerLock, write into the .mtdl file and count progress in each block's third
 * slot. The config is saved now and then and on stop; once every block is complete, the data file
 * is renamed to the target and the config is deleted.
 */
package com.github.prirodor.meteor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Meteor {
    /**
     * Builder's worker count when none is set.
     */
    private static int DEFAULT_WORKERS = 2;
    /**
     * Builder's retry limit when none is set.
     */
    private static int DEFAULT_MAX_BLOCK_RETRIES = 5;

    private MeteorCallback meteorCallback;

    private File localFile;
    private MtDlConfig meteorConfig;

    private List<Worker> workerPool;
    /**
     * Block indices no worker has taken yet; workers share it under blockTrackerLock.
     */
    private LinkedList<Integer> availableBlocks;
    /**
     * Finished block indices; update() completes the download when its size equals the block
     * count.
     */
    private LinkedList<Integer> completedBlocks;
    /**
     * Failures per block index, counted only when maxBlockRetries is zero or more.
     */
    private Map<Integer, Integer> blockRetries;
    private ReentrantLock blockTrackerLock;
    /**
     * Serializes config-file saves from workers, the stop thread and overrideRemote.
     */
    private ReentrantLock mtdlLock;
    /**
     * Set by stop() so a second stop call returns early; cleared again at the end of _launch.
     */
    private boolean dying = false;

    private double totalProgress;

    private boolean isLaunched = false;

    private File mtDlFile;
    private File mtDlCfgFile;

    /**
     * A negative value turns the retry limit off; Builder always replaces it with its own value.
     */
    private int maxBlockRetries = -1;

    /**
     * Counts updateMtDl calls since the last config save.
     */
    private int blockUpdateCount = 0;

    /**
     * Added to each remote offset when writing, so that local position equals remote offset plus
     * leading-byte count minus skipped bytes. Example: 16 leading bytes and a skip of 4 give 12.
     */
    private int initialOffset = 0;

    /**
     * Last failure from init, added to the error message in _launch.
     */
    private Exception previousException = null;

    /**
     * Speed sampling state for update(): last sample time (negative until the first sample),
     * measured rate, byte total at that sample, and calls since then.
     */
    private long _lastNanos = -1;
    private long _bytesPerSec = 0;
    private long _lastBytes = 0;
    private int _speedCount = 0;

    private Meteor(URL remote, File local, int workerCount, int blockSize,
                   HashMap<String, String> requestHeaders, HashMap<String, String> requestParams,
                   RequestMethod requestMethod, int skipLeadingBytes,
                   byte[] leadingBytes) {
        meteorConfig = null;
        localFile = local;

        workerPool = new ArrayList<>();
        availableBlocks = new LinkedList<>();
        completedBlocks = new LinkedList<>();
        blockRetries = new HashMap<>();
        blockTrackerLock = new ReentrantLock();
        mtdlLock = new ReentrantLock();
        blockUpdateCount = 0;
        mtDlFile = new File(local.getParentFile(), local.getName() + ".mtdl");
        mtDlCfgFile = new File(local.getParentFile(), local.getName() + ".mtdlcfg");

        // prevent potential errors
        if (!mtDlFile.exists() || !mtDlCfgFile.exists()) {
            // If only one of the pair exists it is deleted, so a config is never resumed without
            // its data file, nor a data file without its config.
            if (mtDlFile.exists()) mtDlFile.delete();
            if (mtDlCfgFile.exists()) mtDlCfgFile.delete();
        }

        if (mtDlFile.exists() && mtDlCfgFile.exists()) {
            // On resume the saved config supplies URL, method, headers, blocks and byte counts,
            // and the matching constructor arguments are ignored.
            meteorConfig = MeteorIO.loadMtdlCfgFile(mtDlCfgFile);
        } else {
            meteorConfig = new MtDlConfig();
            meteorConfig.setMethod(requestMethod);
            meteorConfig.setRemote(remote);
            meteorConfig.setBlockSize(blockSize);
            meteorConfig.setWorkerCount(workerCount);
            // -1 marks the length as unknown, so init takes whatever the server reports the first
            // time.
            meteorConfig.setContentLength(-1);
            meteorConfig.setSkipLeadingBytes(skipLeadingBytes);
            meteorConfig.setLeadingBytes(leadingBytes);
            meteorConfig.setRequestHeaders(requestHeaders);
            meteorConfig.setRequestParams(requestParams);
        }
        print();
    }

    /**
     * Returns false for a null URL or file, a worker count below one, a negative block size (zero
     * lets init choose one), or a companion file that exists but is a directory or not both
     * readable and writable.
     */
    @SuppressWarnings("RedundantIfStatement")
    public static boolean validate(URL remote, File local, int workerCount, long blockSize) {
        if (remote == null || local == null || workerCount <= 0 || blockSize < 0) return false;
        File mtDlFile = new File(local.getParentFile(), local.getName() + ".mtdl");
        File mtDlCfgFile = new File(local.getParentFile(), local.getName() + ".mtdlcfg");
        if (mtDlFile.exists() && (mtDlFile.isDirectory() || !mtDlFile.canWrite() || !mtDlFile.canRead()))
            return false;
        if (mtDlCfgFile.exists() && (mtDlCfgFile.isDirectory() || !mtDlCfgFile.canWrite() || !mtDlCfgFile.canRead()))
            return false;
        return true;
    }

    /**
     * Sends one request with the workers' method, headers and body to learn the content length,
     * then stores it, picks a block size if none is set and writes any leading bytes. Returns
     * false on any failure, leaving the reason in previousException when it made one.
     */
    private boolean init() {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) meteorConfig.getRemote().openConnection();
            httpURLConnection.setRequestMethod(getRequestMethod() == RequestMethod.POST ? "POST" : "GET");
            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/4.0");
            for (String key : meteorConfig.getRequestHeaders().keySet()) {
                String value = meteorConfig.getRequestHeaders().get(key);
                httpURLConnection.setRequestProperty(key, value);
            }

            if (getRequestMethod() == RequestMethod.POST && meteorConfig.getRequestParams().size() > 0) {
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                // The body is key=value pairs joined by &, with values written as given; the last
                // & is cut off below.
                String postData = "";
                Iterator<String> keys = meteorConfig.getRequestParams().keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    postData += key + "=" + meteorConfig.getRequestParams().get(key) + "&";
                }
                postData = postData.substring(0, postData.length() - 1);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                outputStream.close();
            }

            int response = httpURLConnection.getResponseCode();
            // Only 200 is accepted here, while workers also accept 206.
            if (response != HttpURLConnection.HTTP_OK) {
                previousException = new Exception("Bad response. Got response code " + response + ".");
                throw previousException;
            }
            // HttpURLConnection returns -1 when the server sends no length, which the next check
            // rejects.
            long contentLength = httpURLConnection.getContentLength();
            httpURLConnection.disconnect();
            if (contentLength < 0) {
                previousException = new Exception("Zero-length content");
                throw previousException;
            }

            // On resume the saved length must match, or the saved blocks would not fit the
            // resource.
            if (meteorConfig.getContentLength() >= 0 && contentLength != meteorConfig.getContentLength()) {
                previousException = new Exception("Content length mismatch. You can try to reset the task.");
                throw previousException;
            }

            meteorConfig.setContentLength(contentLength);

            if (meteorConfig.getBlockSize() == 0) meteorConfig.setBlockSize(suggestedBlockSize(getWorkerCount(), contentLength));

            initialOffset = 0;
            // Leading bytes go once at position 0 of the data file, and initialOffset moves all
            // downloaded data after them.
            if (getLeadingBytes() != null) {
                RandomAccessFile randomAccessFile = new RandomAccessFile(mtDlFile, "rw");
                randomAccessFile.seek(0);
                randomAccessFile.write(getLeadingBytes());
                randomAccessFile.close();
                initialOffset += getLeadingBytes().length;
            }
            // The skipped remote bytes are not written, so writes move back by the skip count.
            if (getSkipLeadingBytes() > 0) initialOffset -= getSkipLeadingBytes();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean allocateBlocks() {
        if (meteorConfig.getContentLength() <= 0 || meteorConfig.getWorkerCount() <= 0) return false;
        // Each block is {start offset, length, bytes done}. The last block takes the remainder.
        // Example: length 10000, block size 3000, no skip gives 3 blocks at 0 and 3000 of 3000
        // bytes, and one at 6000 of 4000 bytes. Content shorter than one block gives one block.
        int blockCount = Math.max(1, (int) ((meteorConfig.getContentLength() - (getSkipLeadingBytes() > 0 ? getSkipLeadingBytes() : 0)) / getBlockSize()));
        // Blocks start after the skipped bytes. Example: with skip 100 the first block starts at
        // 100, and an initialOffset of -100 writes it at local position 0.
        long currentOffset = getSkipLeadingBytes() > 0 ? getSkipLeadingBytes() : 0;
        ArrayList<long[]> blocks = new ArrayList<long[]>();
        while (blocks.size() < blockCount - 1) {
            blocks.add(new long[]{currentOffset, getBlockSize(), 0});
            currentOffset += getBlockSize();
        }
        // The last block runs from the current offset to the end, so it can be up to almost twice
        // the block size.
        blocks.add(new long[]{currentOffset,
                meteorConfig.getContentLength() - currentOffset, 0});

        meteorConfig.setBlocks(blocks);

        for (int i = 0; i < blockCount; i++) this.availableBlocks.add(i);
        // Extra workers would find the queue empty, so the count is cut to the block count and
        // kept in the config.
        if (getWorkerCount() > blockCount) meteorConfig.setWorkerCount(blockCount);

        return true;
    }

    /**
     * init must run first, because allocation needs the content length and block size it sets.
     */
    private void _launch() {
        if (isLaunched) {
            onError(new MtException("Already launched"));
            return;
        }
        if (!init()) {
            onError(new MtException("Failed to initialize." + (previousException != null ? " Previous thrown Exception: " + previousException.getMessage() : "")));
            return;
        }
        // A fresh config has no blocks; a resumed one keeps them with their byte counts, and every
        // index is queued again. Workers mark full blocks complete without a request and continue
        // partial ones from their saved count.
        if (getBlockCount() == 0) {
            if (!allocateBlocks()) {
                onError(new MtException("Failed to allocate blocks" + (previousException != null ? " Previous thrown Exception: " + previousException.getMessage() : "")));
                return;
            }
        } else {
            availableBlocks.clear();
            completedBlocks.clear();
            int i = 0;
            while (availableBlocks.size() < getBlockCount()) availableBlocks.add(i++);
        }
        // launch the workers
        int i = 0;
        // The pool is filled only up to the worker count, so it must be empty before a relaunch;
        // stop() clears it.
        while (workerPool.size() < getWorkerCount()) {
            Worker worker = new Worker(i++);
            workerPool.add(worker);
            worker.start();
        }
        isLaunched = true;
        dying = false;
    }

    /**
     * _launch runs on a new thread, so this returns before any network work, and errors reach the
     * caller only through the callback.
     */
    public void launch() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    _launch();
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(e);
                }
            }
        }.start();
    }

    /**
     * Updates the status of current Meteor.
     */
    private synchronized void update() {
        // update is synchronized, so the sum and the completion check from many workers run one at
        // a time. Progress is the sum of the bytes-done slot of each block.
        long totalBytes = 0;
        for (long[] block : meteorConfig.getBlocks()) totalBytes += block[2];

        // A sample is taken when the count reaches 6 and the count restarts at 1, so after the
        // first one every sixth call samples. The first sample only records a baseline because
        // _lastNanos starts negative. Example: 3000000 bytes in 500000000 ns gives 6000000 bytes
        // per second.
        if (_speedCount > 5) {
            long byteChanges = totalBytes - _lastBytes;
            _lastBytes = totalBytes;
            if (_lastNanos > 0) _bytesPerSec = byteChanges * 1000000000L / (System.nanoTime() - _lastNanos);
            _lastNanos = System.nanoTime();
            _speedCount = 0;
        }
        _speedCount++;

        // Fraction of the content length, reported on every call.
        totalProgress = (double) totalBytes / meteorConfig.getContentLength();
        onUpdate(totalProgress);

        if (completedBlocks.size() == getBlockCount()) {
            // rename mtDlFile to local and delete mtDlCfgFile. The list is cleared first, so the
            // update of a worker that finished at the same time does not complete it again.
            completedBlocks.clear();
            mtDlCfgFile.delete();
            mtDlFile.renameTo(localFile);
            onComplete();
        }
    }

    public void print() {
        new StringBuilder("method ").append(getRequestMethod().toString());
        new StringBuilder("target URL ").append(getRemote().toString());
        new StringBuilder("worker count ").append(getWorkerCount());
        new StringBuilder("block size ").append(getBlockSize());
        new StringBuilder("block count ").append(getBlocks().size());
        int i = 0;
        for (long[] block : getBlocks()) {
            new StringBuilder("Block(").append(i).append(") range ").append(block[0]).append("-").append(block[0] + block[1]).append(" +").append(block[2]);
            i++;
        }
    }

    @Override
    public String toString() {
        return "Meteor { method: " + getRequestMethod().toString() + ", target: " + getRemote().toString() + ", w_pool_size: " + getWorkerCount() +
                ", block_size: " + getBlockSize() + ", block_count: " + getBlocks().size() + " }";
    }

    public File getMtDlCfgFile() {
        return mtDlCfgFile;
    }

    public File getMtDlFile() {
        return mtDlFile;
    }

    /**
     * Returns at once; the new thread sets every worker's flag, waits for each, saves the config
     * under mtdlLock, then calls onStop. A worker adds to a block's count only after writing, so
     * the saved counts match the data on disk.
     */
    public void stop() {
        if (dying || !isLaunched) return;
        dying = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // terminate all the workers
                for (Worker worker : workerPool) {
                    worker.terminate();
                }
                for (Worker worker : workerPool) {
                    try {
                        worker.join();
                    } catch (Exception ignored) {
                    }
                }
                workerPool.clear();
                mtdlLock.lock();
                MeteorIO.saveMtdlCfgFile(meteorConfig, mtDlCfgFile);
                mtdlLock.unlock();

                print();

                isLaunched = false;
                onStop();
            }
        }.start();
    }

    /**
     * The counter is compared before it is increased, so a save happens every 2 × workers + 1
     * calls. Example: with 2 workers the fifth call sees 4, saves and resets to 0.
     */
    private void updateMtDl() {
        if ((blockUpdateCount++) >= getWorkerCount() * 2) {
            blockUpdateCount = 0;
            // update mtdl config file
            mtdlLock.lock();
            MeteorIO.saveMtdlCfgFile(meteorConfig, mtDlCfgFile);
            mtdlLock.unlock();
        }
    }

    /**
     * stop only starts the shutdown thread, so onError is called while workers may still be
     * finishing.
     */
    private void die(Exception cause) {
        stop();
        onError(cause);
    }

    private void onError(Exception e) {
        if (meteorCallback != null) meteorCallback.onError(this, e);
    }

    private void onStop() {
        if (meteorCallback != null) meteorCallback.onStop(this);
    }

    private void onComplete() {
        if (meteorCallback != null) meteorCallback.onComplete(this);
    }

    private void onUpdate(double progress) {
        if (meteorCallback != null) meteorCallback.onUpdate(this, progress);
    }

    public URL getRemote() {
        return meteorConfig.getRemote();
    }

    public File getLocal() {
        return localFile;
    }

    public int getWorkerCount() {
        return meteorConfig.getWorkerCount();
    }

    public ArrayList<long[]> getBlocks() {
        return meteorConfig.getBlocks();
    }

    public int getBlockSize() {
        return meteorConfig.getBlockSize();
    }

    public int getBlockCount() {
        return meteorConfig.getBlocks().size();
    }

    public double getTotalProgress() {
        return totalProgress;
    }

    public int getSkipLeadingBytes() {
        return meteorConfig.getSkipLeadingBytes();
    }

    public byte[] getLeadingBytes() {
        return meteorConfig.getLeadingBytes();
    }

    public RequestMethod getRequestMethod() {
        return meteorConfig.getMethod();
    }

    public void setMeteorCallback(MeteorCallback meteorCallback) {
        this.meteorCallback = meteorCallback;
    }

    public void setMaxBlockRetries(int maxBlockRetries) {
        this.maxBlockRetries = maxBlockRetries;
    }

    /**
     * Replaces the URL even on resume and writes the config file at once, before any launch.
     */
    private void overrideRemote(URL newRemote) {
        meteorConfig.setRemote(newRemote);
        mtdlLock.lock();
        MeteorIO.saveMtdlCfgFile(meteorConfig, mtDlCfgFile);
        mtdlLock.unlock();
    }

    /**
     * A block is complete when its bytes done equal its length.
     */
    public boolean isBlockCompleted(int id) {
        return getBlocks().get(id)[1] == getBlocks().get(id)[2];
    }

    /**
     * Thread that takes block indices from the queue and downloads the rest of each block, ending
     * when the queue is empty or its flag is set.
     */
    protected class Worker extends Thread {

        /**
         * volatile so the flag set by the stop thread is seen by the read loop.
         */
        private volatile boolean terminateFlag = false;
        private int workerId;
        private int blockIndex = -1;

        protected Worker(int workerIndex) {
            this.workerId = workerIndex;
        }

        public void terminate() {
            terminateFlag = true;
        }

        @Override
        public void run() {
            super.run();
            while (!terminateFlag) {
                // The empty check and the removal happen under one lock, so no two workers take
                // the same index.
                blockTrackerLock.lock();
                if (availableBlocks.isEmpty()) {
                    blockTrackerLock.unlock();
                    return;
                }
                blockIndex = availableBlocks.removeFirst();
                blockTrackerLock.unlock();
                InputStream inputStream = null;
                RandomAccessFile randomAccessFile = null;
                try {
                    // Blocks already full, for example from a resume, are marked complete without
                    // a request.
                    if (meteorConfig.getBlocks().get(blockIndex)[1] == meteorConfig.getBlocks().get(blockIndex)[2]) {
                        blockTrackerLock.lock();
                        completedBlocks.add(blockIndex);
                        blockTrackerLock.unlock();
                        update();
                        continue;
                    }
                    HttpURLConnection httpURLConnection = (HttpURLConnection)
                            meteorConfig.getRemote().openConnection();
                    httpURLConnection.setRequestMethod(getRequestMethod() == RequestMethod.POST ? "POST" : "GET");
                    httpURLConnection.setRequestProperty("Accept", "*/*");
                    httpURLConnection.setRequestProperty("User-Agent", "Mozilla/4.0");
                    httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    for (String key : meteorConfig.getRequestHeaders().keySet()) {
                        String value = meteorConfig.getRequestHeaders().get(key);
                        httpURLConnection.setRequestProperty(key, value);
                    }
                    // The range starts after the bytes already done and its end is inclusive.
                    // Example: block {3000, 3000, 500} requests bytes=3500-5999.
                    long offsetBegin = meteorConfig.getBlocks().get(blockIndex)[0] + meteorConfig.getBlocks().get(blockIndex)[2];
                    long offsetEnd = meteorConfig.getBlocks().get(blockIndex)[0] + meteorConfig.getBlocks().get(blockIndex)[1] - 1;
                    httpURLConnection.setRequestProperty("Range",
                            "bytes=" + offsetBegin + "-" + offsetEnd);
                    // A timeout throws and goes to the retry path in the catch block.
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(5000);

                    if (getRequestMethod() == RequestMethod.POST && meteorConfig.getRequestParams().size() > 0) {
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setDoOutput(true);
                        String postData = "";
                        Iterator<String> keys = meteorConfig.getRequestParams().keySet().iterator();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            postData += key + "=" + meteorConfig.getRequestParams().get(key) + "&";
                        }
                        postData = postData.substring(0, postData.length() - 1);
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        writer.write(postData);
                        writer.flush();
                        writer.close();
                        outputStream.close();
                    }

                    int response = httpURLConnection.getResponseCode();
                    // Both a full (200) and a partial (206) response are accepted.
                    if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_PARTIAL) {
                        throw new Exception("Bad response");
                    }

                    inputStream = httpURLConnection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int incomingLength;

                    // "rwd" mode writes file content to the device on each write before returning.
                    randomAccessFile = new RandomAccessFile(mtDlFile, "rwd");
                    randomAccessFile.seek(offsetBegin + initialOffset);

                    // A server that ignores Range answers 200 with the whole resource, so the bytes
                    // before this range are read and dropped.
                    long skip = response == HttpURLConnection.HTTP_OK ? offsetBegin : 0;
                    while (skip > 0 && (incomingLength = inputStream.read(buffer, 0, (int) Math.min(1024, skip))) != -1)
                        skip -= incomingLength;

                    // The terminate flag is checked before each read, and no read goes past the
                    // block's end. A stopped worker therefore writes at most one more 1024-byte
                    // chunk.
                    while (!terminateFlag && !isBlockCompleted(blockIndex) && (incomingLength = inputStream.read(buffer, 0,
                            (int) Math.min(1024, getBlocks().get(blockIndex)[1] - getBlocks().get(blockIndex)[2]))) != -1) {
                        randomAccessFile.write(buffer, 0, incomingLength);
                        // The count grows only after the write succeeds.
                        meteorConfig.getBlocks().get(blockIndex)[2] += incomingLength;
                        updateMtDl();
                        update();
                    }
                    randomAccessFile.close();
                    inputStream.close();
                    // A terminated worker leaves its block neither queued nor complete; a later
                    // launch queues every index again.
                    if (!terminateFlag) {
                        blockTrackerLock.lock();
                        completedBlocks.add(blockIndex);
                        blockTrackerLock.unlock();
                    }
                    updateMtDl();
                    update();
                } catch (Exception e) {
                    // On failure the block's count is reset to 0 and its index is queued at the
                    // back, so any worker fetches the whole range again.
                    MeteorIO.safeClose(randomAccessFile);
                    MeteorIO.safeClose(inputStream);
                    meteorConfig.getBlocks().get(blockIndex)[2] = 0;
                    blockTrackerLock.lock();
                    availableBlocks.addLast(blockIndex);
                    // Example: with a limit of 5, the sixth failure of one block calls die.
                    if (maxBlockRetries >= 0) {
                        blockRetries.put(blockIndex, (blockRetries.containsKey(blockIndex) ? blockRetries.get(blockIndex) : 0) + 1);
                        if ((blockRetries.containsKey(blockIndex) ? blockRetries.get(blockIndex) : 0) > maxBlockRetries) {
                            die(new MtException("Worker " + workerId + ", block " + blockIndex + ": error occurred, no retries left, die"));
                        }
                    }
                    updateMtDl();
                    blockTrackerLock.unlock();
                    update();
                }
            }
        }
    }

    /**
     * Collects options for a Meteor; build() checks them and creates it.
     */
    public static class Builder {
        private File local;
        private URL remote;
        private int workerCount = DEFAULT_WORKERS;
        /**
         * 0 lets init pick a size with suggestedBlockSize.
         */
        private int blockSize = 0;
        private HashMap<String, String> requestHeaders = new HashMap<>();
        private HashMap<String, String> requestParams = new HashMap<>();
        private RequestMethod method = RequestMethod.GET;
        /**
         * Negative means no bytes are skipped.
         */
        private int skipLeadingBytes = -1;
        private byte[] leadingBytes;
        private MeteorCallback meteorCallback;
        private int maxBlockRetries = DEFAULT_MAX_BLOCK_RETRIES;
        private boolean overrideRemote = false;

        public Builder remote(URL remote) {
            this.remote = remote;
            return this;
        }

        public Builder local(File local) {
            this.local = local;
            return this;
        }

        public Builder method(RequestMethod method) {
            this.method = method;
            return this;
        }

        public Builder workerCount(int workerCount) {
            this.workerCount = workerCount;
            return this;
        }

        public Builder blockSize(int blockSize) {
            this.blockSize = blockSize;
            return this;
        }

        public Builder addRequestHeader(String field, String content) {
            this.requestHeaders.put(field, content);
            return this;
        }

        /**
         * Replaces the map instead of merging into it, so later addRequestHeader calls put into
         * the given map.
         */
        public Builder requestHeaders(HashMap<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }

        public Builder addRequestParameter(String field, String content) {
            this.requestParams.put(field, content);
            return this;
        }

        public Builder requestParameters(HashMap<String, String> requestParams) {
            this.requestParams = requestParams;
            return this;
        }

        public Builder callback(MeteorCallback meteorCallback) {
            this.meteorCallback = meteorCallback;
            return this;
        }

        public Builder maxBlockRetries(int maxRetries) {
            this.maxBlockRetries = maxRetries;
            return this;
        }

        public Builder skipLeadingBytes(int len) {
            this.skipLeadingBytes = len;
            return this;
        }

        public Builder leadingBytes(byte[] leadingBytes) {
            this.leadingBytes = leadingBytes;
            return this;
        }

        public Builder overrideRemote(boolean override) {
            this.overrideRemote = override;
            return this;
        }

        public Meteor build() {
            // validate runs before any URL rewrite.
            if (!validate(remote, local, workerCount, blockSize))
                throw new IllegalArgumentException("Builder contains incorrect options.");
            // For GET, parameters go after any existing query, joined by &. Example: a URL with
            // query a=1 and parameter b=2 gives a=1&b=2. The URI constructor with separate parts
            // quotes characters that are illegal in a query.
            if (this.method == RequestMethod.GET && this.requestParams.size() > 0) {
                URI uri = URI.create(this.remote.toExternalForm());
                String qStr = uri.getQuery() != null ? uri.getQuery() + "&" : "";
                for (String key : requestParams.keySet()) {
                    qStr += key + "=" + requestParams.get(key) + "&";
                }
                qStr = qStr.substring(0, qStr.length() - 1);
                try {
                    uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), qStr, uri.getFragment());
                    this.remote = new URL(uri.toString());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Builder contains incorrect options.");
                }
                // Cleared so the Meteor gets no parameters and sends no body for GET.
                this.requestParams.clear();
            }

            Meteor meteor = new Meteor(this.remote, this.local, this.workerCount, this.blockSize, this.requestHeaders, this.requestParams, this.method,
                    skipLeadingBytes < 0 ? -1 : skipLeadingBytes, this.leadingBytes);
            meteor.setMeteorCallback(this.meteorCallback);
            meteor.setMaxBlockRetries(this.maxBlockRetries);
            // Runs after the constructor, so this URL wins over one loaded from a saved config.
            if (this.overrideRemote) meteor.overrideRemote(this.remote);
            return meteor;
        }
    }

    /**
     * Calls come from worker threads, the launch thread and the stop thread, never from the
     * caller's thread; onUpdate fires after each chunk.
     */
    public interface MeteorCallback {
        void onUpdate(Meteor meteor, double progress);

        void onStop(Meteor meteor);

        void onError(Meteor meteor, Exception exception);

        void onComplete(Meteor meteor);
    }

    // larger files are split into more blocks per worker
    private static int suggestedBlockSize(int workerCount, long totalFileSize) {
        // The factor is the number of blocks each worker should get, growing with file size.
        // Example: 1 GiB with 4 workers uses 32, giving 1073741824 / 128 = 8388608 bytes.
        int factor;
        if (totalFileSize > 512 * 1024 * 1024)
            factor = 32;
        else if (totalFileSize > 64 * 1024 * 1024)
            factor = 16;
        else if (totalFileSize > 16 * 1024 * 1024)
            factor = 8;
        else
            factor = 4;
        // The result is truncated to int, and is at least 1. Example: 20 MiB with 4 workers uses
        // factor 8, giving 20971520 / 32 = 655360 bytes.
        return (int) Math.max(1, totalFileSize / (factor * workerCount));
    }

    /**
     * POST sends the parameters as a request body; GET has them moved into the URL by the Builder.
     */
    public enum RequestMethod {
        GET, POST
    }

}
