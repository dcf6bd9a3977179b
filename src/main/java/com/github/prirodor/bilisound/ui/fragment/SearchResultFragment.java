/*
 * Shows one video's details and its list of pages for a given aid, lets the user pick pages, and
 * hands the picked pages to DownloadQueue. onCreateView builds a two-column grid with a header
 * view and a placeholder view, and sizes paddings from measured layouts. It then wires the
 * selection, start, select-all and retry controls and calls loadVideo. loadVideo asks VideoFetcher
 * for the video and then, on the UI thread, either fills the header and pageList or shows the
 * failure panel. Selection lives in adapter.selectedPositions, and updateSelectionState must run
 * after each change so the start button and the select-all box stay in step with it.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.component.DownloadQueue;
import com.github.prirodor.bilisound.server.RemoteConfig;
import com.github.prirodor.bilisound.server.VideoFetcher;
import com.github.prirodor.bilisound.model.VideoInfoParser;
import com.github.prirodor.bilisound.model.PageInfo;
import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.ui.adapter.ResultAdapter;
import com.github.prirodor.bilisound.ui.activity.MainActivity;
import com.github.prirodor.cappuccino.callback.Callback1;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.util.ArrayList;
import java.util.List;

@LoggerTag("")
public class SearchResultFragment extends Fragment {
    public static final Event EVENT = Event.create("00a6d56a35799afee045b3d7bbb1e1ae");
    @BindView(R.id.search_result_progress_bar)
    View videoInfoProgressBarContainerLL;
    @BindView(R.id.search_result_video_info_container)
    View videoInfoResultContainerLL;
    @BindView(R.id.search_result_video_info_recyclerView)
    RecyclerView videoInfoRecyclerView;
    @BindView(R.id.search_result_tv_dl_n_extract)
    ImageButton startTaskButton;
    @BindView(R.id.search_result_checkbox_select_all)
    CheckBox selectAllCheckBox;
    @BindView(R.id.search_result_mask)
    View fragmentMask;

    @BindView(R.id.search_result_failed_container)
    View failedContainer;
    @BindView(R.id.search_result_failed_retry_button)
    Button failedRetryButton;

    @BindView(R.id.search_result_operations_container)
    View searchResultOperationsContainer;

    private View rootView;
    private View headerView;
    private View placeholderView;
    /**
     * Video id to load. It stays 0 when no arguments are set, and loadVideo skips fetching only
     * when the value is negative.
     */
    private int aid;
    /**
     * Both paddings are computed once in onCreateView from measured layout heights.
     */
    private int headerPadding = 0;
    private int bottomPadding = 0;

    ResultAdapter adapter;
    VideoInfoParser parser;
    /**
     * The same list instance the adapter was built with, so refilling it in place and then
     * notifying the adapter updates the grid.
     */
    List<PageInfo> pageList;
    private GridLayoutManager layoutManager;

    /**
     * Holds the header's bound views. It is created from headerView in onCreateView and filled in
     * by loadVideo's callback.
     */
    HeaderViewGroup headerViewGroup;

    public SearchResultFragment() {
    }

    /**
     * Android recreates fragments through the no-arg constructor, so aid is also kept in the
     * arguments, which onCreate reads back after recreation.
     */
    @SuppressLint("ValidFragment")
    public SearchResultFragment(int aid) {
        this.aid = aid;
        Bundle args = new Bundle();
        args.putInt("aid", aid);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores aid after the system recreates the fragment through the no-arg constructor.
        if (getArguments() != null) aid = getArguments().getInt("aid");
    }

    class HeaderViewGroup {
        @BindView(R.id.search_result_video_info_author)
        TextView videoInfoAuthorTextView;
        @BindView(R.id.search_result_video_info_created_at)
        TextView videoInfoCreatedAtTextView;
        @BindView(R.id.search_result_video_info_danmaku)
        TextView videoInfoDanmakuTextView;
        @BindView(R.id.search_result_video_info_description)
        TextView videoInfoDescriptionTextView;
        @BindView(R.id.search_result_video_info_favorites)
        TextView videoInfoFavoritesTextView;
        @BindView(R.id.search_result_video_info_play_count)
        TextView videoInfoPlayCountTextView;
        @BindView(R.id.search_result_video_info_title)
        TextView videoInfoTitleTextView;
        @BindView(R.id.search_result_video_info_type)
        TextView videoInfoTypeTextView;
        @BindView(R.id.search_result_video_info_cover)
        SimpleDraweeView videoInfoCoverDraweeView;
        @BindView(R.id.search_result_video_info_face)
        SimpleDraweeView videoInfoFaceDraweeView;
        @BindView(R.id.search_result_video_info_expand_description)
        TextView videoInfoExpandDescription;
        @BindView(R.id.search_result_video_info_video_link_block)
        View videoInfoVideoLinkBlock;

        /**
         * Fills the annotated fields through the generated binding; a view missing from the header
         * layout throws here.
         */
        public HeaderViewGroup(View view) {
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
        ButterKnife.bind(this, this.rootView);

        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());

        pageList = new ArrayList<>();
        adapter = new ResultAdapter(getActivity(), pageList);
        // The grid has two columns, and the span lookup decides which rows take the whole width.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public final int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                // View types 0 and 2 fill both columns. Every other type takes one column, so
                // those items sit two to a row.
                return (viewType == 0 || viewType == 2) ? 2 : 1;
            }
        });
        videoInfoRecyclerView.setAdapter(adapter);
        videoInfoRecyclerView.setLayoutManager(layoutManager);
        // The RecyclerView is passed only to supply layout params; the view is not attached here,
        // and the adapter places it in the list.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.view_search_result_header, videoInfoRecyclerView, false);
        placeholderView = getActivity().getLayoutInflater().inflate(R.layout.include_place_holder, null);
        headerViewGroup = new HeaderViewGroup(headerView);

        // The main activity layout is inflated here only so its search area can be measured; the
        // inflated tree is not attached anywhere.
        View mainActivityRoot = getActivity().getLayoutInflater().inflate(R.layout.activity_main, null);
        View mainSearchContainer = mainActivityRoot.findViewById(R.id.main_search_area_container);
        // UNSPECIFIED specs let each view report its natural height without any limit from a
        // parent.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mainSearchContainer.measure(spec, spec);
        searchResultOperationsContainer.measure(spec, spec);

        float padding = mainSearchContainer.getMeasuredHeight() * 0.5f;
        // Example: a 24 px status bar on KitKat or later and a 56 px search area give 24 + 28 = 52
        // px of top padding. Before KitKat the status bar part is 0, which gives 28 px.
        headerPadding = Math.round((AppUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT ? AppUtils.getStatusBarHeight() : 0) + padding);
        // Half the height of the operations bar, for example 24 px for a 48 px bar. It leaves
        // space below the last rows of the grid.
        bottomPadding = Math.round(searchResultOperationsContainer.getMeasuredHeight() * 0.5f);
        videoInfoRecyclerView.setPadding(0, headerPadding, 0, bottomPadding);

        placeholderView.setPadding(0, Math.round(searchResultOperationsContainer.getMeasuredHeight() * 0.5f), 0, 0);
        // The header gets a further quarter of the search area height on top of its own padding,
        // for example 14 px for a 56 px search area.
        headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop() +
                Math.round(mainSearchContainer.getMeasuredHeight() * 0.25f),
                headerView.getPaddingRight(), headerView.getPaddingBottom());

        adapter.headerView = headerView;
        adapter.notifyItemInserted(0);
        adapter.placeholderView = placeholderView;
        adapter.notifyDataSetChanged();

        videoInfoRecyclerView.setHasFixedSize(true);

        ResultAdapter.setSelectionListener(new ResultAdapter.SelectionListener() {
            @Override
            public final void onToggle(int index) {
                // indexOfKey is negative when index is not a key. A tap on an unselected item
                // therefore selects it, and a tap on a selected item removes it.
                if (adapter.selectedPositions.indexOfKey(index) < 0) {
                    adapter.selectedPositions.put(index, true);
                } else {
                    adapter.selectedPositions.delete(index);
                }
                // The whole list is refreshed and the controls are synced again after every
                // toggle.
                adapter.notifyDataSetChanged();
                updateSelectionState();
            }
        });

        startTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, the only result is a prompt to pick a part.
                if (adapter.selectedPositions.size() > 0) {
                    List<PageInfo> targetList;
                    // When every item is selected, the adapter supplies the list itself. Otherwise
                    // the pages are gathered in the key order of selectedPositions, and those keys
                    // are positions in adapter.items.
                    if (adapter.isAllSelected()) {
                        targetList = adapter.getSelectedItems();
                    } else {
                        targetList = new ArrayList<>();
                        for (int i = 0; i < adapter.selectedPositions.size(); i++) {
                            targetList.add(adapter.items.get(adapter.selectedPositions.keyAt(i)));
                        }
                    }
                    // parser.info comes from the last successful load. Entries for all chosen
                    // pages are queued in one call, and then the selection is cleared.
                    DownloadQueue.enqueueAll(DownloadEntry.createEntries(parser.info, targetList));
                    adapter.clearSelection();
                    Toast.makeText(getActivity(), R.string.task_added, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.select_part, Toast.LENGTH_SHORT).show();
                }
                // Runs on both branches, so the button and the checkbox match the cleared or
                // unchanged selection.
                updateSelectionState();
            }
        });

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second press on select-all clears the selection, so the box works as a toggle.
                if (adapter.isAllSelected()) adapter.clearSelection();
                else {
                    // Select every page that is not already queued
                    adapter.selectedPositions.clear();
                    int position = 0;
                    // Pages already in DownloadQueue are skipped. Example: with three pages where
                    // page 1 is queued, positions 0 and 2 are selected and position 1 is not.
                    for (PageInfo page : adapter.items) {
                        if (!DownloadQueue.containsItem(page)) {
                            adapter.selectedPositions.put(position, true);
                        }
                        position++;
                    }
                    adapter.notifyDataSetChanged();
                }
                updateSelectionState();
            }
        });

        failedRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry resets the failure panel, the selection and the checkbox before fetching
                // again.
                failedContainer.setVisibility(View.GONE);
                adapter.clearSelection();
                updateSelectionState();
                selectAllCheckBox.setChecked(false);
                loadVideo();
            }
        });

        // Syncs the controls to the empty selection before the first load starts.
        updateSelectionState();
        loadVideo();

        selectAllCheckBox.setChecked(false);

        return rootView;
    }

    /**
     * Reads only adapter state. With no selection the start button is dimmed to 0.3 alpha and
     * disabled; otherwise it is fully opaque and enabled. The checkbox follows isAllSelected.
     */
    final void updateSelectionState() {
        int n = adapter.selectedPositions.size();
        startTaskButton.setAlpha(n > 0 ? 1.0f : 0.3f);
        startTaskButton.setEnabled(n > 0);
        selectAllCheckBox.setChecked(adapter.isAllSelected());
    }

    private void loadVideo() {
        // Pending VideoFetcher requests are cancelled before each new fetch, including a fetch
        // started by a retry.
        VideoFetcher.cancelRequests();
        // A negative aid starts no request and leaves every panel as it is.
        if (aid >= 0) {
            int reqCode = VideoFetcher.fetchVideo(aid, new Callback1<VideoInfoParser>() {
                @Override
                public void onCallback(final VideoInfoParser result) {
                    // View changes in the callback are posted to the UI thread through the
                    // activity. A fragment detached before the reply, or before the post runs,
                    // shows nothing.
                    final Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            // All three panels are hidden first, and each branch below then shows
                            // the one that applies.
                            failedContainer.setVisibility(View.GONE);
                            videoInfoResultContainerLL.setVisibility(View.GONE);
                            videoInfoProgressBarContainerLL.setVisibility(View.GONE);
                            if (result != null) {
                                parser = result;
                                // Expanding removes the line limit and hides the expand control
                                // until the line check of a later load runs again.
                                headerViewGroup.videoInfoExpandDescription.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        headerViewGroup.videoInfoExpandDescription.setVisibility(View.GONE);
                                        headerViewGroup.videoInfoDescriptionTextView.setMaxLines(Integer.MAX_VALUE);
                                    }
                                });
                                headerViewGroup.videoInfoTitleTextView.setText(result.info.title);
                                headerViewGroup.videoInfoTypeTextView.setText(result.info.typeName + " AV" + result.info.aid);
                                headerViewGroup.videoInfoAuthorTextView.setText(String.format(getString(R.string.uploaded_by_author), result.info.author));
                                headerViewGroup.videoInfoCreatedAtTextView.setText(String.format(getString(R.string.uploaded_at_time), result.info.createdAt));
                                // The listener is added before setText so that it sees the layout
                                // of the new text. It waits until lineCount is non-zero, which
                                // means the text has been laid out, and then removes itself so the
                                // check runs only once. Example: 5 lines are clamped to 3 and the
                                // expand control is shown; 2 lines leave the text as it is and
                                // hide the control.
                                headerViewGroup.videoInfoDescriptionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int lineCount = headerViewGroup.videoInfoDescriptionTextView.getLineCount();
                                        if (lineCount != 0) {
                                            headerViewGroup.videoInfoDescriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            if (lineCount > 3) {
                                                headerViewGroup.videoInfoDescriptionTextView.setMaxLines(3);
                                                headerViewGroup.videoInfoExpandDescription.setVisibility(View.VISIBLE);
                                            } else {
                                                headerViewGroup.videoInfoExpandDescription.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                });
                                headerViewGroup.videoInfoDescriptionTextView.setText(result.info.description);
                                // A cover URL that RemoteConfig.isTrustedUrl rejects is handled
                                // like a failed fetch. The failure panel is shown, and the
                                // operations bar is hidden but keeps its space.
                                if (!RemoteConfig.isTrustedUrl(result.info.cover)) {
                                    videoInfoResultContainerLL.setVisibility(View.GONE);
                                    failedContainer.setVisibility(View.VISIBLE);
                                    searchResultOperationsContainer.setVisibility(View.INVISIBLE);
                                } else {
                                    ImageRequest request = ImageRequestBuilder
                                            .newBuilderWithSource(Uri.parse(result.info.cover))
                                            .build();
                                    // Passing the view's current controller lets Fresco reuse it
                                    // rather than build a new one from scratch.
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(request)
                                            .setOldController(headerViewGroup.videoInfoCoverDraweeView.getController())
                                            .build();
                                    headerViewGroup.videoInfoCoverDraweeView.setController(controller);
                                    headerViewGroup.videoInfoFaceDraweeView.setImageURI(Uri.parse(result.info.avatar));
                                    headerViewGroup.videoInfoVideoLinkBlock.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The link opens through ACTION_VIEW, so any app that
                                            // handles web URLs can take it.
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                    "http://www.bilibili.com/video/av" + result.info.aid));
                                            startActivity(i);
                                        }
                                    });
                                    // pageList is the adapter's own list, so it is refilled in
                                    // place before the adapter is notified.
                                    pageList.clear();
                                    pageList.addAll(result.pages);
                                    adapter.notifyDataSetChanged();
                                    videoInfoResultContainerLL.setVisibility(View.VISIBLE);
                                    failedContainer.setVisibility(View.GONE);
                                    searchResultOperationsContainer.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A null result shows the failure panel, and INVISIBLE keeps the
                                // operations bar's space in the layout.
                                videoInfoResultContainerLL.setVisibility(View.GONE);
                                failedContainer.setVisibility(View.VISIBLE);
                                searchResultOperationsContainer.setVisibility(View.INVISIBLE);
                            }

                            // A new result always starts with the select-all box unchecked.
                            selectAllCheckBox.setChecked(false);
                        }
                    });
                }
            });
            // These run right after the request is made, before any reply. The switch then chooses
            // between progress and failure from the returned code.
            videoInfoResultContainerLL.setVisibility(View.GONE);
            searchResultOperationsContainer.setVisibility(View.INVISIBLE);
            // Code 0 shows the spinner, and -1 or -2 show the failure panel at once. Any other
            // code leaves both panels as they were.
            switch (reqCode) {
                case 0:
                    videoInfoProgressBarContainerLL.setVisibility(View.VISIBLE);
                    failedContainer.setVisibility(View.GONE);
                    break;
                case -1:
                case -2:
                    videoInfoProgressBarContainerLL.setVisibility(View.GONE);
                    failedContainer.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus is bound only between onResume and onPause, so focus events reach onEvent only
        // while the fragment is resumed.
        EventBus.bind(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unbind(this);
    }

    @BindEventBus
    public void onEvent(Event event) {
        // focusGainedEvent shows the mask over the fragment and focusLostEvent hides it. Any other
        // event is ignored.
        if (MainActivity.focusGainedEvent.equals(event)) {
            fragmentMask.setVisibility(View.VISIBLE);
        } else if (MainActivity.focusLostEvent.equals(event)) {
            fragmentMask.setVisibility(View.GONE);
        }
    }
}
