/*
 * Adapts one Company to a FlexibleAdapter list row. The row uses the item_company layout, binds
 * the company name and its previously-selected flag into a CompanyItemView, and shows a rear view
 * while the row is swiped.
 */
package com.dravarix.android.ui.company;

import android.view.View;

import com.dravarix.android.R;
import com.dravarix.android.models.Company;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class CompanyItem extends AbstractFlexibleItem<FlexibleViewHolder> {
    private final Company mCompany;

    public CompanyItem(Company company) {
        mCompany = company;
        // Swiping is turned on for every row. The Holder supplies the front view and the rear view
        // that the swipe moves between.
        setSwipeable(true);
    }

    public Company getCompany() {
        return mCompany;
    }

    /**
     * Equality is by identity, so two items wrapping the same Company are still treated as
     * different by the adapter.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_company;
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        Holder h=(Holder)holder;
        CompanyItemView itemView = h.mItemView;
        itemView.setTitle(mCompany.getName());
        // The next arrow is hidden in this list, and the selection mark follows
        // isPreviouslySelected.
        itemView.setNextIconVisible(false);
        itemView.setSelected(mCompany.isPreviouslySelected());
        itemView.setGravity(15);
    }


    /**
     * Caches the row view and the swipe view, looked up once when the holder is created, so
     * binding does not search the layout again.
     */
    private static class Holder extends FlexibleViewHolder {

        final CompanyItemView mItemView;
        final View mSwipeView;
        final FlexibleAdapter<IFlexible> mAdapter;

        Holder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter);
            this.mAdapter = adapter;
            mItemView = view.findViewById(R.id.siv_company);
            mSwipeView = view.findViewById(R.id.txv_swipe_delete);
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
