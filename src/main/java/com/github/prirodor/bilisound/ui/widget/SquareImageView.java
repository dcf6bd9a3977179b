/*
 * An ImageView that measures its height under the same constraints as its width, so it lays out as
 * a square driven by its width.
 */
package com.github.prirodor.bilisound.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView (Context context) {
        super(context);
    }

    public SquareImageView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This constructor calls a four-argument ImageView constructor that exists only from Lollipop
     * onward.
     */
    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    public SquareImageView (Context context, AttributeSet attrs, int defStyle,
                            int styleRes) {
        super(context, attrs, defStyle, styleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Passing the width spec twice gives the height the width's constraints, so an exact width
        // of 200px yields a 200px height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
