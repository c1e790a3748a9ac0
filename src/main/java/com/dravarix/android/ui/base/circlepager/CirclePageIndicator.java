/*
 * Paints a row or column of page circles for an attached ViewPager and acts as that pager's
 * page-change listener. onPageScrolled, onPageSelected and onPageScrollStateChanged update the
 * current page, the scroll offset and the scroll state. onDraw reads those fields to place the
 * filled circle, and onMeasure sizes the view from the page count and radius. Each callback is
 * forwarded to an optional second listener after the indicator's own state is updated.
 */
package com.dravarix.android.ui.base.circlepager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Draws one circle per page of a ViewPager and fills the circle of the current page. With snap off
 * the filled circle follows the scroll.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius sets both the circle size and the spacing: centres are three radii apart, leaving
     * a one-radius gap between circles.
     */
    private float mRadius;
    private boolean mSnap;
    private boolean mCentered;
    private int mOrientation = LinearLayout.HORIZONTAL;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    /**
     * The last selected page. In snap mode the fill is drawn here, and it ignores scroll progress.
     */
    private int mSnapPage;
    /**
     * Fraction, from 0 up to 1, of the way from mCurrentPage to the next page during a scroll.
     */
    private float mPageOffset;
    /**
     * Read only by onPageSelected, to tell a selection made while idle from one made mid-scroll.
     */
    private int mScrollState;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintFill.setStyle(Paint.Style.FILL);
    }

    public void setFillColor(int color) {
        mPaintFill.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        mPaintStroke.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        mPaintStroke.setStrokeWidth(width);
        invalidate();
    }

    public void setPageColor(int color) {
        mPaintPage.setColor(color);
        invalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        // The measured size depends on the radius, so a new layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setSnap(boolean snap) {
        mSnap = snap;
        invalidate();
    }

    public void setCentered(boolean centered) {
        mCentered = centered;
        invalidate();
    }

    /** LinearLayout.HORIZONTAL or LinearLayout.VERTICAL. */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
    }

    /**
     * Must be called before setCurrentItem, which dereferences the pager. Both page fields start
     * at the pager's current item so the first draw is correct.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mSnapPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    /** Moves the pager to the item. */
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = mSnapPage = item;
        invalidate();
    }

    /** The listener receives the pager's callbacks after this indicator. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getCount() {
        // Without a pager or adapter the count is 0, so onDraw paints nothing and onMeasure gives
        // a long size of 0.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
        float step = mRadius * 3;
        // Offsets are circle centres along the long axis (the page direction) and the short axis.
        // Example: radius 10, padding 0, three pages give centres at 10, 40 and 70.
        float longOffset = (horizontal ? getPaddingLeft() : getPaddingTop()) + mRadius;
        float shortOffset = (horizontal ? getPaddingTop() : getPaddingLeft()) + mRadius;
        if (mCentered) {
            float longSize = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                    : getHeight() - getPaddingTop() - getPaddingBottom();
            // The row spans (count*3-1) radii. With three pages, radius 10 and a content width of
            // 200, the row is 80 wide, so the first centre moves from 10 to 10+60=70.
            longOffset += (longSize - (count * 3 - 1) * mRadius) / 2f;
        }

        // The page fill sits inside the stroke.
        float pageRadius = mRadius - mPaintStroke.getStrokeWidth() / 2f;
        for (int i = 0; i < count; i++) {
            float longPos = longOffset + i * step;
            float x = horizontal ? longPos : shortOffset;
            float y = horizontal ? shortOffset : longPos;
            canvas.drawCircle(x, y, pageRadius, mPaintPage);
            if (mPaintStroke.getStrokeWidth() > 0) {
                canvas.drawCircle(x, y, pageRadius, mPaintStroke);
            }
        }

        // Without snap the fill slides between circles: page 1 at offset 0.5 with step 30 lands at
        // 10+1.5*30=55, halfway between 40 and 70.
        float fillPos = longOffset + (mSnap ? mSnapPage : mCurrentPage + mPageOffset) * step;
        // The fill uses the full radius, so it covers the page circle and its stroke.
        canvas.drawCircle(horizontal ? fillPos : shortOffset, horizontal ? shortOffset : fillPos, mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Each circle takes 2 radii and a gap of one radius follows all but the last.
        int longSize = count == 0 ? 0 : (int) ((count * 3 - 1) * mRadius) + 1;
        int shortSize = (int) (2 * mRadius) + 1;
        if (mOrientation == LinearLayout.HORIZONTAL) {
            // resolveSize keeps the requested size unless the parent's measure spec limits or
            // fixes it.
            setMeasuredDimension(
                    resolveSize(longSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(shortSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            setMeasuredDimension(
                    resolveSize(shortSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(longSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mSnapPage = position;
        // Mid-scroll without snap, onPageScrolled keeps moving the fill, so only the snap page
        // changes here. An idle selection, such as a programmatic jump, has no scroll callbacks to
        // follow, so the fill is placed directly.
        if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mPageOffset = 0;
        }
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // No redraw is needed because the state only affects the next onPageSelected.
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
