/*
 * A RecyclerView that draws its own status over the list: a spinning progress icon while loading,
 * and an "empty" message when the adapter has no items. An observer registered on each adapter
 * recomputes whether the text shows whenever the data changes. onDraw reads the two flags, and
 * while progress is on it asks for a redraw on every frame to keep the icon turning.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;

public class StatusRecyclerView extends RecyclerView {

    /**
     * Degrees added to the spinner's angle on each drawn frame.
     */
    private static final float ROTATE_BY = 6.f;

    private final Rect mProgressBounds = new Rect();
    private final Rect mVisibleBounds = new Rect();
    private final Paint mTextPaint = new Paint();
    /**
     * Registered with the adapter in setAdapter, and moved over whenever the adapter is replaced.
     */
    private final DataObserver mDataObserver = new DataObserver();

    private Drawable mDrawable;
    private String mEmptyText;
    private View mEmptyView;

    private int mTextOffsetTop;
    /**
     * The current spinner angle; it goes up by ROTATE_BY each frame and wraps back to zero.
     */
    private float mRotation;
    private boolean mShowProgress;
    /**
     * True only when progress is off, the adapter is missing or empty, and the empty text is
     * non-empty.
     */
    private boolean mShowText;

    public StatusRecyclerView(Context context) {
        super(context);
        initView(context);
    }

    public StatusRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StatusRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {

        mDrawable = UiUtil.getDrawableCompat(context, R.drawable.ic_progress);
        // The bounds start at the origin with the icon's size; onDraw only moves them to the
        // center, so the size never changes.
        mProgressBounds.set(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());

        // The default message is upper-cased, while text given through setEmptyText is drawn as
        // passed.
        mEmptyText = context.getString(R.string.no_items).toUpperCase();
        mTextOffsetTop = UiUtil.dpToPixels(context, 12);

        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setSubpixelText(true);
        mTextPaint.setColor(UiUtil.getColorCompat(context, R.color.colorGrayDark));
        mTextPaint.setTextSize(UiUtil.getDimensionPixels(context, R.dimen.textSmallest));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

    }

    public void setShowProgress(boolean showProgress) {
        mShowProgress = showProgress;
        // Passes false because the line below always redraws anyway.
        updateShowText(false);
        postInvalidate();
    }

    public void setEmptyText(String emptyText) {
        mEmptyText = emptyText;
        updateShowText(false);
        postInvalidate();
    }

    @Override
    public void setAdapter(Adapter adapter) {

        // Unregisters from the old adapter first, so its later changes no longer reach this view.
        if (getAdapter() != null) getAdapter().unregisterAdapterDataObserver(mDataObserver);
        if (adapter != null) adapter.registerAdapterDataObserver(mDataObserver);

        super.setAdapter(adapter);
    }

    private void updateShowText(boolean invalidate) {

        Adapter adapter = getAdapter();
        // A missing adapter counts as empty.
        boolean empty = (adapter == null || getAdapter().getItemCount() < 1);
        // Progress takes priority: the empty text never shows while loading, even when the list is
        // empty.
        boolean showText = (!mShowProgress && empty && !TextUtils.isEmpty(mEmptyText));

        // Redraws only when the flag actually changes, so a burst of adapter notifications does
        // not cause repeated redraws.
        if (mShowText != showText) {

            mShowText = showText;
            if (invalidate) postInvalidate();

        }

    }

    @Override
    public void onDraw(Canvas c) {

        super.onDraw(c);

        // Only the height of the rectangle is used, which gives the height of the part of this
        // view that is visible on screen.
        getGlobalVisibleRect(mVisibleBounds);

        int centerX = Math.abs(getWidth() / 2);
        // Centers the spinner vertically in the visible part instead of the full view height.
        int centerY = Math.abs(mVisibleBounds.height() / 2);
        // The text baseline is one text height plus a 12 dp gap below the top; for example, at
        // size 10 px and 24 px of gap it sits at 34 px.
        float y = mTextPaint.getTextSize() + mTextOffsetTop;

        if (mShowText) c.drawText(mEmptyText, centerX, y, mTextPaint);

        if (mShowProgress) {

            // Moves the icon's bounds so their center lands on (centerX, centerY), keeping the
            // width and height.
            mProgressBounds.offsetTo(centerX - mProgressBounds.width() / 2, centerY - mProgressBounds.height() / 2);
            c.save();
            // At 360 the angle still rises to 366; on the next frame it is over 360 and resets to
            // 0.
            mRotation = mRotation > 360.f ? 0 : mRotation + ROTATE_BY;
            c.rotate(mRotation, centerX, centerY);
            mDrawable.setBounds(mProgressBounds);
            mDrawable.draw(c);
            c.restore();
            // Asks for another frame right away, which keeps the spinner animating for as long as
            // mShowProgress stays true.
            postInvalidate();

        }

    }

    /**
     * Every kind of change notification leads to the same recheck, with a redraw if the empty
     * state flips.
     */
    private class DataObserver extends AdapterDataObserver {

        @Override
        public void onChanged() {
            updateShowText(true);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            updateShowText(true);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            updateShowText(true);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateShowText(true);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateShowText(true);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            updateShowText(true);
        }
    }

}
