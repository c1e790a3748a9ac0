/*
 * A swipeable list row for one plan in a sectioned FlexibleAdapter list, showing its name, tinted
 * icon, date range and, in edit mode, a delete view. The Holder supplies the front view and the
 * right-hand rear view used while swiping. Equality follows the plan, so two items holding equal
 * plans count as the same row.
 */
package com.dravarix.android.ui.planner;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Plan;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class PlanItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem> {

    private final Context mContext;
    private final Plan mPlan;
    /**
     * Edit-mode flag, false until setEditMode is called; only bindViewHolder reads it, so a change
     * shows only after the row is rebound.
     */
    private Boolean mIsEditable = false;

    public PlanItem(SectionHeaderItem header, Plan plan, Context context) {
        super(header);
        mPlan = plan;
        mContext = context;
        setSwipeable(true);
    }

    public Plan getPlan() {
        return mPlan;
    }

    /**
     * Two items are equal when they show the same plan.
     *
     * @param o the object to compare this instance with.
     * @return true if the specified object is a {@code PlanItem} with an equal plan; false otherwise
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PlanItem && mPlan.equals(((PlanItem) o).mPlan);
    }

    @Override
    public int hashCode() {
        // Hashes the plan so that hashCode stays consistent with equals.
        return mPlan.hashCode();
    }

    /**
     * Return the layout resource for this item.
     *
     * @return the layout resource.
     */
    @Override
    public int getLayoutRes() {
        return R.layout.item_plan;
    }

    /**
     * Creates the view holder for this item.
     *
     * @return a new instance of the viewHolder.
     */
    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    /**
     * Binds this item to the given viewHolder.
     *
     * @param adapter  the adapter.
     * @param holder   the viewHolder.
     * @param position the current position of this item.
     * @param payloads the list of payload
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder,
                               int position, List payloads) {
        // A plan whose audit has a non-empty name is labeled with the plan_for_audit string built
        // from that name; otherwise the plan's own name is shown.
        if (mPlan.getAudit() != null && !TextUtils.isEmpty(mPlan.getAudit().getName())) {
            ((Holder) holder).mTxvPlanName.setText(mContext.getString(R.string.plan_for_audit,
                    mPlan.getAudit().getName()));

        } else {
            ((Holder) holder).mTxvPlanName.setText(mPlan.getPlanName());
        }
        // With an icon URL, the icon is shown, loaded by Picasso and tinted white; without one it
        // is removed from the layout with GONE.
        if (!TextUtils.isEmpty(mPlan.getIconUrl())) {
            ((Holder) holder).mImvPlanIcon.setVisibility(View.VISIBLE);
            Picasso.get().load(mPlan.getIconUrl()).into(((Holder) holder).mImvPlanIcon);
            ((Holder) holder).mImvPlanIcon.setColorFilter(new PorterDuffColorFilter(mContext.getResources()
                    .getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP));
        } else {
            ((Holder) holder).mImvPlanIcon.setVisibility(View.GONE);
        }
        String startDate = mPlan.getFormattedStartDate();
        String endDate = mPlan.getFormattedEndDate();
        // The duration is hidden only when both dates are null, using INVISIBLE so its space
        // stays. If just one is missing it becomes an empty string, so a plan with only a start
        // date still shows the action_duration text with a blank end.
        if (startDate == null && endDate == null) {
            ((Holder) holder).mTxvPlanDuration.setVisibility(View.INVISIBLE);
        } else {
            ((Holder) holder).mTxvPlanDuration.setVisibility(View.VISIBLE);
            ((Holder) holder).mTxvPlanDuration.setText(mContext.getString(R.string.action_duration,
                    startDate != null ? startDate : "",
                    endDate != null ? endDate : ""));
        }
        ((Holder) holder).mDeleteView.setVisibility(mIsEditable ? View.VISIBLE : View.GONE);
    }

    public Boolean isEditable() {
        return mIsEditable;
    }

    /**
     * Stores the flag only; the delete view follows it at the next bind.
     */
    public void setEditMode(Boolean editMode) {
        mIsEditable = editMode;
    }
    /**
     * Provide a reference to the views for each data item.
     */
    private static class Holder extends FlexibleViewHolder {

        final FlexibleAdapter<IFlexible> mAdapter;
        final TextView mTxvPlanName;
        final ImageView mImvPlanIcon;
        final TextView mTxvPlanDuration;
        final TextView mTxvPlanContacts;
        final LinearLayout mItemView;
        final ViewGroup mDeleteView;
        final View mSwipeView;

        /**
         * Each child view is looked up once here so that every bind can reuse the references.
         */
        Holder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter, true);
            mAdapter = adapter;
            mItemView = view.findViewById(R.id.ll_plan_item);
            mDeleteView = view.findViewById(R.id.rl_delete);
            mSwipeView = view.findViewById(R.id.txv_swipe_delete);
            mTxvPlanName = view.findViewById(R.id.txv_plan_name);
            mImvPlanIcon = view.findViewById(R.id.imv_plan_icon);
            mTxvPlanDuration = view.findViewById(R.id.txv_plan_duration);
            mTxvPlanContacts = view.findViewById(R.id.txv_plan_contacts);
        }

        /**
         * During a swipe, mItemView moves as the front view and mSwipeView shows behind it on the
         * right.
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
    private static final float[] NEGATIVE = {
            0.0f, 0.0f, 0.0f, 0.0f, 255.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 255.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 255.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };
}
