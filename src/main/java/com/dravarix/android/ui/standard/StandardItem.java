/*
 * Shows one Standard as a list row for a FlexibleAdapter, with its logo and a check icon that
 * marks an earlier selection. When binding with a logo URL, it starts a Picasso load and then
 * waits for the first layout pass. After that pass it resizes the logo to a fixed aspect ratio and
 * sets the check icon. Without a URL it clears the image and sets the icon at once.
 */
package com.dravarix.android.ui.standard;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.models.Standard;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class StandardItem extends AbstractFlexibleItem {
    private final Standard mStandard;

    public StandardItem(Standard standard) {
        mStandard = standard;
    }

    public Standard getStandard() {
        return mStandard;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.view_standard_item;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        // Safe only because createViewHolder always builds a Holder for this item.
        final Holder holder = (Holder) viewHolder;
        // An empty or null URL skips loading and resizing.
        if (!TextUtils.isEmpty(mStandard.getLogoImageUrl())) {
            // NO_CACHE skips reading from the network cache, so each bind fetches the logo again.
            Picasso.get().load(mStandard.getLogoImageUrl()).networkPolicy(NetworkPolicy.NO_CACHE).into(holder.mStandardLogo);
            // The width is zero until layout, so sizing waits for the first global layout.
            holder.mStandardLogo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int desiredWidth = holder.mStandardLogo.getWidth();
                    // Keeps a 200:120 ratio; for example, a width of 400 px gives a height of 400
                    // * 120 / 200 = 240 px.
                    holder.mStandardLogo.getLayoutParams().height = desiredWidth * 120 / 200;
                    holder.mStandardLogo.requestLayout();
                    // Removed here so the resize runs once per bind and does not repeat on each
                    // later layout pass.
                    holder.mStandardLogo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mStandard.isPreviouslySelected()) {
                        holder.mCheckedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.mCheckedIcon.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            // Cancelling stops a load started for an earlier item bound to this recycled holder
            // from filling it later.
            Picasso.get().cancelRequest(holder.mStandardLogo);
            holder.mStandardLogo.setImageDrawable(null);
            holder.mCheckedIcon.setVisibility(mStandard.isPreviouslySelected() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static class Holder extends FlexibleViewHolder {
        final ImageView mStandardLogo;
        final ImageView mCheckedIcon;

        Holder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mStandardLogo = view.findViewById(R.id.imv_standard_logo);
            mCheckedIcon = view.findViewById(R.id.ic_standard_previous_selection);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal only when they are the same instance.
        return this == o;
    }
}
