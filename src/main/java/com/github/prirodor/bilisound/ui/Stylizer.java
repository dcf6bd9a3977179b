/*
 * Applies common window and view styling to one BaseActivity: status bar tinting, toolbar setup
 * and transparency, and translucent system bar flags. The instance methods work on the stored
 * activity, and several return this or the toolbar so calls can be chained. Static helpers walk a
 * view tree depth-first, either to set a typeface on every TextView or to collect all TextViews.
 * initToolbar and setTranslucentToolbar look up a Toolbar with id toolbar, so they only work once
 * the activity's layout containing it has been set.
 */
package com.github.prirodor.bilisound.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.ui.activity.BaseActivity;
import com.github.prirodor.misc.CachedTypeface;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

public class Stylizer {

    private BaseActivity activity;

    public Stylizer(BaseActivity activity) {
        this.activity = activity;
    }

    public Stylizer initStatusBarTint() {
        // Uses the primary_dark colour resource as the default tint.
        return initStatusBarTintColor(R.color.primary_dark);
    }

    public Stylizer initStatusBarTintColor(int colorRes) {
        // The translucent flags are requested only on KitKat (API 19) and later, while the tint
        // manager is set up on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(colorRes);
        // Returning this allows chaining, for example new
        // Stylizer(a).initStatusBarTint().initToolbar(title, sub).
        return this;
    }

    public Toolbar initToolbar(int titleRes, int subtitleRes) {
        // Resolves both string resources and delegates to the String overload.
        return initToolbar(activity.getResources().getString(titleRes),
                activity.getResources().getString(subtitleRes));
    }

    public Toolbar initToolbar(int titleRes, String subtitle) {
        return initToolbar(activity.getResources().getString(titleRes), subtitle);
    }

    public Toolbar initToolbar(String title, String subtitle) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        // A null subtitle leaves the toolbar's current subtitle as it is rather than clearing it.
        if (subtitle != null)
            toolbar.setSubtitle(subtitle);
        // Makes this toolbar act as the activity's support action bar.
        activity.setSupportActionBar(toolbar);
        return toolbar;
    }

    public Toolbar setTranslucentToolbar(boolean isTransparent) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Alpha 0 hides the background drawable completely and 255 makes it fully opaque; only the
        // background changes, not the toolbar's title or icons.
        toolbar.getBackground().setAlpha(isTransparent ? 0 : 255);
        return toolbar;
    }

    /**
     * Static version for any Activity; it always adds or clears the status and navigation
     * translucency flags together.
     */
    public static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        if (on) {
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Does the same flag handling as the static version, applied to this Stylizer's activity.
     */
    public void setTranslucentStatus(boolean on) {
        Window win = activity.getWindow();
        if (on) {
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Goes through the shared CachedTypeface cache, so repeated calls load the font file only once.
     */
    public static void overrideFont(Context context, View v, String pFontFileName) {
        overrideFont(context, v, CachedTypeface.get(pFontFileName));
    }

    public static void overrideFont(Context context, View v, @NonNull Typeface tf) {
        // Each recursive call has its own try, so an exception inside one subtree is printed and
        // swallowed there while the sibling views still get the typeface.
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                // Children are visited in index order, and only TextViews receive the typeface; a
                // ViewGroup itself is never changed.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFont(context, child, tf);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(tf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<TextView> findAllTextView(Context context, View v) {
        ArrayList<TextView> list = new ArrayList<>();
        try {
            // Each child's results are appended in index order, which gives a depth-first order of
            // all TextViews under v; v itself is included when it is a TextView.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    list.addAll(findAllTextView(context, child));
                }
            } else if (v instanceof TextView) {
                list.add((TextView) v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception stops the walk at this level, the TextViews gathered so far are still
        // returned.
        return list;
    }
}
