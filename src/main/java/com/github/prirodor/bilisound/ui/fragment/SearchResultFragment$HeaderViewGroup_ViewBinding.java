/*
 * Connects the views of the search result header layout to the fields of
 * SearchResultFragment.HeaderViewGroup, and later releases them. The constructor stores the target
 * and fills each field from the source view by resource id. unbind drops the stored target and
 * then nulls every field the constructor set. An instance is built once and unbound at most once,
 * because a second unbind throws.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.prirodor.bilisound.R;

public class SearchResultFragment$HeaderViewGroup_ViewBinding implements Unbinder {
    /**
     * Holds the bound object until unbind, and is null afterwards; that null is how a repeated
     * unbind is detected.
     */
    private SearchResultFragment.HeaderViewGroup target;

    @UiThread
    public SearchResultFragment$HeaderViewGroup_ViewBinding(SearchResultFragment.HeaderViewGroup target, View source) {
        this.target = target;

        // Each lookup throws if the id is not found under source or the view is not of the
        // requested class, so a layout missing one of these views fails here rather than later
        // through a null field. The quoted field name is used in that error message.
        target.videoInfoAuthorTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_author, "field 'videoInfoAuthorTextView'", TextView.class);
        target.videoInfoCreatedAtTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_created_at, "field 'videoInfoCreatedAtTextView'", TextView.class);
        target.videoInfoDanmakuTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_danmaku, "field 'videoInfoDanmakuTextView'", TextView.class);
        target.videoInfoDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_description, "field 'videoInfoDescriptionTextView'", TextView.class);
        target.videoInfoFavoritesTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_favorites, "field 'videoInfoFavoritesTextView'", TextView.class);
        target.videoInfoPlayCountTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_play_count, "field 'videoInfoPlayCountTextView'", TextView.class);
        target.videoInfoTitleTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_title, "field 'videoInfoTitleTextView'", TextView.class);
        target.videoInfoTypeTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_type, "field 'videoInfoTypeTextView'", TextView.class);
        target.videoInfoCoverDraweeView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_cover, "field 'videoInfoCoverDraweeView'", SimpleDraweeView.class);
        target.videoInfoFaceDraweeView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_face, "field 'videoInfoFaceDraweeView'", SimpleDraweeView.class);
        target.videoInfoExpandDescription = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_expand_description, "field 'videoInfoExpandDescription'", TextView.class);
        // The link block is only needed as a plain View, so it is looked up without a type check.
        target.videoInfoVideoLinkBlock = Utils.findRequiredView(source, R.id.search_result_video_info_video_link_block, "field 'videoInfoVideoLinkBlock'");
    }

    /**
     * Subclasses that override unbind must call this implementation, as the CallSuper annotation
     * requires.
     */
    @Override
    @CallSuper
    public void unbind() {
        SearchResultFragment.HeaderViewGroup target = this.target;
        // A second call throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields removes the holder's references to the views, so the holder no longer
        // keeps them reachable after unbinding.
        target.videoInfoAuthorTextView = null;
        target.videoInfoCreatedAtTextView = null;
        target.videoInfoDanmakuTextView = null;
        target.videoInfoDescriptionTextView = null;
        target.videoInfoFavoritesTextView = null;
        target.videoInfoPlayCountTextView = null;
        target.videoInfoTitleTextView = null;
        target.videoInfoTypeTextView = null;
        target.videoInfoCoverDraweeView = null;
        target.videoInfoFaceDraweeView = null;
        target.videoInfoExpandDescription = null;
        target.videoInfoVideoLinkBlock = null;
    }
}
