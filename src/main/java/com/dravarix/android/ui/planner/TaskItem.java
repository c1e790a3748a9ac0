/*
 * Wraps one Task as a swipeable row under a section header in a FlexibleAdapter list. The adapter
 * asks the item for its layout, builds a Holder through createViewHolder and then calls
 * bindViewHolder, which fills in the name, the date range and a finished or unfinished status
 * icon. Holder exposes the row as the front view and the delete label as the rear view that a
 * swipe reveals. Item identity rests on the wrapped task alone.
 */
package com.dravarix.android.ui.planner;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.base.SectionHeaderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

class TaskItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem> {
    private final Task mTask;
    /**
     * Used only to format the duration string while binding.
     */
    private final Context mContext;

    TaskItem(SectionHeaderItem header, Task task, Context context) {
        super(header);
        mTask = task;
        mContext = context;
        // Swiping uses the front and rear views that Holder returns.
        setSwipeable(true);
    }

    public Task getTask() {
        return mTask;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when they wrap equal tasks, whatever their header or context.
        // hashCode below uses the same task, so the two stay consistent.
        return (o instanceof TaskItem) && mTask.equals(((TaskItem)o).mTask);
    }

    @Override
    public int hashCode() {
        return mTask.hashCode();
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(
            FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        // The cast holds because createViewHolder always returns a Holder for this item.
        Holder h = (Holder)holder;
        ImageView icStatus = h.mIcStatus;
        h.mTxvTaskExplanation.setText(mTask.getName());
        // The start date fills the first placeholder of action_duration and the end date the
        // second. A missing date leaves its placeholder empty.
        String startDate = mTask.getFormattedStartDate();
        String endDate = mTask.getFormattedEndDate();
        h.mTxvTaskDuration.setText(mContext.getString(R.string.action_duration,
                startDate != null ? startDate : "",
                endDate != null ? endDate : ""));

        // Both branches set an image, so a recycled holder never keeps the previous row's icon.
        if (mTask.isFinished()) {
            icStatus.setImageResource(R.drawable.ic_purchase_checked);
        } else {
            icStatus.setImageResource(R.drawable.unfinished_item);
        }

    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_task;
    }

    private static class Holder extends FlexibleViewHolder {
        final FlexibleAdapter<IFlexible> mAdapter;
        final LinearLayout mItemView;
        final View mSwipeView;
        final TextView mTxvTaskExplanation;
        final TextView mTxvTaskDuration;
        final ImageView mIcStatus;

        Holder(View itemView, FlexibleAdapter<IFlexible> adapter) {
            super(itemView, adapter, true);
            mAdapter = adapter;
            mItemView = itemView.findViewById(R.id.ll_task_item);
            mSwipeView = itemView.findViewById(R.id.txv_swipe_delete);
            mTxvTaskExplanation = itemView.findViewById(R.id.txv_task_header);
            mTxvTaskDuration = itemView.findViewById(R.id.txv_task_duration);
            mIcStatus = itemView.findViewById(R.id.ic_task_item_status);

        }

        @Override
        public View getFrontView() {
            return mItemView;
        }

        @Override
        public View getRearRightView() {
            return mSwipeView;
        }
    }
}
