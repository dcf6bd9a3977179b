/*
 * Lets any video object report which source site it came from.
 */
package com.github.prirodor.bilisound.obj.video;

import com.github.prirodor.bilisound.client.ApiBox;

public interface SourceTraceableImpl {
    ApiBox.SourceSite getSourceSiteImpl();
}
