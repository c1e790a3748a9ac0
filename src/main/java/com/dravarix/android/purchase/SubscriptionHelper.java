package com.dravarix.android.purchase;

import android.content.Context;

/**
 * Buys a subscription. The billing service answers it as it answers an in-app product.
 */
public class SubscriptionHelper extends PurchaseHelper {

    public interface OnPurchaseListener extends PurchaseHelper.OnPurchaseListener {
    }

    public SubscriptionHelper(Context context, IabHelper.OnIabSetupFinishedListener setupListener) {
        super(context, setupListener);
    }
}
