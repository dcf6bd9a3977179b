/*
 * Shows a bundled HTML asset in a WebView, named by the "targetAsset" intent extra and titled by
 * the "toolBarTitle" extra. The screen closes at once if either extra is missing. Leaving it
 * through the Up button or any other finish plays a custom exit animation.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.prirodor.bilisound.R;

public class WebViewActivity extends BaseActivity {
    @BindView(R.id.webview_web_view)
    WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ButterKnife.bind(this);
        // A missing intent or a missing extra ends the activity before the title or WebView is
        // touched.
        if (getIntent() == null
                || getIntent().getStringExtra("toolBarTitle") == null
                || getIntent().getStringExtra("targetAsset") == null) {
            finish();
            return;
        }
        setToolbarTitle(getIntent().getStringExtra("toolBarTitle"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("targetAsset"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation must be set right after super.finish so that it replaces the default
        // transition.
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }
}
