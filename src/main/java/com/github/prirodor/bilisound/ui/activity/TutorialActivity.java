/*
 * Displays the bundled HTML tutorial from the app's assets in a WebView under a toolbar with an up
 * button. Before loading the page it pads the window's decor view so the content sits clear of the
 * status bar and, where it does not overlay the content, the navigation bar. It also reports
 * resume and pause to AVAnalytics.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.util.AppUtils;

public class TutorialActivity extends BaseActivity {

    @BindView(R.id.tutorial_webview)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        setToolbarTitle(getString(R.string.tutorial));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ButterKnife.bind(this);
        // Adds system bar heights to the decor view's existing padding: the status bar height only
        // on KitKat and later, and the navigation bar height only when that bar does not overlay
        // the content.
        final View decorView = getWindow().getDecorView();
        final int left = getWindow().getDecorView().getPaddingLeft();
        final int top = getWindow().getDecorView().getPaddingTop()
                + (AppUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT ? AppUtils.getStatusBarHeight() : 0);
        final int right = getWindow().getDecorView().getPaddingRight();
        final int bottom = getWindow().getDecorView().getPaddingBottom()
                + (!AppUtils.isNavigationBarOverlay() ? AppUtils.getNavigationBarHeight() : 0);
        decorView.setPadding(left, top, right, bottom);
        webView.loadUrl("file:///android_asset/tutorial/index.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen but still falls through to the superclass handler.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }
}
