/*
 * Runs the home screen, where a typed, scanned or shared link is parsed into an aid and its result
 * is shown in a SearchResultFragment. onCreate binds views and wires the listeners and the history
 * list. Focusing the search field swaps the home decoration for the history panel, and a
 * successful search() hides home and puts the fragment in the general container. The screenState
 * field (0 home, 1 results) is read by search(), the focus listener and the back key to decide
 * what to restore. onResume reloads history, consumes a share intent once and binds the event bus,
 * which onPause unbinds.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.DonateDialog;
import com.github.prirodor.bilisound.component.ProfileStore;
import com.github.prirodor.bilisound.component.UpdateChecker;
import com.github.prirodor.bilisound.server.RemoteConfig;
import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.bilisound.ui.fragment.SearchResultFragment;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.Constants;
import com.github.prirodor.bilisound.util.QueryHistory;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.misc.CachedTypeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@LoggerTag("")
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Broadcast on the event bus by the focus listener each time the search field gains or loses
     * focus.
     */
    public static final Event focusGainedEvent = Event.create("155d82f2f20c806f2c2a2e4b2df7f43c");
    public static final Event focusLostEvent = Event.create("f56d75e8f5f1d2a56df922ae6e656183");

    /*** Views ***/

    @BindView(R.id.main_title_area)
    View mainTitleArea;

    @BindView(R.id.main_title_area_logo)
    TextView titleAreaLogo;

    @BindView(R.id.main_title_area_slogan)
    TextView titleAreaSlogan;

    @BindView(R.id.main_header_button_container)
    View headerButtonContainer;
    @BindView(R.id.main_header_button_settings)
    ImageButton headerButtonSettings;
    @BindView(R.id.main_header_button_bili_smart)
    ImageButton headerButtonBiliSmart;
    @BindView(R.id.main_header_button_task_queue)
    ImageButton headerButtonTaskQueue;
    @BindView(R.id.main_header_button_utilities)
    ImageButton headerButtonUtilities;

    @BindView(R.id.main_bschan)
    View mainBsChanImage;

    @BindView(R.id.main_search_area_card_container)
    CardView searchAreaCardContainer;

    @BindView(R.id.main_background)
    View mainHexagonBackground;

    @BindView(R.id.main_search_area_container)
    RelativeLayout searchAreaContainer;
    @BindView(R.id.main_search_area_inner_container)
    ViewGroup searchAreaInnerContainer;

    @BindView(R.id.main_search_area_edit_text)
    EditText searchAreaURLEditText;

    @BindView(R.id.main_search_area_extra_container)
    View searchAreaExtraContainer;
    @BindView(R.id.main_search_area_extra_hint)
    TextView searchAreaExtraHint;

    @BindView(R.id.main_search_area_extra_history)
    ListView searchAreaExtraHistory;

    @BindView(R.id.main_search_area_right_extra_btn_clear)
    ImageButton searchAreaRightExtraBtnClear;
    @BindView(R.id.main_search_area_right_extra_btn_scan_code)
    ImageButton searchAreaRightExtraBtnScanCode;
    @BindView(R.id.main_search_area_right_extra_logo)
    TextView searchAreaRightExtraLogo;

    @BindView(R.id.main_general_fragment_container)
    LinearLayout mainGeneralFragmentContainer;

    @BindView(R.id.main_root)
    RelativeLayout mainRootView;

    /*** Search Token ***/

    private Object searchToken = new Object();
    private Object lock = new Object();
    private Object activeToken = null;

    /**
     * Replaced by a new fragment on every successful search.
     */
    private SearchResultFragment resultFragment;
    /**
     * Text of the last successful search. It is put back when input fails to parse or when back is
     * pressed while editing in results mode, and reset to "" when back leaves results.
     */
    private String lastQuery = "";

    /*** Screen State ***/

    int screenState = 0; // 0 - normal, 1 - search

    /*** History-related ***/

    ArrayList<HashMap<String, String>> historyItems;
    /**
     * Backs the history ListView. Each map holds a single "text" key, and the list is mutated in
     * place and followed by notifyDataSetChanged rather than replaced.
     */
    SimpleAdapter historyAdapter;

    /*** Menu ***/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_item_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
            default:
        }
        // True is returned for every item, unknown ids included, so the event never reaches the
        // superclass.
        return true;
    }

    /*** onCreate ***/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, because the bound fields are looked up in the content view
        // just set.
        ButterKnife.bind(this);
        initViews();
        applyTranslucentStatusBarPatch(mainRootView);
        applyTypeface(titleAreaLogo, CachedTypeface.get("GI_Bold.otf"));
        applyTypeface(titleAreaSlogan, CachedTypeface.get("Sansita-Regular.otf"));
        applyTypeface(searchAreaRightExtraLogo, CachedTypeface.get("GI_Bold.otf"));

        // setup layout transitions

        final LayoutTransition layoutTransition = mainRootView.getLayoutTransition();
        // CHANGING is enabled so plain size changes inside the root animate too. With every start
        // delay at zero, all transitions run at once over 300 ms instead of being staggered.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.setDuration(300);
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

        searchAreaURLEditText.addTextChangedListener(searchTextWatcher);

        getLayoutInflater().inflate(R.layout.view_search_result_header, null);

        // measure height

        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // An UNSPECIFIED spec lets the container report its natural height before the first layout
        // pass has run.
        searchAreaContainer.measure(spec, spec);

        // The listener is never removed. It runs after every layout pass and copies the latest
        // measured height into the params when it changed; setting them asks for another layout.
        searchAreaContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = searchAreaContainer.getLayoutParams();
                // Without this equality check every pass would set params and request another
                // layout, so layout would never settle.
                if (params.height == searchAreaContainer.getMeasuredHeight()) return;
                params.height = searchAreaContainer.getMeasuredHeight();
                searchAreaContainer.setLayoutParams(params);
            }
        });

        // setup callbacks

        searchAreaURLEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down action of Enter is handled. Commands match only when they are the
                // whole text, case included, and the field is emptied before acting so the command
                // is not left behind. For example "#tq" opens the task queue, while any other
                // text, such as a link, goes to search(). Returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if ("#beta".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        Toast.makeText(MainActivity.this, "Beta channel is no longer available.", Toast.LENGTH_LONG).show();
                    } else if ("#utils".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        startActivity(new Intent(MainActivity.this, UtilitiesActivity.class));
                    } else if ("#st".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    } else if ("#tq".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        startActivity(new Intent(MainActivity.this, TaskQueueActivity.class));
                    } else if ("#thx".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        DonateDialog.show(MainActivity.this);
                    } else if ("#smartExtract".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        smartExtract();
                    } else {
                        search();
                    }
                    return true;
                }
                return false;
            }
        });

        searchAreaURLEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The logo shows only when unfocused with text, and the clear button only when
                // focused with text. For example focused with "av1" shows clear and hides the
                // logo.
                searchAreaRightExtraLogo.setVisibility(!hasFocus && searchAreaURLEditText.length() != 0 ?
                        View.VISIBLE : View.GONE);

                searchAreaRightExtraBtnClear.setVisibility(hasFocus && searchAreaURLEditText.length() != 0 ?
                        View.VISIBLE : View.GONE);

                // Reads the two visibilities set just above, so these statements must stay in this
                // order. The scan button shows only when the field is unfocused and empty.
                searchAreaRightExtraBtnScanCode.setVisibility(!hasFocus &&
                        !isVisible(searchAreaRightExtraLogo) &&
                        !isVisible(searchAreaRightExtraBtnClear) &&
                        searchAreaURLEditText.length() == 0 ? View.VISIBLE : View.GONE);

                if (hasFocus) {
                    EventBus.broadcast(focusGainedEvent);
                    showSearchArea();
                } else {
                    EventBus.broadcast(focusLostEvent);
                    // In results mode screenState is 1, so losing focus only hides the history
                    // panel and the home decoration stays hidden behind the results.
                    restoreHomeArea(screenState == 0);
                }
            }
        });

        headerButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });
        searchAreaRightExtraBtnScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the one onActivityResult checks.
                startActivityForResult(new Intent(MainActivity.this, CodeScannerActivity.class), 0);
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });
        headerButtonBiliSmart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BilibiliSmartActivity.class));
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });
        headerButtonTaskQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, TaskQueueActivity.class));
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });
        headerButtonUtilities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UtilitiesActivity.class));
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });
        searchAreaRightExtraBtnClear.setOnClickListener(this);

        historyItems = new ArrayList<>();
        historyAdapter = new SimpleAdapter(this, historyItems, R.layout.view_search_history, new String[]{
                "text"
        }, new int[]{
                R.id.view_search_history_textView
        });

        searchAreaExtraHistory.setAdapter(historyAdapter);
        searchAreaExtraHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // refreshHistory appends the clear entry last whenever any query exists. For
                // queries "a" and "b" the items are a, b, clear with count 3, so position 2 wipes
                // history and positions 0 and 1 re-run the stored text.
                if (position == historyAdapter.getCount() - 1) {
                    // Stores an empty JSON array under query_history, then rebuilds the list from
                    // it.
                    ProfileStore.saveProfile("query_history", "[]");
                    refreshHistory();
                } else {
                    searchAreaURLEditText.setText(historyItems.get(position).get("text"));
                    search();
                }
            }
        });

        refreshHistory();

        // When the preference was never set, the default of true turns the automatic check on.
        if (AppUtils.getPreferences().getBoolean(Constants.Pref.CHECK_UPDATE_AUTO, true)) {
            UpdateChecker.checkForUpdate(this, true);
        }

        // turn off the audiopas_ad flag
        if (AppUtils.getPreferences().getBoolean("audiopas_ad", true)) {
            // commit() writes synchronously, so the flag is false once this returns.
            AppUtils.getPreferences().edit().putBoolean("audiopas_ad", false).commit();
        }
    }

    /*** onResume ***/

    @Override
    protected void onResume() {
        super.onResume();
        // Settings can clear the stored queries while this screen is behind it.
        refreshHistory();
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                // The share is handled once; a later resume keeps what the user has searched since.
                intent.setAction(null);
                if ("text/plain".equals(type)) {
                    String shared;
                    if ((shared = intent.getStringExtra(Intent.EXTRA_TEXT)) != null) {
                        try {
                            // Only the first URL found in the shared text is searched. If
                            // extraction throws, the trace is printed and the screen stays as it
                            // was.
                            List<String> urlList = AppUtils.extractUrls(shared);
                            if (urlList.size() > 0) {
                                searchAreaURLEditText.setText(urlList.get(0));
                                // Focusing first shows the search area, and search() then clears
                                // focus once it has switched to results.
                                searchAreaURLEditText.requestFocus();
                                search();
                                AVAnalytics.onEvent(MainActivity.this, "SearchBySharing");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        AppUtils.checkStartup(this);

        AVAnalytics.onResume(this);
        // Paired with unbind in onPause, so onEvent receives events only while this screen is in
        // the foreground.
        EventBus.bind(this);
    }

    /*** onPause ***/

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        EventBus.unbind(this);
    }

    /*** History Operations ***/

    final void refreshHistory() {
        // Rebuilds the list from QueryHistory on every call. With no stored queries the count is
        // 0, so the hint shows and the list hides, and no clear entry is added.
        historyItems.clear();
        for (String s : QueryHistory.getQueries()) {
            HashMap<String, String> history = new HashMap<>();
            history.put("text", s);
            historyItems.add(history);
        }
        if (historyItems.size() > 0) {
            HashMap<String, String> clearEntry = new HashMap<>();
            clearEntry.put("text", getString(R.string.clear_search_query_history));
            historyItems.add(clearEntry);
        }
        historyAdapter.notifyDataSetChanged();
        searchAreaExtraHint.setVisibility(historyAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        searchAreaExtraHistory.setVisibility(historyAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /*** Button Interactions ***/

    @Override
    public void onClick(View v) {
        if (v.getId() == searchAreaRightExtraBtnClear.getId()) {
            // Emptying the text fires the text watcher, which then hides the clear button and the
            // logo.
            searchAreaURLEditText.setText("");
        }
    }

    /*** Code Scanner ***/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 0 with result code 0 is read. Any exception while reading the scan is
        // printed and ignored.
        if (requestCode == 0) {
            if (resultCode == 0) {
                try {
                    String scannedText = data.getStringExtra(Constants.INTENT.CODE_SCANNER_RESULT);
                    if (scannedText != null) {
                        searchAreaURLEditText.setText(scannedText);
                        AVAnalytics.onEvent(this, "SearchByQRCode");
                        // Parsed here to decide whether to search at all. A negative aid means the
                        // text was not recognised, so it is reported and the field is emptied,
                        // while a valid one goes on to search(), which parses the same text again.
                        int aid = ServerManager.parseAid(searchAreaURLEditText.getText().toString());
                        hideKeyboard();
                        if (aid < 0) {
                            Toast.makeText(this, R.string.input_format_incorrect, Toast.LENGTH_SHORT).show();
                            searchAreaURLEditText.setText("");
                        } else {
                            showSearchArea();
                            search();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*** Keyboard Manipulations ***/

    private void hideKeyboard() {
        // Hides the keyboard both by window mode and through the input method. getCurrentFocus()
        // can be null when nothing is focused, and any exception is ignored so callers go on
        // regardless.
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /*** TextWatcher callbacks ***/

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same visibility rules as the focus listener, but with focus read live. They run on
            // every edit, including setText calls made by code.
            searchAreaRightExtraLogo.setVisibility(!searchAreaURLEditText.hasFocus() && searchAreaURLEditText.length() != 0 ?
                    View.VISIBLE : View.GONE);

            searchAreaRightExtraBtnClear.setVisibility(searchAreaURLEditText.hasFocus() && searchAreaURLEditText.length() != 0 ?
                    View.VISIBLE : View.GONE);

            // Written as the inverse of the focus listener's condition, so the scan button shows
            // only when unfocused, empty and with neither the logo nor clear showing.
            searchAreaRightExtraBtnScanCode.setVisibility(searchAreaURLEditText.hasFocus() ||
                    isVisible(searchAreaRightExtraLogo) ||
                    isVisible(searchAreaRightExtraBtnClear) ||
                    searchAreaURLEditText.length() != 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /*** Search&Fragments ***/

    final int search() {
        // RemoteConfig.instance must be set before any search, or this throws. The method returns
        // 0 when results are shown and -1 when the service is suspended or the text does not
        // parse.
        if (RemoteConfig.instance == null) {
            throw new IllegalStateException("");
        }
        if (RemoteConfig.instance.serviceSuspended) {
            Toast.makeText(this, "Service is not available at this time. Please contact the developer for more information.", Toast.LENGTH_SHORT).show();
            return -1;
        }
        AVAnalytics.onEvent(MainActivity.this, "SearchInMainActivity");
        int aid = ServerManager.parseAid(searchAreaURLEditText.getText().toString());
        hideKeyboard();
        if (aid < 0) {
            Toast.makeText(this, R.string.input_format_incorrect, Toast.LENGTH_SHORT).show();
            // Puts back the last successful query, or "" if there was none, so unparsable text is
            // not left in the field.
            searchAreaURLEditText.setText(lastQuery);
        } else {
            gone(mainBsChanImage, mainTitleArea, mainHexagonBackground, headerButtonContainer);
            gone(searchAreaExtraContainer);
            QueryHistory.recordQuery(searchAreaURLEditText.getText().toString());
            refreshHistory();
            // screenState is set before clearFocus because clearing focus runs the focus listener,
            // which restores home only while screenState is 0. Reversing the two would bring the
            // title area back over the results.
            screenState = 1;
            searchAreaURLEditText.clearFocus();
            lastQuery = searchAreaURLEditText.getText().toString();
            // Clears any views left in the container before the new fragment takes it over.
            mainGeneralFragmentContainer.removeAllViews();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            resultFragment = new SearchResultFragment(aid);
            transaction.replace(R.id.main_general_fragment_container, resultFragment);
            // Allows the commit even after state has been saved, as can happen when called from
            // onActivityResult, at the cost of the transaction being absent from saved state.
            transaction.commitAllowingStateLoss();
            mainGeneralFragmentContainer.setVisibility(View.VISIBLE);
            activeToken = searchToken;
            return 0;
        }
        return -1;
    }


    /*** Smart Extract ***/

    public void smartExtract() {
        // Opens the same screen, with the same transition, as the header smart button.
        startActivity(new Intent(MainActivity.this, BilibiliSmartActivity.class));
        overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
    }

    /*** Custom Key Handlers ***/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on home clears and unfocuses the field if it is being edited, otherwise it
        // finishes. In results mode it first abandons an edit by restoring lastQuery, and a second
        // back returns home. Any other state finishes. All other keys go to the superclass.
        boolean ret;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (screenState == 0) {
                    if (searchAreaURLEditText.hasFocus()) {
                        searchAreaURLEditText.setText("");
                        hideKeyboard();
                        searchAreaURLEditText.clearFocus();
                    } else {
                        finish();
                    }
                } else if (screenState == 1) {
                    if (searchAreaURLEditText.hasFocus()) {
                        searchAreaURLEditText.setText(lastQuery);
                        hideKeyboard();
                        searchAreaURLEditText.clearFocus();
                    } else {
                        // screenState is reset before restoreHomeArea is called, so it receives
                        // true and the home decoration comes back.
                        screenState = 0;
                        lastQuery = "";
                        mainGeneralFragmentContainer.setVisibility(View.GONE);
                        searchAreaURLEditText.setText("");
                        restoreHomeArea(screenState == 0);
                    }
                } else {
                    finish();
                }
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /*** Layout Operations ***/

    private void restoreHomeArea(boolean restore) {
        // Always hides the history panel. The flag decides whether the home decoration returns,
        // and it stays hidden while results are showing.
        gone(searchAreaExtraContainer);
        if (restore) {
            visible(mainBsChanImage, mainTitleArea, mainHexagonBackground, headerButtonContainer);
        }
    }

    final void showSearchArea() {
        // The history panel takes the place of the logo, title, background and header buttons.
        visible(searchAreaExtraContainer);
        gone(mainBsChanImage, mainTitleArea, mainHexagonBackground, headerButtonContainer);
    }


    /**
     * Called for bus events while this activity is bound. The body is empty, so no event changes
     * state here.
     */
    @BindEventBus
    public void onEvent(Event event) {
    }

}
