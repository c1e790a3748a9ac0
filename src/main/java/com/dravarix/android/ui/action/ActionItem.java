/*
 * A swipeable list row for one Action, grouped under a section header. bindViewHolder fills the
 * item_action layout with the name, start and end dates, requirement text, contacts and a status
 * icon. Equality and hash follow the wrapped Action. As a result, the adapter and
 * ActionDashScreen's position lookup treat two items for the same action as the same row. The
 * private Holder provides the front view and the rear delete view that the adapter's swipe moves
 * between.
 */
package com.dravarix.android.ui.action;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.ui.base.SectionHeaderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.Iterator;
import java.util.List;

public class ActionItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem> {

    private final Context mContext;
    private final Action mAction;

    public ActionItem(SectionHeaderItem header, Action action, Context context) {
        super(header);
        mAction = action;
        mContext = context;
        // Without this the adapter would not let the row be swiped, even though the screen enables
        // swiping.
        setSwipeable(true);
    }

    public Action getAction() {
        return mAction;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal when they wrap equal actions, whatever their headers.
        return obj instanceof ActionItem && mAction.equals(((ActionItem) obj).mAction);
    }

    @Override
    public int hashCode() {
        return mAction.hashCode();
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        Holder viewHolder = (Holder) holder;
        TextView txvActionHeader = viewHolder.mTxvActionHeader;
        TextView txvActionDuration = viewHolder.mTxvActionDuration;
        TextView txvActionContacts = viewHolder.mTxvActionContacts;
        TextView txvActionRequirement = viewHolder.mTxvActionRequirement;
        ImageView imvChecked = viewHolder.mImvChecked;

        txvActionHeader.setText(mAction.getName());

        String dateStart = mAction.getFormattedDateStart();
        String dateEnd = mAction.getFormattedDateEnd();
        // Missing dates become empty strings, so the format always gets two arguments. A null end
        // date gives the start date followed by an empty slot.
        txvActionDuration.setText(mContext.getString(R.string.action_duration, dateStart != null ? dateStart : "", dateEnd != null ? dateEnd : ""));
        Requirement requirement = mAction.getRequirement();
        if (requirement == null) {
            // Falls back to the raw requirement id when no Requirement object is loaded.
            txvActionRequirement.setText(mAction.getRequirementId());
        } else {
            // Label and description are joined by "- ", so label 4.1 with description Scope shows
            // "4.1- Scope".
            txvActionRequirement.setText(requirement.getLabel() + "- " + requirement.getDescription());
        }

        // Checks run in priority order: selected, then hidden status, then finished, then
        // unfinished. INVISIBLE keeps the icon's space, so the rows stay aligned.
        if (mAction.isSelected()) {
            imvChecked.setImageResource(R.drawable.ic_item_selected);
            imvChecked.setVisibility(View.VISIBLE);
        } else if (mAction.statusIsHidden()) {
            imvChecked.setVisibility(View.INVISIBLE);
        } else if (mAction.isFinished()) {
            imvChecked.setImageResource(R.drawable.ic_purchase_checked);
            imvChecked.setVisibility(View.VISIBLE);
        } else {
            imvChecked.setImageResource(R.drawable.unfinished_item);
            imvChecked.setVisibility(View.VISIBLE);
        }

        // Both null and empty lists hide the contacts line entirely.
        if(mAction.getContacts() == null || mAction.getContacts().isEmpty()) {
            txvActionContacts.setVisibility(View.GONE);
        } else {
            txvActionContacts.setVisibility(View.VISIBLE);
            String stringContacts = "";
            Iterator<Contact> iterator = mAction.getContacts().iterator();
            while(iterator.hasNext()){
                // Joins names with ", " and adds no separator after the last, so names X and Y
                // give "X, Y".
                stringContacts += iterator.next().getName();
                if(iterator.hasNext()){
                    stringContacts+=", ";
                }
            }
            txvActionContacts.setText(stringContacts);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_action;
    }

    /**
     * Looks up each row view once and provides the front view and the rear view used for swiping.
     */
    private static class Holder extends FlexibleViewHolder {

        final FlexibleAdapter<IFlexible> mAdapter;
        final View mSwipeView;
        final TextView mTxvActionHeader;

        final TextView mTxvActionDuration;
        final TextView mTxvActionContacts;
        final TextView mTxvActionRequirement;

        final ImageView mImvChecked;

        final LinearLayout mItemView;

        Holder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter, true);
            mAdapter = adapter;
            // The delete view that is revealed behind the row on a swipe.
            mSwipeView = view.findViewById(R.id.txv_swipe_delete);
            mTxvActionHeader = view.findViewById(R.id.txv_action_header);
            mTxvActionDuration = view.findViewById(R.id.txv_action_duration);
            mTxvActionContacts = view.findViewById(R.id.txv_action_contacts);
            mTxvActionRequirement = view.findViewById(R.id.txv_action_requirement);
            mItemView = view.findViewById(R.id.ll_action_item);
            mImvChecked = view.findViewById(R.id.ic_action_item_status);
        }

        @Override
        public View getFrontView() {
            // The layer that slides away when the row is swiped.
            return mItemView;
        }

        @Override
        public View getRearRightView() {
            // Shown under the front view during a left swipe.
            return mSwipeView;
        }

    }

}
