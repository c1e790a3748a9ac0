/*
 * Shows one Icon as a swipeable row under a section header in a FlexibleAdapter list, inflating
 * item_icon and binding it through the private Holder. Binding loads the icon's image from its URL
 * with Picasso. A selected icon is tinted white over a purple hexagon background.
 */
package com.dravarix.android.ui.planner;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.dravarix.android.R;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class IconItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem>{

    private static final float[] NEGATIVE = {
            -1.0f, 0     , 0     , 0, 255, // red
            0    , -1.0f, 0     , 0, 255, // green
            0    , 0     , -1.0f, 0, 255, // blue
            0    , 0     , 0     , 1, 0  // alpha
    };


    private final Icon mIcon;
    private final Context mContext;

    /**
     * The header decides which section the adapter places this row in. Marking the item swipeable
     * lets the adapter's swipe handling act on it, provided swiping is also enabled on the
     * adapter.
     */
    public IconItem(SectionHeaderItem header, Icon icon, Context context) {
        super(header);
        mIcon = icon;
        mContext = context;
        setSwipeable(true);
    }

    public Icon getmIcon() {
        return mIcon;
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        // bindViewHolder casts its holder to Holder, which relies on every holder for this item
        // being created here.
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {

        // A null or empty URL skips loading and clears the view's current image.
        // NO_CACHE skips the disk cache, so each bind refetches from the network.
        if (!TextUtils.isEmpty(mIcon.getUrl())) {
            Picasso.get()
                    .load(mIcon.getUrl())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(((Holder) holder).mIconView);
        } else {
            // Cancelling first stops a load still running from an earlier bind of this recycled
            // view from landing after the image has been cleared.
            Picasso.get().cancelRequest(((Holder) holder).mIconView);
            ((Holder) holder).mIconView.setImageDrawable(null);
        }

        // Both branches set the filter and the background, because a recycled holder may still
        // show the selected look of an earlier item. SRC_ATOP paints white only where the image
        // has opaque pixels, so the icon's shape is kept.
        if (mIcon.ismIsSelected()) {
            ((Holder) holder).mIconView.setColorFilter(
                    new PorterDuffColorFilter(mContext.getResources().getColor(R.color.colorWhite),  PorterDuff.Mode.SRC_ATOP));
            ((Holder) holder).mBackground.setBackground(ContextCompat.getDrawable(mContext,R.drawable.purple_hexagon));
        } else {
            ((Holder) holder).mIconView.setColorFilter(null);
            ((Holder) holder).mBackground.setBackground(null);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Uses identity, so two IconItems wrapping the same Icon are never equal, and list lookups
        // that use equals find only the same instance; since hashCode is inherited from Object,
        // the two stay consistent.
        return this == o;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_icon;
    }


    private static class Holder extends FlexibleViewHolder{

        /**
         * Both views are looked up once when the holder is created, so each bind reuses them
         * without calling findViewById again.
         */
        final ImageView mIconView;
        final LinearLayout mBackground;

        Holder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter, true);
            mIconView = view.findViewById(R.id.imv_icon_item);
            mBackground = view.findViewById(R.id.ll_icon_item);

        }
    }

}
