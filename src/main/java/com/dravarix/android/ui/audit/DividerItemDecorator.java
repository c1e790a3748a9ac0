/*
 * Draws divider lines on a RecyclerView's canvas with one drawable: a horizontal line under a
 * child and a vertical line to its right. onDraw paints beneath the child views and sets the
 * drawable's bounds again before each of the two draws per child.
 */
package com.dravarix.android.ui.audit;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The one drawable reused for every line; its intrinsic height sets the thickness of both the
 * horizontal and the vertical lines.
 */
public class DividerItemDecorator extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public DividerItemDecorator(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Visits every attached child except the last two: with 5 children, i runs from 0 to 2.
        for (int i = 0; i <= childCount - 3; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The horizontal line starts just below the child's bottom margin and spans the padded
            // width.
            int dividerTopHorizontal = child.getBottom() + params.bottomMargin;
            int dividerBottomHorizontal = dividerTopHorizontal + mDivider.getIntrinsicHeight();

            mDivider.setBounds(dividerLeft, dividerTopHorizontal, dividerRight, dividerBottomHorizontal);
            mDivider.draw(c);

            int dividerLeftVertical = child.getRight() + params.rightMargin;
            int dividerRightVertical = dividerLeftVertical + mDivider.getIntrinsicHeight();
            int dividerTopVertical = parent.getPaddingTop();
            // The vertical line runs from the top padding down to twice the child height plus
            // three bottom margins, so height 100 and margin 4 give 212.
            int dividerBottomVertical = child.getHeight() * 2 + params.bottomMargin * 3;

            mDivider.setBounds(dividerLeftVertical, dividerTopVertical, dividerRightVertical, dividerBottomVertical);
            mDivider.draw(c);
        }
    }
}
