package com.github.prirodor.bilisound.client;

public class ApiBox {

    /**
     * The site a video object was built from.
     */
    public enum SourceSite {
        BILIBILI
    }
}
