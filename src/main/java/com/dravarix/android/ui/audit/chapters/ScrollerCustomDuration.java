/*
 * Extends Scroller so that every startScroll duration is multiplied by a settable factor. Each
 * constructor starts the factor at 1, which leaves durations unchanged until
 * setScrollDurationFactor is called.
 */
package com.dravarix.android.ui.audit.chapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {

    private double mScrollFactor;

    public ScrollerCustomDuration(Context context) {
        super(context);
        this.mScrollFactor = 1;
    }


    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
        this.mScrollFactor = 1;
    }

    @SuppressLint("NewApi")
    public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
        this.mScrollFactor = 1;
    }



    public void setScrollDurationFactor(double scrollFactor) {
        mScrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The result is truncated to int. A 250 ms scroll with factor 2 takes 500 ms.
        super.startScroll(startX, startY, dx, dy,  (int) (duration * mScrollFactor));
    }

}
