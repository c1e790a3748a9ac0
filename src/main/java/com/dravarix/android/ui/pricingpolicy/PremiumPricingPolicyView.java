/*
 * Pricing card for the premium product. It inflates its layout and routes taps on the purchase
 * button to an OnPurchaseProductClickListener that the host sets. setActiveVersion hides that
 * button and shows the active label for product types 2 and 3. setData returns at once when it
 * gets no SKU details or when no user is logged in.
 */
package com.dravarix.android.ui.pricingpolicy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.models.User;
import com.dravarix.android.purchase.SkuDetails;

public class PremiumPricingPolicyView extends LinearLayout {
    private TextView mPurchasePro;
    private Context mContext;
    private OnPurchaseProductClickListener mOnPurchaseProductClickListener;

    public PremiumPricingPolicyView(Context context) {
        super(context);
        initView(context);
    }

    public PremiumPricingPolicyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PremiumPricingPolicyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_premium_pricing_policy, this, true);
        mContext = context;

        mPurchasePro = findViewById(R.id.txv_purchase_pro_version);
        mPurchasePro.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing instead of throwing, so the button may
                // be tapped before the host sets one.
                if (mOnPurchaseProductClickListener != null) {
                    mOnPurchaseProductClickListener.purchasePremium();
                }
            }
        });
    }

    public void setOnPurchaseProductClickListener(OnPurchaseProductClickListener listener) {
        this.mOnPurchaseProductClickListener = listener;
    }

    public void setData(SkuDetails skuDetails)  {
        // Both guards run before the premium setting is read.
        if (skuDetails == null || !User.isUserLoggedIn()) {
            return;
        }

        if (App.getSettingsStore().isPremiumEnabled()) {

        }
    }

    public void setActiveVersion(int productType) {
        // Types 2 and 3 both hide the purchase button and show the active label. Type 1 and any
        // other value leave the view unchanged.
        switch (productType) {
            case 1:
                break;
            case 2:
                mPurchasePro.setVisibility(View.GONE);
                findViewById(R.id.txv_premium_is_active).setVisibility(View.VISIBLE);
                break;
            case 3:
                mPurchasePro.setVisibility(View.GONE);
                findViewById(R.id.txv_premium_is_active).setVisibility(View.VISIBLE);
                break;
        }
    }
}
