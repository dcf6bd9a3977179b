package com.github.prirodor.bilisound.ui.activity;

import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.github.prirodor.bilisound.server.RemoteConfig;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;
import com.github.prirodor.cappuccino.ui.CappuccinoActivity;

/**
 * Common base of the app's screens. While resumed, a screen is bound to the EventBus, so the
 * screen in front is the one that shows the deprecated-version dialog when a new config arrives.
 */
public class BaseActivity extends CappuccinoActivity {

    /**
     * Broadcast by RemoteConfig each time a config parsed in full.
     */
    public static final Event EVENT_CONFIG_UPDATED = Event.create("3f81c5f450b78dc4837778cf013c4a89");

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.bind(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unbind(this);
    }

    /**
     * Named apart from the subclasses' onEvent so that it is not overridden. The config arrives on
     * a worker thread; showDeprecatedDialog shows its dialog only when the config carries the
     * DEPRECATED flag.
     */
    @BindEventBus
    public void onConfigUpdated(Event event) {
        if (EVENT_CONFIG_UPDATED.equals(event)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RemoteConfig.showDeprecatedDialog(BaseActivity.this);
                }
            });
        }
    }

    /**
     * Sets up the views every screen shares: the toolbar, when the layout has one.
     */
    public void initViews() {
        initToolbar();
    }

    /**
     * Shows title on the toolbar, setting the toolbar up as the action bar first when that was
     * not done yet.
     */
    public void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
        else
            initToolbar(title);
    }

    /**
     * Lets the layout draw under a translucent status bar and moves the content of view down by
     * the status bar's height, so nothing sits beneath it. Translucency exists from API 19 on.
     */
    public void applyTranslucentStatusBarPatch(View view) {
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            applyStatusBarTranslucent();
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + AppUtils.getStatusBarHeight(),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public void applyTypeface(TextView textView, Typeface typeface) {
        textView.setTypeface(typeface);
    }

    /**
     * Makes the status bar translucent, keeps the content below it and tints the area behind it.
     * The tint goes last: the tint manager only draws when the window is already translucent.
     */
    public void applyWindowInsets() {
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            applyTranslucentStatusBarPatch(findViewById(android.R.id.content));
            applyStatusBarTint();
        }
    }

    /**
     * Adds the navigation bar's height to the bottom padding of view when that bar overlays the
     * content, so a bar at the bottom of the screen stays clear of it.
     */
    public void applyBottomPadding(View view) {
        if (AppUtils.isNavigationBarOverlay()) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                    view.getPaddingBottom() + AppUtils.getNavigationBarHeight());
        }
    }
}
