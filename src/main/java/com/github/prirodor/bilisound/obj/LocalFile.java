/*
 * Plain mutable record of a title, part title, page number, cid, numeric parsable ID and file
 * path. It is filled through setters and read back through getters, with no checks or defaults
 * beyond Java's zero and null.
 */
package com.github.prirodor.bilisound.obj;

public class LocalFile {
    private String title;
    private String partTitle;
    private int pageID;
    private long cid;
    /**
     * Stored as a long here, while BaseVideoInfo keeps its parsable ID as a String, so moving a
     * value between the two needs a conversion.
     */
    private long parsableID;
    private String path;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPartTitle(String partTitle) {
        this.partTitle = partTitle;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public void setPageID(int pageID) {
        this.pageID = pageID;
    }

    public void setParsableID(long parsableID) {
        this.parsableID = parsableID;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getPartTitle() {
        return partTitle;
    }

    public int getPageID() {
        return pageID;
    }

    public long getCid() {
        return cid;
    }

    public long getParsableID() {
        return parsableID;
    }

    public String getPath() {
        return path;
    }
}
