/*
 * Represents one contact as a row in a sectioned FlexibleAdapter list, filed under a letter
 * header, and carries its own selection flag. bindViewHolder fills the row from the Contact and
 * keeps the bound views. That lets toggleSelection or setItemSelected show or hide the check mark
 * straight away; before any binding, only the flag changes. Equality and hash code follow the
 * wrapped Contact, so a list of items can detect the same contact twice.
 */
package com.dravarix.android.ui.contacts;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Contact;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.UiUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

class ContactItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem> {

    private final Contact mContact;

    /**
     * Selection lives in the item, not the view, so it survives rebinding and any adapter rebuilt
     * from the same item objects.
     */
    private boolean mIsSelected;

    /**
     * These are the views from the most recent binding, and they stay null until bindViewHolder
     * runs.
     */
    private View mItemView;
    private ImageView mImvCheckSelected;
    
    private Context mContext;

    ContactItem(SectionHeaderItem header, Contact contact, boolean isSelected, Context context) {
        super(header);
        mContact = contact;
        mIsSelected = isSelected;
        mContext = context;
    }

    public Contact getContact() {
        return mContact;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object item) {
        // Two items are equal when their contacts are equal by Contact.equals, whatever their
        // headers or selection. hashCode below matches this.
        return item instanceof ContactItem && mContact.equals(((ContactItem) item).mContact);
    }

    @Override
    public int hashCode() {
        return mContact.hashCode();
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> iFlexibleFlexibleAdapter) {
        return new Holder(view, iFlexibleFlexibleAdapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        Holder vh = (Holder) holder;


        TextView txvContactName = vh.mTxvContactName;
        TextView txvContactSurname = vh.mTxvContactSurname;

        TextView txvContactEmail = vh.mTxvContactEmail;
        mItemView = vh.mItemView;

        mImvCheckSelected = vh.mImvCheckSelected;

        txvContactName.setText(mContact.getName());
        txvContactSurname.setText(mContact.getSurName());

        // A contact without an email is shown greyed, with the email row hidden; a non-empty email
        // is shown in black. Both branches set visibility and colour because a recycled view keeps
        // the previous row's settings.
        if (TextUtils.isEmpty(mContact.getEmail())) {
            txvContactEmail.setVisibility(View.GONE);
            txvContactName.setTextColor(UiUtil.getColorCompat(mContext, R.color.grayMedium));
            txvContactSurname.setTextColor(UiUtil.getColorCompat(mContext, R.color.grayMedium));
        } else {
            txvContactEmail.setVisibility(View.VISIBLE);
            txvContactName.setTextColor(Color.BLACK);
            txvContactSurname.setTextColor(Color.BLACK);
            txvContactEmail.setText(mContact.getEmail());
        }

        // Reapplies the stored flag to the check icon of the holder just bound.
        setItemSelected(mIsSelected);
    }

    public void toggleSelection() {
        setItemSelected(!mIsSelected);
    }

    public void setItemSelected(boolean isSelected) {
        mIsSelected = isSelected;

        // Before the first binding there are no views, so only the flag changes and the icon
        // catches up at the next bind.
        if (mItemView != null && mImvCheckSelected != null) {
            if (isSelected) {
                mImvCheckSelected.setVisibility(View.VISIBLE);
            } else {
                mImvCheckSelected.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_contact;
    }

    /**
     * Looks up the row's child views once per created view, so binding does not search the layout
     * again.
     */
    private static class Holder extends FlexibleViewHolder {
        final TextView mTxvContactName;
        final TextView mTxvContactSurname;
        final TextView mTxvContactEmail;

        final ImageView mImvCheckSelected;

        final View mItemView;

        Holder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter);
            mItemView = view;
            mTxvContactSurname = view.findViewById(R.id.txv_contact_surname);
            mTxvContactName = view.findViewById(R.id.txv_contact_name);
            mTxvContactEmail = view.findViewById(R.id.txv_contact_email);
            mImvCheckSelected = view.findViewById(R.id.img_check_selected);
        }
    }
}
