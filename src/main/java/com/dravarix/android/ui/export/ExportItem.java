/*
 * Renders one export format as a row in a FlexibleAdapter list, combining the format's resources
 * with the audit's standard and the app settings store. bindViewHolder first restores the row to
 * defaults captured by the Holder, then applies per-format overrides. Audit Xpress rows depend on
 * the audit's standard and the premium flag, and PDF rows on the subscription flag. Items carry no
 * section header.
 */
package com.dravarix.android.ui.export;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.models.Audit;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class ExportItem extends AbstractSectionableItem<FlexibleViewHolder, IHeader> {
    private ExportElement mElement;
    private Audit mAudit;


    ExportItem(ExportElement element, Audit audit) {
        // Passes a null header, so the row belongs to no section.
        super(null);
        mAudit = audit;
        mElement = element;
    }

    public ExportElement getExportElement() {
        return mElement;
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        Holder h = (Holder) holder;
        Context context = h.getContentView().getContext();
        // Holders are recycled across rows, so the default row background, click listener and
        // button background are reset before any override; without this a row could keep the grey,
        // unclickable look set for an unavailable Audit Xpress export.
        h.mView.setBackground(h.mDefaultBackground);
        h.mView.setOnClickListener(h);
        h.mExportButton.setBackground(h.mDefaultButtonBackground);
        h.mExportIcon.setImageResource(mElement.mIcon);
        h.mExportText.setText(mElement.mTitle);
        h.mExportButton.setText(mElement.mButtonText);
        switch (mElement) {
            case AUDIT_EXPRESS:
                // Audit Xpress is offered only when the audit's standard allows it; the premium
                // flag then picks a green button, or a blue one relabelled with the pro pack text.
                if (mAudit.getStandard().isAuditXpressExport()) {

                    if(App.getSettingsStore().isPremiumEnabled()){
                        h.mExportButton.setBackgroundResource(R.drawable.bg_export_green);
                    }else{
                        h.mExportButton.setBackgroundResource(R.drawable.bg_export_blue);
                        h.mExportButton.setText(R.string.pro_pack);
                    }

                } else {
                    // Unavailable case: the row is greyed and its click listener removed, so the
                    // row stops handling taps.
                    h.mExportButton.setBackgroundResource(R.drawable.bg_export_unavailable);
                    h.mExportButton.setText(R.string.export_unavailable);
                    h.mView.setBackgroundResource(R.color.colorGrayLight);
                    h.mView.setOnClickListener(null);
                }
                break;
            case PDF:

                // The PDF row is always clickable; without a subscription its button turns blue
                // and shows the cloud pack text instead of the export label.
                if(App.getSettingsStore().isSubscriptionEnabled()){
                    h.mExportButton.setBackgroundResource(R.drawable.bg_export_green);
                }else{
                    h.mExportButton.setBackgroundResource(R.drawable.bg_export_blue);
                    h.mExportButton.setText(R.string.cloud_pack);
                }

                break;
        }
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_export;
    }

    private class Holder extends FlexibleViewHolder {
        final View mView;

        final ImageView mExportIcon;
        final TextView mExportText;
        final TextView mExportButton;
        final Drawable mDefaultBackground;
        final Drawable mDefaultButtonBackground;

        Holder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mView = view;
            mExportIcon = mView.findViewById(R.id.imv_export_image);
            mExportText = mView.findViewById(R.id.txv_export_text);
            mExportButton = mView.findViewById(R.id.imv_export_button);
            // Backgrounds are captured once from the inflated layout so bindViewHolder can restore
            // them on every bind.
            mDefaultBackground = mView.getBackground();
            mDefaultButtonBackground = mExportButton.getBackground();
        }
    }

}
