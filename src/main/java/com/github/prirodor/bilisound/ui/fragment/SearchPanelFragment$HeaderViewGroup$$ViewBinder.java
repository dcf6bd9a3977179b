/*
 * Fills the nine header-view fields of a SearchPanelFragment.HeaderViewGroup from an inflated
 * header layout and clears them again. bind finds each required id inside the source, failing with
 * the quoted field name if it is missing. castView turns each view into the field's type: eight
 * text views and one cover image view. unbind nulls all nine fields. The HeaderViewGroup
 * constructor binds with the inflated header, so the fields are set before the fragment writes
 * video details into them.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.github.prirodor.bilisound.R;

public class SearchPanelFragment$HeaderViewGroup$$ViewBinder<T extends SearchPanelFragment.HeaderViewGroup> implements ButterKnife.ViewBinder<T> {
    /**
     * Lookups run in id order rather than field order. The order has no effect because each pair
     * writes one field on its own.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.search_panel_video_info_author, "field 'videoInfoAuthorTextView'");
        target.videoInfoAuthorTextView = finder.castView(view, R.id.search_panel_video_info_author, "field 'videoInfoAuthorTextView'");
        view = finder.findRequiredView(source, R.id.search_panel_video_info_created_at, "field 'videoInfoCreatedAtTextView'");
        target.videoInfoCreatedAtTextView = finder.castView(view, R.id.search_panel_video_info_created_at, "field 'videoInfoCreatedAtTextView'");
        view = finder.findRequiredView(source, R.id.search_panel_video_info_danmaku, "field 'videoInfoDanmakuTextView'");
        target.videoInfoDanmakuTextView = finder.castView(view, R.id.search_panel_video_info_danmaku, "field 'videoInfoDanmakuTextView'");
        view = finder.findRequiredView(source, R.id.search_panel_video_info_description, "field 'videoInfoDescriptionTextView'");
        target.videoInfoDescriptionTextView = finder.castView(view, R.id.search_panel_video_info_description, "field 'videoInfoDescriptionTextView'");
        view = finder.findRequiredView(source, R.id.search_panel_video_info_favorites, "field 'videoInfoFavoritesTextView'");
        target.videoInfoFavoritesTextView = finder.castView(view, R.id.search_panel_video_info_favorites, "field 'videoInfoFavoritesTextView'");
        view = finder.findRequiredView(source, R.id.search_panel_video_info_play_count, "field 'videoInfoPlayCountTextView'");
        target.videoInfoPlayCountTextView = finder.castView(view, R.id.search_panel_video_info_play_count, "field 'videoInfoPlayCountTextView'");
        view = finder.findRequiredView(source, R.id.search_panel_video_info_title, "field 'videoInfoTitleTextView'");
        target.videoInfoTitleTextView = finder.castView(view, R.id.search_panel_video_info_title, "field 'videoInfoTitleTextView'");
        view = finder.findRequiredView(source, R.id.search_panel_video_info_type, "field 'videoInfoTypeTextView'");
        target.videoInfoTypeTextView = finder.castView(view, R.id.search_panel_video_info_type, "field 'videoInfoTypeTextView'");
        view = finder.findRequiredView(source, R.id.search_panel_video_info_cover, "field 'videoInfoCoverImageView'");
        target.videoInfoCoverImageView = finder.castView(view, R.id.search_panel_video_info_cover, "field 'videoInfoCoverImageView'");
    }

    /**
     * Any header write after this call would hit null, so fillVideoInfo must not run on this group
     * until it is bound again.
     */
    @Override public void unbind(T target) {
        target.videoInfoAuthorTextView = null;
        target.videoInfoCreatedAtTextView = null;
        target.videoInfoDanmakuTextView = null;
        target.videoInfoDescriptionTextView = null;
        target.videoInfoFavoritesTextView = null;
        target.videoInfoPlayCountTextView = null;
        target.videoInfoTitleTextView = null;
        target.videoInfoTypeTextView = null;
        target.videoInfoCoverImageView = null;
    }
}
