/*
 * Source-neutral view of a video's metadata. Each concrete subclass maps its own fields onto the
 * abstract *Impl getters, so callers can read the title, counts, pages and stream pointers without
 * knowing the site. getSourceSiteImpl reports which site that is.
 */
package com.github.prirodor.bilisound.obj.video;

import java.util.List;

public abstract class BaseVideoInfo implements SourceTraceableImpl {
    /**
     * Starts as an empty string rather than null, so getParsableID returns null only if null was
     * explicitly set.
     */
    private String parsableID = "";

    public void setParsableID(String parsableID) {
        this.parsableID = parsableID;
    }

    public String getParsableID() {
        return parsableID;
    }

    public abstract String getCoverImgUrlImpl();

    public abstract String getTitleImpl();

    public abstract String getAuthorImpl();

    public abstract String getDescriptionImpl();

    public abstract long getCoinCountImpl();

    public abstract long getReviewCountImpl();

    public abstract long getPlayCountImpl();

    public abstract long getFavoriteCountImpl();

    public abstract int getPageCountImpl();

    public abstract int getTidImpl();

    public abstract String getTidAliasImpl();

    public abstract String getCreatedAtImpl();

    public abstract List<? extends BaseVideoPtr> getVideoPtrsImpl();

    public abstract List<? extends BaseVideoPage> getVideoPagesImpl();
}
