// Stand-in for io.karim:materialtabs (MaterialTabs), which is not served here: a plain row of
// tabs showing a ViewPager's page titles. A tap selects that page; the current tab is highlighted.
package io.karim;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialTabs extends LinearLayout {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public MaterialTabs(Context context) {
        this(context, null);
    }

    public MaterialTabs(Context context, AttributeSet attrs) {
        // Styling attributes the library reads from XML are not read here; attrs only reach
        // LinearLayout.
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Titles carry live counts, so they are read again whenever the adapter changes.
        pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateTabs();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                highlight(position);
                if (listener != null) listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) listener.onPageScrollStateChanged(state);
            }
        });
        updateTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void updateTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (getChildCount() != adapter.getCount()) {
            removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                final int position = i;
                TextView tab = new TextView(getContext());
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(16, 24, 16, 24);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(position);
                    }
                });
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            ((TextView) getChildAt(i)).setText(adapter.getPageTitle(i));
        }
        highlight(viewPager.getCurrentItem());
    }

    /**
     * The current tab is marked only by its selected state and by fading the others. The library
     * draws an indicator line under the current tab, while this stub draws none and ignores scroll
     * offsets.
     */
    private void highlight(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
            getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
        }
    }
}
