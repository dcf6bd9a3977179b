/*
 * Squashes and rebounds a view vertically with scaleY keyframes 1, 0.85, 1.05, 0.95, 1, while
 * scaleX stays at 1.
 */
package com.github.prirodor.bilisound.ui.anim;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

public class VerticalRubberBandAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", 1, 1, 1, 1, 1),
                ObjectAnimator.ofFloat(target, "scaleY", 1, 0.85f, 1.05f, 0.95f, 1)
        );
    }
}
