package com.github.prirodor.bilisound.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Sizes itself to show every row at once, taking the first visible child's height as every row's
 * height.
 */
public class ExpandedListView extends ListView {
    private int lastCount = 0;
    private ViewGroup.LayoutParams layoutParams;

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Resizing only when the count changes keeps setLayoutParams from requesting a layout on
        // every draw.
        if (this.getCount() != lastCount) {
            lastCount = this.getCount();
            layoutParams = this.getLayoutParams();
            // Example: 5 items with 48px rows gives 240px. An empty list goes back to wrap_content,
            // so rows added later are laid out and drawn, and the next draw sizes them.
            layoutParams.height = lastCount > 0 ? this.getCount() * this.getChildAt(0).getHeight()
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            this.setLayoutParams(layoutParams);
        }
        super.onDraw(canvas);
    }
}
