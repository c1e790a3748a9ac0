/*
 * Represents one audit as a swipeable list row under a section header and fills its progress view
 * from the audit's company, standard, requirement counts, creation date and percentage. Equality
 * and hash are taken from the audit alone, so two items for the same audit count as equal. The
 * holder shows the progress view in front and a delete view behind it, which swiping reveals.
 */
package com.dravarix.android.ui.audit.dashboard;

import android.content.Context;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Company;
import com.dravarix.android.ui.base.ProgressItemView;
import com.dravarix.android.ui.base.SectionHeaderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class AuditItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem>
{
    private final Audit mAudit;

    public AuditItem(SectionHeaderItem header, Audit audit, boolean isSwipeable)
    {
        super(header);
        mAudit = audit;
        setSwipeable(isSwipeable);
    }

    public Audit getAudit()
    {
        return mAudit;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hashCode both delegate to the audit, keeping them consistent for adapter
        // lookups.
        return o instanceof AuditItem && mAudit.equals(((AuditItem) o).mAudit);
    }

    @Override
    public int hashCode()
    {
        return mAudit.hashCode();
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter)
    {
        return new AuditItem.Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads)
    {
        ProgressItemView itemView = ((Holder) holder).mItemView;
        final Context context = itemView.getContext();

        final Company company = mAudit.getCompany();

        itemView.setTitle(mAudit.getName());
        // A missing company leaves both the company name and town null.
        itemView.setCompany(company == null ? null : company.getName());
        itemView.setTown(company == null ? null : company.getTown());
        itemView.setStandard(mAudit.getStandard().getLogoImageUrl());
        // Shows completed requirements out of all requirements of the audit's standard.
        itemView.setProgress(mAudit.getCompletedReqCount(), mAudit.getStandard().getAllReqCount());
        itemView.setDate(mAudit.getFormattedCreated());

        Double percentage = mAudit.getPercentage();

        itemView.setPercentage(context.getString(R.string.audit_percentage, mAudit.getPercentage()), mAudit.getPercentageColor(percentage));
        // A completed audit shows the final-result text; otherwise the temporary-result text.
        itemView.setResult(context.getString(mAudit.isCompleted() ? R.string.audit_final_result : R.string.audit_temporarily_result));
    }

    @Override
    @LayoutRes
    public int getLayoutRes()
    {
        return R.layout.item_audit;
    }

    private static class Holder extends FlexibleViewHolder
    {
        final FlexibleAdapter<IFlexible> mAdapter;

        final ProgressItemView mItemView;

        /**
         * The delete label behind the row, uncovered when the front view is swiped left.
         */
        final View mSwipeView;

        Holder(View view, FlexibleAdapter<IFlexible> adapter)
        {
            super(view, adapter, true);
            mAdapter = adapter;

            mItemView = view.findViewById(R.id.piv_audit_item);
            mSwipeView = view.findViewById(R.id.txv_swipe_delete);
        }

        @Override
        public View getFrontView()
        {
            return mItemView;
        }

        @Override
        public View getRearRightView()
        {
            return mSwipeView;
        }
    }
}
