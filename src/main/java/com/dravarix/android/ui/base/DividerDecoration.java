/*
 * Draws one- or two-pixel divider lines over the items of a RecyclerView laid out by a
 * LinearLayoutManager, and can reserve matching space between items. getItemOffsets and onDrawOver
 * ask the same three hooks (drawBeforeFirstItem, drawBetweenPositions, drawAfterLastItem), so
 * reserved gaps and drawn lines follow one rule. mSingleColor decides both the gap size (1 or 2
 * pixels) and whether the second paint's line is drawn. Subclasses override drawBetweenPositions
 * to choose which neighbouring pairs get a divider.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This item decoration handles drawing dividers for {@link RecyclerView} that uses {@link LinearLayoutManager} only.
 */
public class DividerDecoration
    extends RecyclerView.ItemDecoration
{
    /**
     * Application context, kept only so setPaddingDp can convert dp to pixels after construction.
     */
    private final Context mContext;
    /**
     * mPaint1 draws the first line and mPaint2 the line one pixel after it; both are 1-pixel
     * strokes.
     */
    private final Paint mPaint1;
    private final Paint mPaint2;
    /**
     * Pixel insets along the divider's length: mPadding1 at the left or top end, mPadding2 at the
     * right or bottom end.
     */
    private int mPadding1 = 0;
    private int mPadding2 = 0;
    /**
     * When false, getItemOffsets adds no space, so lines are drawn at item edges without room made
     * for them.
     */
    private boolean mOffsetItems = true;
    private boolean mSingleColor = false;

    /**
     * Default answer of drawBeforeFirstItem and drawAfterLastItem.
     */
    private boolean drawFrame = false;

    public DividerDecoration(Context context, @ColorInt int color, @ColorInt int color2)
    {
        mContext = context.getApplicationContext();
        mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

        mPaint1.setStyle(Paint.Style.STROKE);
        mPaint1.setStrokeWidth(1);
        mPaint1.setColor(color);

        mPaint2.setStyle(Paint.Style.STROKE);
        mPaint2.setStrokeWidth(1);
        mPaint2.setColor(color2);
    }

    public void setPaddingDp(float padding1Dps, float padding2Dps)
    {
        // Negative conversions are clamped to 0, so a divider never reaches into the parent's
        // padding.
        mPadding1 = Math.max(0, UiUtil.dpToPixels(mContext,padding1Dps));
        mPadding2 = Math.max(0, UiUtil.dpToPixels(mContext,padding2Dps));
    }

    public void setOffsetItems(boolean offsetItems)
    {
        mOffsetItems = offsetItems;
    }

    public void setSingleColor(boolean singleColor)
    {
        mSingleColor = singleColor;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        super.onDrawOver(c, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (null == adapter)
            return;
        // An empty adapter draws nothing; count also identifies the last adapter position below.
        int count = adapter.getItemCount();
        if (count < 1)
            return;

        int position;
        int childPosition;
        View child;
        ViewGroup.LayoutParams params;
        boolean firstItem, lastItem;
        int start;
        int end;
        int y;
        int y2;
        int marginBottom = 0;

        if (isVertical(parent))
        {
            // Horizontal lines span the parent's inner width less the insets, e.g. width 400,
            // padding 8 on each side, mPadding1 16 and mPadding2 0 give left 24 and right 392.
            int left = parent.getPaddingLeft() + mPadding1;
            int right = parent.getWidth()-parent.getPaddingRight() - mPadding2;

            for (position = 0; position < parent.getChildCount(); ++position)
            {
                child = parent.getChildAt(position);
                childPosition = parent.getChildAdapterPosition(child);
                // Children without an adapter position, such as items mid-removal, get no lines.
                if (RecyclerView.NO_POSITION == childPosition)
                {
                    // Don't know. Don't draw.
                    continue;
                }
                // Here firstItem means a line above this child: at position 0 only when framing,
                // otherwise whenever drawBetweenPositions allows the previous and current pair.
                firstItem = (0 == childPosition && drawBeforeFirstItem())
                                || (childPosition > 0 && drawBetweenPositions(childPosition-1,childPosition));
                // A line below the child is drawn only for the last adapter position and only when
                // framing.
                lastItem = (count-1 == childPosition && drawAfterLastItem());

                if (firstItem)
                {
                    int marginTop = 0;
                    params = child.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams)
                    {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params;
                        marginTop = marginParams.topMargin;
                        marginBottom = marginParams.bottomMargin;
                    }
                    else
                    {
                        marginBottom = 0;
                    }

                    // The line is placed at the outer edge of the top margin; the second colour
                    // goes one pixel lower.
                    y = child.getTop() - marginTop;
                    y2 = y+1;
                    c.drawLine(left,y,right,y,mPaint1);
                    if (!mSingleColor)
                        c.drawLine(left,y2,right,y2,mPaint2);
                }

                if (lastItem)
                {
                    y = child.getBottom() + marginBottom;
                    y2 = y+1;
                    c.drawLine(left,y,right,y,mPaint1);
                    if (!mSingleColor)
                        c.drawLine(left,y2,right,y2,mPaint2);
                }
            }
        }
        else
        {
            int top = parent.getPaddingTop() + mPadding1;
            // Vertical lines span the parent's inner height less the insets, mirroring the left
            // and right bounds above.
            int bottom = parent.getHeight()-parent.getPaddingBottom() - mPadding2;

            int marginRight = 0;

            for (position = 0; position < parent.getChildCount(); ++position)
            {
                child = parent.getChildAt(position);
                childPosition = parent.getChildAdapterPosition(child);
                // A child with no adapter position gets -1, which fails every test here because
                // count is at least 1, so nothing is drawn for it.
                firstItem = (0 == childPosition && drawBeforeFirstItem())
                                || (childPosition > 0 && drawBetweenPositions(childPosition-1,childPosition));
                lastItem = (count-1 == childPosition && drawAfterLastItem());

                if (firstItem)
                {
                    int marginLeft = 0;
                    params = child.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams)
                    {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params;
                        marginLeft = marginParams.leftMargin;
                        marginRight = marginParams.rightMargin;
                    }
                    else
                    {
                        marginRight = 0;
                    }

                    // The line is placed at the outer edge of the left margin; the second colour
                    // goes one pixel to the right.
                    start = child.getLeft() - marginLeft;
                    end = start+1;
                    c.drawLine(start,top,start,bottom,mPaint1);
                    if (!mSingleColor)
                        c.drawLine(end,top,end,bottom,mPaint2);
                }

                if (lastItem)
                {
                    start = child.getRight() + marginRight;
                    end = start+1;
                    c.drawLine(start,top,start,bottom,mPaint1);
                    if (!mSingleColor)
                        c.drawLine(end,top,end,bottom,mPaint2);
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        // With offsets turned off, the rect is left as the superclass set it.
        if (!mOffsetItems)
            return;

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (null == adapter)
            return;
        int itemPosition = parent.getChildAdapterPosition(view);
        if (RecyclerView.NO_POSITION == itemPosition)
            return;

        boolean draws;

        // Position 0 gets space only when framing, later positions when drawBetweenPositions
        // allows it, and the last position also gets space after it when framing.
        if (0 == itemPosition)
            draws = drawBeforeFirstItem();
        else if (itemPosition < adapter.getItemCount())
        {
            // Space before a later item follows the same pair test that onDrawOver uses for its
            // line.
            draws = drawBetweenPositions(itemPosition-1,itemPosition);
        }
        else
            draws = false;
        if (draws)
        {
            if (isVertical(parent))
                outRect.top = mSingleColor ? 1 : 2;
            else
                outRect.left = mSingleColor ? 1 : 2;
        }
        // Only the last adapter item gets trailing space, and only when drawAfterLastItem returns
        // true.
        if (itemPosition == adapter.getItemCount()-1 && drawAfterLastItem())
        {
            if (isVertical(parent))
                outRect.bottom = mSingleColor ? 1 : 2;
            else
                outRect.right = mSingleColor ? 1 : 2;
        }
    }

    /**
     * Throws IllegalStateException for any other layout manager, so a misconfigured list fails on
     * its first offset or draw pass.
     */
    private boolean isVertical(RecyclerView parent)
    {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager))
            throw new IllegalStateException("LinearLayoutManager is required.");
        LinearLayoutManager llm = (LinearLayoutManager)lm;
        return (llm.getOrientation() == RecyclerView.VERTICAL);
    }

    /**
     * Hook for subclasses; returning false for a pair removes both the gap and the line between
     * those adjacent adapter positions.
     */
    public boolean drawBetweenPositions(int topPosition, int bottomPosition)
    {
        // Subclasses can override how it works between each item.
        return true;
    }

    /**
     * Both frame hooks default to drawFrame, but a subclass may override them separately.
     */
    public boolean drawAfterLastItem()
    {
        return drawFrame;
    }

    public boolean drawBeforeFirstItem()
    {
        return drawFrame;
    }

    /**
     * Nothing is invalidated here; the change appears on the list's next layout and draw.
     */
    public void setDrawFrame(boolean drawFrame) {
        this.drawFrame = drawFrame;
    }
}
