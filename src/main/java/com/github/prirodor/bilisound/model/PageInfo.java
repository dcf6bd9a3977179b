/*
 * Holds one page's cid, page number, URL and part name.
 */
package com.github.prirodor.bilisound.model;

public final class PageInfo {
    public int cid, page;
    public String url, part;
}
