/*
 * Connects the search panel layout to a SearchPanelFragment's view fields and later drops those
 * references. bind looks up each of twelve ids inside the source with findRequiredView, which
 * fails with the quoted field description if the id is absent. castView then converts the result
 * to the field's declared type, while fields declared as plain View take the found view unchanged.
 * unbind sets the same twelve fields to null, so the fragment's view fields hold views only
 * between a bind and the following unbind.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.github.prirodor.bilisound.R;

public class SearchPanelFragment$$ViewBinder<T extends SearchPanelFragment> implements ButterKnife.ViewBinder<T> {
    /**
     * Each lookup and assignment is paired with one fragment field. A new bound field in the
     * fragment needs a matching pair here and a matching null in unbind, or the field stays null
     * or keeps a stale view.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.search_panel_tv_dl_n_extract, "field 'videoInfoBtnDlNExt'");
        target.videoInfoBtnDlNExt = finder.castView(view, R.id.search_panel_tv_dl_n_extract, "field 'videoInfoBtnDlNExt'");
        view = finder.findRequiredView(source, R.id.search_panel_btn_close, "field 'videoInfoBtnClose'");
        target.videoInfoBtnClose = finder.castView(view, R.id.search_panel_btn_close, "field 'videoInfoBtnClose'");
        view = finder.findRequiredView(source, R.id.search_panel_btn_scan_qrcode, "field 'videoInfoBtnQRCode'");
        target.videoInfoBtnQRCode = finder.castView(view, R.id.search_panel_btn_scan_qrcode, "field 'videoInfoBtnQRCode'");
        view = finder.findRequiredView(source, R.id.search_panel_progress_bar, "field 'videoInfoProgressBar'");
        target.videoInfoProgressBar = finder.castView(view, R.id.search_panel_progress_bar, "field 'videoInfoProgressBar'");
        view = finder.findRequiredView(source, R.id.search_panel_video_info_listview_pages, "field 'videoInfoPagesListView'");
        target.videoInfoPagesListView = finder.castView(view, R.id.search_panel_video_info_listview_pages, "field 'videoInfoPagesListView'");
        view = finder.findRequiredView(source, R.id.search_panel_progress_bar_container, "field 'videoInfoProgressBarContainerLL'");
        // No cast is needed because the field is declared as View; the same holds for the alert,
        // result, bottom bar and select-all containers below.
        target.videoInfoProgressBarContainerLL = view;
        view = finder.findRequiredView(source, R.id.search_panel_alert_container, "field 'videoInfoAlertContainerLL'");
        target.videoInfoAlertContainerLL = view;
        view = finder.findRequiredView(source, R.id.search_panel_result_container, "field 'videoInfoResultContainerLL'");
        target.videoInfoResultContainerLL = view;
        view = finder.findRequiredView(source, R.id.search_panel_top_bar, "field 'searchPanelTopBar'");
        target.searchPanelTopBar = finder.castView(view, R.id.search_panel_top_bar, "field 'searchPanelTopBar'");
        view = finder.findRequiredView(source, R.id.search_panel_bottom_bar, "field 'searchPanelBottomBar'");
        target.searchPanelBottomBar = view;
        view = finder.findRequiredView(source, R.id.search_panel_ll_select_all, "field 'searchPanelSelectAll'");
        target.searchPanelSelectAll = view;
        view = finder.findRequiredView(source, R.id.search_panel_tv_count, "field 'searchPanelSelectedCount'");
        target.searchPanelSelectedCount = finder.castView(view, R.id.search_panel_tv_count, "field 'searchPanelSelectedCount'");
    }

    /**
     * Clearing every field lets the views go with the layout. Any fragment code that reads one of
     * these fields after this call gets null.
     */
    @Override public void unbind(T target) {
        target.videoInfoBtnDlNExt = null;
        target.videoInfoBtnClose = null;
        target.videoInfoBtnQRCode = null;
        target.videoInfoProgressBar = null;
        target.videoInfoPagesListView = null;
        target.videoInfoProgressBarContainerLL = null;
        target.videoInfoAlertContainerLL = null;
        target.videoInfoResultContainerLL = null;
        target.searchPanelTopBar = null;
        target.searchPanelBottomBar = null;
        target.searchPanelSelectAll = null;
        target.searchPanelSelectedCount = null;
    }
}
