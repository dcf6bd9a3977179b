/*
 * A checkbox preference that first lets CheckBoxPreference bind its row normally. It then searches
 * that row for TextViews and gives any with the top bar title id the bold typeface loaded from
 * GI_Bold.otf.
 */
package com.github.prirodor.bilisound.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.ui.Stylizer;

import java.util.ArrayList;

public class TypefaceAdaptablePreference extends CheckBoxPreference {

    /**
     * The four-argument CheckBoxPreference constructor exists only from Lollipop on, hence the
     * annotation. The other constructors work on any level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TypefaceAdaptablePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TypefaceAdaptablePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TypefaceAdaptablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefaceAdaptablePreference(Context context) {
        super(context, null);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Runs after super.onBindView on every bind, because recycled rows come back with their
        // default typeface.
        ArrayList<TextView> all = Stylizer.findAllTextView(App.getInstance(), view);
        for(TextView tv : all) {
            if (tv.getId() == R.id.main_main_top_bar_title) Stylizer.overrideFont(App.getInstance(), tv, "GI_Bold.otf");
        }
    }

}
