/*
 * Shows a panel that fetches details for one video address and lists its pages under a header of
 * title, type, author, counts, date, description and cover. It then queues the pages the user
 * selects. onCreateView binds the views, builds the list and its listeners, and calls sendRequest.
 * The client callback of sendRequest hands the result to fillVideoInfo, which swaps the progress
 * view for either the page list or a tap-to-retry alert. Selection lives in pagesAdapter;
 * updateCount mirrors it into the counter and the download button, and startTask pushes it onto
 * the app queue. detachSelf asks the owner, once, to remove the panel and drops the client's task.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.callback.Callback0;
import com.github.prirodor.bilisound.callback.Callback1;
import com.github.prirodor.bilisound.client.VideoInfoClient;
import com.github.prirodor.bilisound.obj.video.BaseVideoInfo;
import com.github.prirodor.bilisound.obj.video.BaseVideoPage;
import com.github.prirodor.bilisound.ui.activity.CodeScannerActivity;
import com.github.prirodor.bilisound.ui.activity.SettingsActivity;
import com.github.prirodor.bilisound.ui.adapter.VideoPageAdapter;
import com.github.prirodor.bilisound.util.Logger;
import com.github.prirodor.bilisound.util.MktoUtils;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.lang3.StringEscapeUtils;

public class SearchPanelFragment extends Fragment {
    private View rootView;
    @Bind(R.id.search_panel_top_bar)
    RelativeLayout searchPanelTopBar;
    @Bind(R.id.search_panel_bottom_bar)
    View searchPanelBottomBar;
    @Bind(R.id.search_panel_ll_select_all)
    View searchPanelSelectAll;
    @Bind(R.id.search_panel_tv_count)
    TextView searchPanelSelectedCount;
    @Bind(R.id.search_panel_tv_dl_n_extract)
    Button videoInfoBtnDlNExt;
    @Bind(R.id.search_panel_btn_close)
    ImageButton videoInfoBtnClose;

    @Bind(R.id.search_panel_btn_scan_qrcode)
    Button videoInfoBtnQRCode;

    @Bind(R.id.search_panel_progress_bar)
    MaterialProgressBar videoInfoProgressBar;
    @Bind(R.id.search_panel_video_info_listview_pages)
    ListView videoInfoPagesListView;
    @Bind(R.id.search_panel_progress_bar_container)
    View videoInfoProgressBarContainerLL;
    @Bind(R.id.search_panel_alert_container)
    View videoInfoAlertContainerLL;
    @Bind(R.id.search_panel_result_container)
    View videoInfoResultContainerLL;

    /**
     * Holds the header's views; it is created in onCreateView and written by fillVideoInfo.
     */
    private HeaderViewGroup headerViewGroup;

    private VideoPageAdapter pagesAdapter;
    private BaseVideoInfo videoInfo;
    /**
     * This is the same list object the adapter displays. fillVideoInfo clears and refills it in
     * place, so assigning a new list here would leave the adapter showing the old one.
     */
    private List<BaseVideoPage> videoPages;
    /**
     * Set by detachSelf and never reset, so the detach callback and the task drop run at most once
     * per instance.
     */
    private boolean isSelfDetached = false;
    /**
     * Address to look up. With the no-argument constructor it stays null, and sendRequest then
     * detaches the panel at once.
     */
    private String qURL;
    private Callback0 mDetachReqCallback;

    public SearchPanelFragment() {
    }

    /**
     * The owner supplies the address to query and the callback that detachSelf invokes to have the
     * panel removed.
     */
    public SearchPanelFragment(String url, Callback0 detachReqCallback) {
        qURL = url;
        mDetachReqCallback = detachReqCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_panel, container, false);
        ButterKnife.bind(this, rootView);

        // Adds the status bar height to the top padding on API 19 and above. It also adds the
        // navigation bar height to the bottom padding when the device has no hardware keys.
        rootView.setPadding(
                rootView.getPaddingLeft(), rootView.getPaddingTop() + (MktoUtils.getApiLevel() >= 19 ? MktoUtils.getStatusBarHeight() : 0),
                rootView.getPaddingRight(), rootView.getPaddingBottom() + (!MktoUtils.hasHardwareKey() ? MktoUtils.getNavBarHeight() : 0));

        // The adapter must exist before updateCount runs at the end of this method, because
        // updateCount reads its selected count.
        videoPages = new ArrayList<>();
        pagesAdapter = new VideoPageAdapter(getActivity(), videoPages);

        videoInfoBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detachSelf();
            }
        });
        // Tapping the alert shown after an empty result runs the request again.
        videoInfoAlertContainerLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });

        RelativeLayout.LayoutParams lp;

        // Match the top bar height to the toolbar height.
        lp = (RelativeLayout.LayoutParams) searchPanelTopBar.getLayoutParams();
        // A zero toolbar height leaves the layout's own top bar height in place.
        if (MktoUtils.getToolbarHeight() != 0)
            lp.height = MktoUtils.getToolbarHeight();
        searchPanelTopBar.setLayoutParams(lp);


        // The header is inflated without a parent and added before setAdapter, so it scrolls with
        // the pages as list position 0.
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.include_search_panel_header, null);
        headerViewGroup = new HeaderViewGroup(headerView);
        videoInfoPagesListView.addHeaderView(headerView);

        videoInfoPagesListView.setAdapter(pagesAdapter);
        videoInfoPagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so only positions from 1 up map to pages. For example,
                // position 3 toggles page index 2.
                if (position < 1)
                    return;
                int pageIndex = position - 1; // fix the position by using the index of header
                // A page whose cid is already in the queue cannot be selected. The user gets a
                // toast instead, and the selection is unchanged.
                if (App.getBsQueue().has(videoInfo.getVideoPagesImpl().get(pageIndex).getCidImpl())) {
                    Toast.makeText(getActivity(), R.string.task_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
                pagesAdapter.itemSelected(pageIndex);
                updateCount();
            }
        });

        videoInfoBtnQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner is started from the activity, so the activity receives the result
                // under request code 0; the panel then detaches itself.
                getActivity().startActivityForResult(new Intent(getActivity(), CodeScannerActivity.class), 0);
                detachSelf();
            }
        });

        videoInfoBtnDlNExt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTask();
            }
        });

        searchPanelSelectAll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press toggles the selection: with every page selected it clears them all,
                // otherwise it selects all. For example, with 4 pages and 2 selected, all 4 become
                // selected.
                if (pagesAdapter.getSelectedCount() == pagesAdapter.getCount()) pagesAdapter.unSelectAll();
                else pagesAdapter.selectAll(videoInfo);
                updateCount();
                return true;
            }
        });

        // Shows a count of zero and disables the download button before any data arrives.
        updateCount();

        sendRequest();

        return rootView;
    }

    class HeaderViewGroup {
        @Bind(R.id.search_panel_video_info_title)
        TextView videoInfoTitleTextView;
        @Bind(R.id.search_panel_video_info_type)
        TextView videoInfoTypeTextView;
        @Bind(R.id.search_panel_video_info_author)
        TextView videoInfoAuthorTextView;
        @Bind(R.id.search_panel_video_info_play_count)
        TextView videoInfoPlayCountTextView;
        @Bind(R.id.search_panel_video_info_danmaku)
        TextView videoInfoDanmakuTextView;
        @Bind(R.id.search_panel_video_info_favorites)
        TextView videoInfoFavoritesTextView;
        @Bind(R.id.search_panel_video_info_created_at)
        TextView videoInfoCreatedAtTextView;
        @Bind(R.id.search_panel_video_info_description)
        TextView videoInfoDescriptionTextView;
        @Bind(R.id.search_panel_video_info_cover)
        SimpleDraweeView videoInfoCoverImageView;

        public HeaderViewGroup(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Start the download task with a decision whether Wi-Fi is required by the settings.
     */
    private void startTask() {
        // The wifi_only preference counts as on when it is absent. Without Wi-Fi, the blocking
        // dialog therefore appears unless the user has turned the option off.
        if (MktoUtils.getDefaultPref().getBoolean("wifi_only", true) && !MktoUtils.isWiFiConnected()) {
            // Wi-Fi is currently disconnected
            new MaterialDialog.Builder(getActivity())
                    .cancelable(false)
                    .positiveText(R.string.open_settings)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                            // Open the settings screen
                            startActivity(new Intent(getActivity(), SettingsActivity.class));
                        }
                    }).negativeText(R.string.ui_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    materialDialog.dismiss();
                }
            }).content(R.string.alert_wifi_only)
                    .show();
        } else {
            // The selection is pushed together with the video info, then cleared and the list
            // redrawn so the marks go away. With nothing selected, only a hint toast appears.
            if (pagesAdapter.getSelectedItems().size() > 0) {
                App.getBsQueue().push(videoInfo, pagesAdapter.getSelectedItems());
                pagesAdapter.clearSelectedItemsIdx();
                pagesAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), R.string.task_added, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.select_part, Toast.LENGTH_SHORT).show();
            }
            updateCount();
        }
    }

    /**
     * Update the number of selected parts/chapters.
     */
    private void updateCount() {
        int count = pagesAdapter.getSelectedCount();
        // The count is turned into a string before formatting into x_selected; for example, 3
        // becomes "3".
        searchPanelSelectedCount.setText(String.format(getString(R.string.x_selected), count + ""));

        // Enable the download & extraction button when at least one item has been selected
        videoInfoBtnDlNExt.setTextColor(getResources().getColor(count > 0 ? R.color.bs_blue_dark : R.color.black_light));
        // Color and enabled state follow the same count > 0 test, so at 0 the button both looks
        // and acts disabled.
        videoInfoBtnDlNExt.setEnabled(count > 0);

    }

    private void sendRequest() {
        // Drops any task the client still holds before a new lookup starts or the panel detaches.
        App.getVideoInfoClient().dropTask();
        if (qURL == null) {
            detachSelf();
            return;
        }

        // The callback hides both containers and stores the result in videoInfo, which item
        // clicks, select-all and startTask read later. fillVideoInfo then decides what to show,
        // and a null result ends in the alert.
        VideoInfoClient.RetState viRet = App.getVideoInfoClient().getVideoInfo(qURL, new Callback1<BaseVideoInfo>() {
            @Override
            public <A> void onCallback(A result) {
                videoInfoAlertContainerLL.setVisibility(View.GONE);
                videoInfoResultContainerLL.setVisibility(View.GONE);
                videoInfo = (BaseVideoInfo) result;
                fillVideoInfo(videoInfo);
            }
        });

        // Until a result arrives the list is hidden. The bottom bar is made invisible rather than
        // gone, so its space in the layout is kept.
        videoInfoResultContainerLL.setVisibility(View.GONE);
        searchPanelBottomBar.setVisibility(View.INVISIBLE);

        // Only OK shows the progress bar and hides the alert. The error states just show a toast,
        // leaving the progress and alert containers as they were.
        switch (viRet) {
            case OK:
                // Show the progress bar while getting the result of video
                videoInfoProgressBarContainerLL.setVisibility(View.VISIBLE);
                videoInfoAlertContainerLL.setVisibility(View.GONE);
                break;
            case E_NO_MATCHING_TYPE:
            case E_NO_EMPTY_SERVER_LIST:
            case E_NULL:
                Toast.makeText(getActivity(), R.string.hint_search_panel_error, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void fillVideoInfo(BaseVideoInfo videoInfo) {
        // The progress bar is hidden whether or not a result came back.
        videoInfoProgressBarContainerLL.setVisibility(View.GONE);
        if (videoInfo != null) {
            // Title and description pass through HTML4 unescaping so entities such as &amp; show
            // as characters. The three counts pass through formatNumber.
            headerViewGroup.videoInfoTitleTextView.setText(StringEscapeUtils.unescapeHtml4(videoInfo.getTitleImpl()));
            headerViewGroup.videoInfoTypeTextView.setText(videoInfo.getTidAliasImpl());
            headerViewGroup.videoInfoAuthorTextView.setText(videoInfo.getAuthorImpl());
            headerViewGroup.videoInfoPlayCountTextView.setText(MktoUtils.formatNumber(videoInfo.getPlayCountImpl()));
            headerViewGroup.videoInfoDanmakuTextView.setText(MktoUtils.formatNumber(videoInfo.getReviewCountImpl()));
            headerViewGroup.videoInfoFavoritesTextView.setText(MktoUtils.formatNumber(videoInfo.getFavoriteCountImpl()));
            headerViewGroup.videoInfoCreatedAtTextView.setText(videoInfo.getCreatedAtImpl());
            headerViewGroup.videoInfoDescriptionTextView.setText(StringEscapeUtils.unescapeHtml4(videoInfo.getDescriptionImpl()));
            headerViewGroup.videoInfoCoverImageView.setImageURI(Uri.parse(videoInfo.getCoverImgUrlImpl()));

            // Refilling the shared list and notifying the adapter replaces the pages shown below
            // the header.
            videoPages.clear();
            videoPages.addAll(videoInfo.getVideoPagesImpl());
            pagesAdapter.notifyDataSetChanged();
            videoInfoResultContainerLL.setVisibility(View.VISIBLE);
            videoInfoAlertContainerLL.setVisibility(View.GONE);
            searchPanelBottomBar.setVisibility(View.VISIBLE);
        } else {
            // With no result the alert is shown, and its click listener retries sendRequest.
            videoInfoResultContainerLL.setVisibility(View.GONE);
            videoInfoAlertContainerLL.setVisibility(View.VISIBLE);
            searchPanelBottomBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by the close button, by the scan button and by sendRequest when there is no address.
     * Only the first call logs a warning, notifies the owner if a callback was given, and drops
     * the client task.
     */
    public void detachSelf() {
        if (!isSelfDetached) { // Avoid duplicated operation
            Logger.w(SearchPanelFragment.this, hashCode() + " detachSelf!");
            isSelfDetached = true;
            if (mDetachReqCallback != null)
                mDetachReqCallback.onCallback();

            App.getVideoInfoClient().dropTask();
        }
    }

}
