/*
 * Spaces items in a two-column grid: even positions get half the space on their right and odd ones
 * half on their left, so with space 16 the columns sit 16 apart; every item also gets the full
 * space above.
 */
package com.dravarix.android.ui.planner;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PlanItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public PlanItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getChildLayoutPosition(view) % 2 == 0) {
            outRect.right = space / 2;
        } else {
            outRect.left = space / 2;
        }
        outRect.top = space;
    }
}
