/*
 * Shows a ribbon image chosen by IABType and, on click, opens the pricing screen for that type.
 * initView inflates the layout and caches the ribbon image view. setIABType then stores the type
 * and swaps the drawable, and onClick reads the stored type. Until setIABType is called the type
 * is null and a click does nothing.
 */
package com.dravarix.android.ui.premiumindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravarix.android.R;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;

public class TransparentIABIndicator extends FrameLayout implements View.OnClickListener {
    /**
     * Null until setIABType runs. onClick checks it before branching.
     */
    private IABType mIABType;
    private ImageView mIndicatorRibbon;

    public TransparentIABIndicator(Context context) {
        super(context);
        initView(context);
    }

    public TransparentIABIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TransparentIABIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_iab_indicator, this, true);

        setOnClickListener(this);
        mIndicatorRibbon = findViewById(R.id.imv_indicator_ribbon);
    }

    public void setIABType(IABType type) {
        mIABType = type;
        // Each known type maps to its own ribbon drawable. A null type is still stored but leaves
        // the current image in place.
        if (type == IABType.PREMIUM) {
            mIndicatorRibbon.setImageDrawable(UiUtil.getDrawableCompat(getContext(), R.drawable.ic_pro_ribbon));
        } else if (type == IABType.CLOUD_SYNC) {
            mIndicatorRibbon.setImageDrawable(UiUtil.getDrawableCompat(getContext(), R.drawable.ic_cloud_ribbon));
        } else if (type == IABType.INACTIVE) {
            mIndicatorRibbon.setImageDrawable(UiUtil.getDrawableCompat(getContext(), R.drawable.ic_inactive_ribbon));
        }
    }

    @Override
    public void onClick(View v) {
        // PREMIUM opens the pricing screen with argument 1 and CLOUD_SYNC with argument 2.
        // INACTIVE starts nothing.
        if (mIABType != null) {
            if (mIABType == IABType.PREMIUM) {
                getContext().startActivity(PricingPolicyActivity.createIntent(getContext(), 1));
            } else if (mIABType == IABType.CLOUD_SYNC) {
                getContext().startActivity(PricingPolicyActivity.createIntent(getContext(), 2));
            } else if (mIABType == IABType.INACTIVE) {
            }
        }
    }

    public enum IABType {
        PREMIUM,
        CLOUD_SYNC,
        INACTIVE
    }

}
