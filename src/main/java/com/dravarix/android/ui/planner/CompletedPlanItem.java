package com.dravarix.android.ui.planner;

import android.view.View;

import com.dravarix.android.R;
import com.dravarix.android.models.Plan;
import com.dravarix.android.ui.base.SectionHeaderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Section item to host completed plan header info, and completed plans
 *
 */
public class CompletedPlanItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem> {

    private final Plan mPlan;

    /**
     * Create section item for listing completed plans
     * @param header Plan item header to which this items belongs
     * @param plan Completed plan represented by this item
     */
    public CompletedPlanItem(SectionHeaderItem header, Plan plan) {
        super(header);
        mPlan = plan;
        // The holder supplies a rear swipe view, but this item is never swipeable, so that view is
        // not revealed.
        setSwipeable(false);
    }

    /**
     * Gets the plan associated with this item
     * @return Plan associated with this item
     */
    public Plan getPlan() {
        return mPlan;
    }

    /**
     * Compares items based on mPlan
     * @param inItem Object to be compared to
     * @return true if object is of type not null and mPlans are the same, or false
     */
    @Override
    public boolean equals(Object inItem) {
        // Two items are equal when their plans are equal. A null plan in this item throws here, so
        // the constructor expects a non-null plan.
        return inItem instanceof CompletedPlanItem
                && mPlan.equals(((CompletedPlanItem) inItem).mPlan);
    }

    @Override
    public int hashCode() {
        return mPlan.hashCode();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position,
                               List payloads) {
        ((Holder) holder).mItemView.setData(mPlan);
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_completed_plan;
    }

    private static class Holder extends FlexibleViewHolder {

        final FlexibleAdapter<IFlexible> mAdapter;
        final CompletedPlanItemView mItemView;
        final View mSwipeView;

        Holder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter, true);
            mAdapter = adapter;
            mItemView = view.findViewById(R.id.view_completed_plan);
            mSwipeView = view.findViewById(R.id.txv_swipe_delete);
        }

        /**
         * The completed plan view is the front layer, and the swipe-delete text behind it is the
         * right rear layer.
         */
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
