/*
 * Callbacks through which the pricing views pass purchase taps to their host.
 */
package com.dravarix.android.ui.pricingpolicy;

public interface OnPurchaseProductClickListener {
    void purchasePremium();

    void purchaseCloud(String productId);
}
