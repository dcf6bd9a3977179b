/*
 * Per-page stream pointer: a URL tied to a page number and cid.
 */
package com.github.prirodor.bilisound.obj.video;

public abstract class BaseVideoPtr implements SourceTraceableImpl {
    public abstract String getUrlImpl();

    public abstract int getPageIDImpl();

    public abstract long getCidImpl();
}
