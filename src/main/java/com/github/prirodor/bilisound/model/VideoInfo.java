/*
 * Holds a video's metadata; pages is package-private, written by VideoInfoParser.
 */
package com.github.prirodor.bilisound.model;

public final class VideoInfo {
    int pages;
    public int aid;
    public String author, avatar, typeName, createdAt, cover, description, title;
}
