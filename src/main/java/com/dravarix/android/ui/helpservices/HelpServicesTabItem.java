/*
 * One expandable row in a help tab's list, grouped under a section header by FlexibleAdapter. The
 * row binds the HelpItem's name and description from a nested state object, and that object's
 * expanded flag shows or hides the description and turns the arrow icon. HelpServicesView owns the
 * flags and changes them through getHelpServicesState before asking for a rebind.
 */
package com.dravarix.android.ui.helpservices;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.HelpItem;
import com.dravarix.android.ui.base.SectionHeaderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

class HelpServicesTabItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem> {
    /**
     * Inside this class the name resolves to the nested HelpServicesState below, not to the
     * package-level class of the same name.
     */
    private final HelpServicesState mHelpServicesState;

    HelpServicesTabItem(SectionHeaderItem header, HelpServicesState state) {
        super(header);
        this.mHelpServicesState = state;
    }
    HelpServicesState getHelpServicesState() {
        return mHelpServicesState;
    }
    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        Holder viewHolder = (HelpServicesTabItem.Holder) holder;
        viewHolder.mTxvHelpTitle.setText(mHelpServicesState.getHelpItem().getName());
        viewHolder.mTxvHelpDesc.setText(mHelpServicesState.getHelpItem().getDescription());
        updateIconState(mHelpServicesState.isExpanded(), viewHolder);
    }

    private void updateIconState(boolean isExpanded, HelpServicesTabItem.Holder holder) {

        // Expanded shows the description and turns the arrow 90 degrees; collapsed removes the
        // description from the layout (GONE) and sets the arrow back to 0.
        if (isExpanded) {
            holder.mTxvHelpDesc.setVisibility(View.VISIBLE);
            holder.mImvNext.setRotation(90);

        } else {
            holder.mTxvHelpDesc.setVisibility(View.GONE);
            holder.mImvNext.setRotation(0);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality means two rows for equal help items still count as different items to
        // the adapter.
        return obj == this;

    }

    private class Holder extends FlexibleViewHolder {
        final TextView mTxvHelpTitle;
        final TextView mTxvHelpDesc;
        final ImageView mImvNext;

        Holder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter, true);

            mTxvHelpTitle = itemView.findViewById(R.id.txv_help_title);
            mTxvHelpDesc = itemView.findViewById(R.id.txv_help_desc);
            mImvNext = itemView.findViewById(R.id.imv_next);

        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.view_help_tab_item;
    }

    static class HelpServicesState {
        private final HelpItem mHelpItem;
        private boolean mExpanded;

        /**
         * Leaves mExpanded at false, which is Java's default.
         */
        public HelpServicesState(HelpItem helpItem) {
            mHelpItem = helpItem;
        }

        HelpServicesState(boolean status, HelpItem helpItem) {
            mExpanded = status;
            mHelpItem = helpItem;
        }

        public void setExpanded(boolean expanded) {
            this.mExpanded = expanded;
        }

        public HelpItem getHelpItem() {
            return mHelpItem;
        }

        public boolean isExpanded() {
            return mExpanded;
        }
    }
}
