package com.dravarix.android.ui.audit.chapters;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * A ViewPager whose page scrolls take the platform duration times a settable factor.
 */
public class ViewPagerCustomDuration extends ViewPager {

    private ScrollerCustomDuration mScroller;

    public ViewPagerCustomDuration(Context context) {
        super(context);
        installScroller();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /**
     * ViewPager keeps its Scroller in a private field, so a ScrollerCustomDuration with ViewPager's
     * own quintic interpolator is put there by reflection.
     */
    private void installScroller() {
        mScroller = new ScrollerCustomDuration(getContext(), t -> {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        });
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, mScroller);
        } catch (ReflectiveOperationException e) {
            Timber.e(e, "Unable to set the pager's scroller.");
        }
    }

    /** Factor 2 makes scrolls take twice the platform duration. */
    public void setScrollDurationFactor(double scrollFactor) {
        mScroller.setScrollDurationFactor(scrollFactor);
    }
}
