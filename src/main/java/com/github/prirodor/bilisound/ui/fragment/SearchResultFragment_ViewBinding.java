/*
 * Copies views out of an inflated layout into fields of SearchResultFragment and later clears them
 * again. The constructor looks up each view in source by its resource id and stores it on the
 * target. ButterKnife's Utils throws if a required view is missing, and the quoted field name is
 * used in that error message. unbind() must come after the constructor and may run only once,
 * because a second call finds target already null.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

public class SearchResultFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind(), and null afterwards, which is how unbind()
     * detects a repeated call.
     */
    private SearchResultFragment target;

    @UiThread
    public SearchResultFragment_ViewBinding(SearchResultFragment target, View source) {
        this.target = target;

        // The AsType variant also casts the found view to the given class, so a layout element of
        // another type fails here instead of at first use.
        target.startTaskButton = Utils.findRequiredViewAsType(source, R.id.search_result_tv_dl_n_extract, "field 'startTaskButton'", ImageButton.class);
        target.videoInfoRecyclerView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_recyclerView, "field 'videoInfoRecyclerView'", RecyclerView.class);
        // The plain variant returns an untyped View, so these fields are only shown, hidden or
        // clicked, never cast.
        target.fragmentMask = Utils.findRequiredView(source, R.id.search_result_mask, "field 'fragmentMask'");
        target.videoInfoProgressBarContainerLL = Utils.findRequiredView(source, R.id.search_result_progress_bar, "field 'videoInfoProgressBarContainerLL'");
        target.videoInfoResultContainerLL = Utils.findRequiredView(source, R.id.search_result_video_info_container, "field 'videoInfoResultContainerLL'");
        target.searchResultOperationsContainer = Utils.findRequiredView(source, R.id.search_result_operations_container, "field 'searchResultOperationsContainer'");
        target.failedContainer = Utils.findRequiredView(source, R.id.search_result_failed_container, "field 'failedContainer'");
        target.failedRetryButton = Utils.findRequiredViewAsType(source, R.id.search_result_failed_retry_button, "field 'failedRetryButton'", Button.class);
        target.selectAllCheckBox = Utils.findRequiredViewAsType(source, R.id.search_result_checkbox_select_all, "field 'selectAllCheckBox'", CheckBox.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SearchResultFragment target = this.target;
        // A second unbind() ends here with an exception and leaves the target's fields untouched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is dropped before the fields are nulled, so the binding no longer holds
        // the fragment even though the target is still used locally below.
        this.target = null;

        target.startTaskButton = null;
        target.videoInfoRecyclerView = null;
        target.fragmentMask = null;
        target.videoInfoProgressBarContainerLL = null;
        target.videoInfoResultContainerLL = null;
        target.searchResultOperationsContainer = null;
        target.failedContainer = null;
        target.failedRetryButton = null;
        target.selectAllCheckBox = null;
    }
}
