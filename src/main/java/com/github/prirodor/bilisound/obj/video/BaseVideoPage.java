/*
 * Per-part entry of a video listing: a part title, vid, page number, cid and source type, all
 * supplied by subclasses.
 */
package com.github.prirodor.bilisound.obj.video;

public abstract class BaseVideoPage implements SourceTraceableImpl {

    public abstract String getPartTitleImpl();

    public abstract String getVidImpl();

    public abstract int getPageIDImpl();

    public abstract long getCidImpl();

    public abstract String getVideoSourceImpl();
}
