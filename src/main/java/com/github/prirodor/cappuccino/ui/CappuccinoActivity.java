/*
 * Base activity that bundles small helpers for subclasses. It shows and hides views, sets up an
 * optional toolbar as the action bar, and applies a translucent or tinted status bar. It also
 * exposes a Handler and looks up string resources. None of these helpers keeps state between calls
 * except the Handler, which is created once per activity. The toolbar helpers find their view by
 * id, so they only work after the layout containing it has been set.
 */
package com.github.prirodor.cappuccino.ui;

import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.github.prirodor.bilisound.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class CappuccinoActivity extends AppCompatActivity {
    /**
     * new Handler() binds to the looper of the constructing thread; activities are built on the
     * main thread, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    public Handler getHandler() {
        return handler;
    }

    public boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public boolean isInvisible(View view) {
        return view.getVisibility() == View.INVISIBLE;
    }

    public boolean isGone(View view) {
        return view.getVisibility() == View.GONE;
    }

    /**
     * Zero arguments do nothing; a null element throws NullPointerException partway through,
     * leaving earlier views already changed.
     */
    public void visible(View... views) {
        for (View view : views)
            view.setVisibility(View.VISIBLE);
    }

    public void invisible(View... views) {
        for (View view : views)
            view.setVisibility(View.INVISIBLE);
    }

    public void gone(View... views) {
        for (View view : views)
            view.setVisibility(View.GONE);
    }

    /**
     * Uses the activity's current title and no subtitle.
     */
    public void initToolbar() {
        initToolbar(getTitle(), null);
    }

    public void initToolbar(CharSequence title) {
        initToolbar(title, null);
    }

    /**
     * If the layout has no view with id toolbar, nothing happens and the action bar is left as it
     * was.
     */
    public void initToolbar(@NonNull CharSequence title, CharSequence subtitle) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.vic_clear_light);
            toolbar.setTitle(title);
            // A null subtitle skips the call, so any subtitle already on the toolbar stays.
            if (subtitle != null)
                toolbar.setSubtitle(subtitle);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * The translucent status flag exists only from KitKat; on older versions this does nothing.
     */
    public void applyStatusBarTranslucent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Each call creates a new SystemBarTintManager and colors the status bar tint with
     * primary_dark.
     */
    public void applyStatusBarTint() {
        SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);
        systemBarTintManager.setStatusBarTintEnabled(true);
        systemBarTintManager.setStatusBarTintResource(R.color.primary_dark);
    }

    public String string(@StringRes int resId) {
        return getString(resId);
    }

    /**
     * formatArgs are substituted into the resource text the same way String.format would
     * substitute them.
     */
    public String string(@StringRes int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }
}
