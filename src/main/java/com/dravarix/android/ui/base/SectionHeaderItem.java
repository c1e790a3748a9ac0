/*
 * A FlexibleAdapter header item that shows a title on a drawable background. It can force the text
 * to black and can tighten padding and margins. The item holds the settings, and bindViewHolder
 * applies them to a Holder. The Holder records the layout's default text colors so that a recycled
 * view can go back to them.
 */
package com.dravarix.android.ui.base;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.dravarix.android.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SectionHeaderItem extends AbstractHeaderItem<FlexibleViewHolder> {

    private String mTitle;
    /**
     * Holds a drawable resource id used as the title background, despite the field name.
     */
    private Integer mColor;
    private boolean mRemoveMargin;
    private boolean mTextIsBlack;

    public SectionHeaderItem(String title) {
        mTitle = title;
        // Without an explicit background, the default section drawable is used. The text color and
        // margins are left as the layout defines them.
        mColor = R.drawable.bg_default_section_item;
        mRemoveMargin = false;
        setHidden(false);
        setSelectable(false);
    }

    public SectionHeaderItem(String title, @DrawableRes int backgroudRes) {
        mTitle = title;
        mColor = backgroudRes;
        mRemoveMargin = false;
        setHidden(false);
        setSelectable(false);
    }

    public SectionHeaderItem(String title, @DrawableRes int backgroudRes, boolean textIsBlack, boolean removeMargin) {
        mTitle = title;
        mColor = backgroudRes;
        mRemoveMargin = removeMargin;
        mTextIsBlack = textIsBlack;
        setHidden(false);
        setSelectable(false);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_section_header;
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    /**
     * Sets every property on each bind, because the holder may have been used before by another
     * header.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position,
                               List payloads) {
        Holder h = (Holder) holder;
        h.mTitleView.setText(mTitle);
        // Black is used when requested; otherwise the text gets the layout's original
        // color.
        if (mTextIsBlack)
            h.mTitleView.setTextColor(Color.BLACK);
        else
            h.mTitleView.setTextColor(h.mDefaultTextColors);
        // mColor is a drawable resource, so it is applied as a background resource, not as a
        // color.
        h.mTitleView.setBackgroundResource(mColor);

        if (mRemoveMargin) {
            // Padding and margins here are raw pixel values, since these setters take pixels.
            h.mTitleView.setPadding(12,0,0,0);
            // Retrieve layout parameters (that contains margin values)
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) h.mTitleView.getLayoutParams();
            // The layout params object is edited in place, so the new margins apply at the next
            // layout pass.
            marginParams.setMargins(16, 0, 0, 0);
        }

    }

    @Override
    public boolean equals(Object o) {
        // Uses identity equality: two headers with the same title still count as different items
        // in the adapter.
        return o == this;
    }

    private static class Holder extends FlexibleViewHolder {

        final TextView mTitleView;
        /**
         * Captured from the freshly inflated view, so it keeps the layout's color even after a
         * bind has set the text to black.
         */
        final ColorStateList mDefaultTextColors;

        Holder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            mTitleView = view.findViewById(R.id.txv_header);
            mDefaultTextColors = mTitleView.getTextColors();
        }

    }

}
