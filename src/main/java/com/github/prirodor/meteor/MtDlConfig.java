/*
 * Holds the settings and the progress of one download as plain fields behind getters and setters,
 * so MeteorIO can write the whole object with Java serialization and read it back later.
 */
package com.github.prirodor.meteor;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state of one download that MeteorIO keeps in the ".mtdlcfg" file. Each block is {start
 * offset, length, bytes done}; an empty block list means the blocks are not allocated yet.
 */
public class MtDlConfig implements Serializable {
    /**
     * A fixed value lets files written earlier still deserialize after compatible changes to the
     * class; changing it makes older saved configs fail to load, which loadMtdlCfgFile turns into
     * null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field's type must be serializable, or saving this object fails, and MeteorIO only
     * prints that failure.
     */
    private Meteor.RequestMethod method;
    private URL remote;
    private int blockSize;
    private int workerCount;
    private long contentLength;
    private int skipLeadingBytes;
    private byte[] leadingBytes;
    /**
     * The maps and the block list start empty rather than null, so a freshly built config can be
     * filled through its getters and then saved.
     */
    private HashMap<String, String> requestHeaders = new HashMap<>();
    private HashMap<String, String> requestParams = new HashMap<>();
    private ArrayList<long[]> blocks = new ArrayList<>();

    public Meteor.RequestMethod getMethod() {
        return method;
    }

    public void setMethod(Meteor.RequestMethod method) {
        this.method = method;
    }

    public URL getRemote() {
        return remote;
    }

    public void setRemote(URL remote) {
        this.remote = remote;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public int getSkipLeadingBytes() {
        return skipLeadingBytes;
    }

    public void setSkipLeadingBytes(int skipLeadingBytes) {
        this.skipLeadingBytes = skipLeadingBytes;
    }

    public byte[] getLeadingBytes() {
        return leadingBytes;
    }

    public void setLeadingBytes(byte[] leadingBytes) {
        this.leadingBytes = leadingBytes;
    }

    public HashMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(HashMap<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public HashMap<String, String> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(HashMap<String, String> requestParams) {
        this.requestParams = requestParams;
    }

    /**
     * Returns the live list, not a copy, so changing it changes what the next save writes.
     */
    public ArrayList<long[]> getBlocks() {
        return blocks;
    }

    public void setBlocks(ArrayList<long[]> blocks) {
        this.blocks = blocks;
    }
}
